/*
 * What the app needs of a toast, so a system Toast can be wrapped (see ToastAdapter) and the
 * callers in Toast.kt and BaseActivity don't depend on the platform class directly.
 */
package earth.oneclick.widget.toast

import android.view.View

interface ToastInterface {
    fun show()
    fun cancel()
    fun setView(view: View)
    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int)
    fun setDuration(duration: Int)
}
