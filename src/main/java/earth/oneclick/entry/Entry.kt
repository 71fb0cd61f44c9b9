/*
 * Routes an action from an activity to bridge adapters, rebuilding the adapter list with one
 * NativeAdapter and starting it on every go call.
 */
package earth.oneclick.entry

import earth.oneclick.ui.BaseActivity

/**
 * bridge root.
 */
object Entry {
  const val CODE_WRONG_PARAM = -2
  const val CODE_FAILED = -1
  const val CODE_OK = 0
  const val CODE_UNKNOWN_API = -999

  private val bridgeAdapterList = ArrayList<BaseBridgeAdapter>()

  fun go(activity: BaseActivity, action: String): Boolean {
    // build bridge override class list
    bridgeAdapterList.run {
      clear()
      add(NativeAdapter(activity, null))
    }
    bridgeAdapterList.forEach { it.start() }
    // Returns true at the first adapter whose handle accepts the action; if none does, go returns
    // false.
    bridgeAdapterList.forEach { if (it.handle(action)) return true }
    return false
  }

}
