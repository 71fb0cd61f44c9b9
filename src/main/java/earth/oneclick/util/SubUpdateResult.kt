/*
 * What updateSubscriptions reports: how many subscriptions were updated or unchanged, the failed
 * ones with their reasons, the node total of the updated ones, the entries they skipped, and the
 * ids of the subscriptions whose nodes were replaced.
 */
package earth.oneclick.util

import earth.oneclick.dto.AngConfig

data class SubUpdateResult(
    val updated: Int,
    val unchanged: Int,
    val failed: List<AngConfig.SkippedNode>,
    val total: Int,
    val skipped: List<AngConfig.SkippedNode>,
    val changedGroups: Set<String>
) {
    /** True when at least one subscription was fetched and read, changed or not. */
    val anySuccess: Boolean get() = updated + unchanged > 0
}
