/*
 * Holds counts of migrated servers and subscriptions plus skipped nodes.
 */
package earth.oneclick.util

import earth.oneclick.dto.AngConfig

data class LegacyMigrationResult(
    val servers: Int = 0,
    val subscriptions: Int = 0,
    val skipped: List<AngConfig.SkippedNode> = emptyList()
)
