/*
 * Adjusts an activity's system bars according to API level and also debounces clicks.
 * initSystemBar tints a translucent status bar through a SystemBarTintManager on KitKat. On
 * Lollipop and later it lays content under the bar with makeStatusBarFloat and colours the bar
 * directly. checkSystemUiVisibility applies the immersive flags built in init in landscape and
 * calls makeStatusBarFloat in other orientations, setting fitsSystemWindows on the first content
 * child to match.
 */
package earth.oneclick.util

import android.app.Activity
import com.readystatesoftware.systembartint.SystemBarTintManager
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object SystemUiUtil {
    private var lastClickTime: Long = 0
    var HIDE_IMMERSIVE_STICKY_STATUS: Int
    fun isLowerVersionTranslucentStatus(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
    }

    // A click within 800 ms of the last accepted click counts as a double click and is not recorded
    val isFastDoubleClick: Boolean
        get() {
            // Example: the last accepted click was at 10000 ms and this one is at 10500, giving
            // 500, so the result is true and lastClickTime stays 10000. A click at 10900 then
            // gives 900, so the result is false and 10900 is recorded. An interval of 0 falls
            // outside the range and is recorded.
            val currentClickTime = SystemClock.elapsedRealtime()
            val intervalTime = currentClickTime - lastClickTime
            if (intervalTime in 1..799) {
                return true
            }
            lastClickTime = currentClickTime
            return false
        }

    fun setFitsSystemWindows(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            val parent =
                activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
            // Only the first child of the content frame is changed, and when no child has been set
            // yet the call does nothing.
            if (null != parent.getChildAt(0)) {
                val contentView =
                    activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
                val childView = contentView.getChildAt(0)
                childView.fitsSystemWindows = true
            }
        }
    }

    fun getStatusBarHeight(activity: Activity): Int {
        val tintManager = SystemBarTintManager(activity)
        return tintManager.config.statusBarHeight
    }

    fun initSystemBar(
        activity: Activity,
        color: Int,
        tintManager: SystemBarTintManager?
    ): SystemBarTintManager? {
        // The manager passed in, or one created here, is returned so callers can reuse it. On
        // Lollipop and later, and below KitKat, it comes back unchanged and may be null.
        var tintManager = tintManager
        if (isLowerVersionTranslucentStatus()) {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            if (null == tintManager) {
                tintManager = SystemBarTintManager(activity)
            }
            tintManager.setStatusBarTintEnabled(true)
            tintManager.setStatusBarTintColor(color)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            // Clears any translucent flag so that the colour given to statusBarColor is drawn,
            // which also needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            SystemUiUtil.makeStatusBarFloat(activity)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
        return tintManager
    }

    fun fixMarginTopLowerThanKitkat(activity: Activity, contentView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            val layoutParams = contentView.layoutParams as ViewGroup.MarginLayoutParams
            val statusBarHeight = getStatusBarHeight(activity)
            if (statusBarHeight > 0) {
                // The existing params are changed in place, so every call subtracts the height
                // again.
                layoutParams.topMargin -= statusBarHeight
            }
        }
    }

    fun makeStatusBarFloat(activity: Activity) {
        val decorView = activity.window.decorView
        // Lays content behind the status bar with stable insets and asks for dark bar icons.
        // Assigning systemUiVisibility replaces every earlier flag, so this also clears the
        // immersive flags set in landscape.
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = option //设置或清除指定的条目
    }

    init {
        // Built once, when the object is first used, as a stable fullscreen layout with the
        // navigation bar hidden. Sticky immersive is added only from KitKat, the level that
        // defines it.
        HIDE_IMMERSIVE_STICKY_STATUS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            HIDE_IMMERSIVE_STICKY_STATUS = HIDE_IMMERSIVE_STICKY_STATUS or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    fun checkSystemUiVisibility(activity: Activity) {
        val res = activity.resources
        val currentOrientation = res.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            //隐藏statusBar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                val contentView =
                    activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
                val childView = contentView.getChildAt(0)
                childView.fitsSystemWindows = false

                SystemUiUtil.handleSystemUiForStatus(activity, HIDE_IMMERSIVE_STICKY_STATUS)
            }
        } else {
            //关闭全屏时，让statusBar回到xml布局中设置的高度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                val contentView =
                    activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
                val childView = contentView.getChildAt(0)
                childView.fitsSystemWindows = true

                makeStatusBarFloat(activity)
            }
        }
    }

    fun handleSystemUiForStatus(activity: Activity, status: Int) {
        // Overwrites the whole visibility value rather than adding to it, so status must hold
        // every flag wanted.
        activity.window.decorView.systemUiVisibility = status
    }

    fun setNoLimits(activity: Activity) {
        val window = activity.window
        val wl = window.attributes
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.attributes = wl
    }
}
