/*
 * A ToastInterface over a platform Toast: every call goes straight to the wrapped toast.
 */
package earth.oneclick.widget.toast

import android.view.View
import android.widget.Toast

class ToastAdapter(private val toast: Toast) : ToastInterface {
    override fun show() = toast.show()

    override fun cancel() = toast.cancel()

    @Suppress("DEPRECATION")
    override fun setView(view: View) {
        toast.view = view
    }

    override fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) =
        toast.setGravity(gravity, xOffset, yOffset)

    override fun setDuration(duration: Int) {
        toast.duration = duration
    }
}
