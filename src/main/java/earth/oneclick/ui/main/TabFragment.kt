/*
 * Base class for tab pages that redraw from the repository whenever they become visible, either on
 * resume or when shown again after being hidden. It also gives subclasses the host HomeActivity
 * and optional back-key and delay/traffic hooks.
 */
package earth.oneclick.ui.main

import androidx.fragment.app.Fragment
import earth.oneclick.ui.HomeActivity

/**
 * Tab 子页面基类。[onResume] / [onHiddenChanged] 两处都调 [refresh]，
 * 返回页面是 resume、切 Tab 是 show。
 */
abstract class TabFragment : Fragment() {
    /**
     * Throws when the fragment is detached or the host is not a HomeActivity.
     */
    protected val homeActivity: HomeActivity
        get() = requireActivity() as HomeActivity
    /** The same HomeActivity under the name the tabs use (Fragment's own getHost() is untyped). */
    protected val host: HomeActivity @JvmName("homeHost") get() = homeActivity

    protected fun isShowing() = isResumed && !isHidden && view != null

    override fun onResume() {
        super.onResume()
        // A hidden tab skips refresh on resume and refreshes later, when it is shown.
        if (!isHidden) refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A tab shown while not resumed skips refresh here because onResume will do it.
        if (!hidden && isResumed && view != null) refresh()
    }

    /** 从仓库刷新 UI */
    abstract fun refresh()

    /** BACK 键：返回 true 表示当前页已处理 */
    open fun onBackPressed(): Boolean = false

    /** 延迟 / 流量更新回调，默认不处理 */
    open fun onDelays() {}
    open fun onTraffic() {}
}
