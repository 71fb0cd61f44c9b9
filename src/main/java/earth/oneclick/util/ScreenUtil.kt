/*
 * Screen metrics: dp to px with the display density, and the screen's size in pixels.
 */
package earth.oneclick.util

import android.content.Context
import android.content.res.Resources

object ScreenUtil {
    /** [dp] in pixels, rounded to the nearest whole pixel. */
    fun dip2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
