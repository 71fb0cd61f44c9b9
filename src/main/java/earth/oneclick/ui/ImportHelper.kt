/*
 * Imports pasted or scanned text through AngConfigManager behind a loading mask, then reports the
 * result with a toast and the skipped-nodes dialog. When the text turns out to be a subscription,
 * a second asynchronous step updates it. The onImported callback is passed on only when something
 * was added or updated.
 */
package earth.oneclick.ui

import earth.oneclick.R
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils

object ImportHelper {
    fun importText(activity: BaseActivity, text: String?, onImported: () -> Unit) {
        activity.showLoadingMask()
        AngConfigManager.importText(text) { result ->
            activity.hideLoadingMask()
            // Branches are tested in order: an error wins over a subscription id, and a
            // subscription id wins over added nodes. If only skipped nodes remain, the dialog
            // shows without onImported.
            when {
                result.error != null -> toast(result.error)
                result.subscriptionId != null -> updateSubscription(activity, result.subscriptionId, onImported)
                result.added > 0 -> {
                    toast(R.string.toast_success)
                    SkippedNodes.show(activity, result.skipped, onImported)
                }
                result.skipped.isNotEmpty() -> SkippedNodes.show(activity, result.skipped)
                else -> toast(R.string.toast_failure)
            }
        }
    }

    private fun updateSubscription(activity: BaseActivity, subId: String, onImported: () -> Unit) {
        activity.showLoadingMask(null, R.string.title_sub_update)
        AngConfigManager.updateSubscriptions(subId, true) { result ->
            activity.hideLoadingMask()
            // A restart is needed only while the service runs and the updated subscription changed
            // the group in use.
            if (AngConfigManager.isRunning &&
                result.changedGroups.contains(AngConfigManager.configs.selectedGroup)) {
                Utils.restartVService(activity)
            }
            if (result.updated > 0) {
                toast(R.string.add_servers_via_subscriptions_success)
                SkippedNodes.show(activity, result.skipped, onImported)
            } else {
                // On failure, the first failed node's reason is shown, or a generic message if
                // none is given.
                val node = result.failed.firstOrNull()
                val reason = node?.reason
                    ?: activity.getString(R.string.add_servers_via_subscriptions_fail)
                toast(reason)
                SkippedNodes.show(activity, result.skipped)
            }
        }
    }
}
