/*
 * Holds a user's plan and turns byte usage and megabyte quota into display strings.
 */
package earth.oneclick.model.user

import java.text.DecimalFormat

data class UserPlan(
    val expireTime: Long = 0,     // 到期时间
    val time: Long = 0,
    val planId: Long = 0,
    val quota: Long = 0,         // 流量额度;单位M
    val resetTime: Long = 0,      // 下次重置时间
    val subscriptionUrl: String = "",
    val title: String = "",
    val type: Int = 0,
    val expireRemind: Int = 0,  // 是否需要提醒快过期;0:不需要;1:需要
    val usage: Long = 0
) {
    /**
     * Binary byte multiples used by the formatters below.
     */
    companion object {
        const val K = 1024
        const val M = K * 1024
        const val G = M * K
    }

    /**
     * Quota is scaled from MB to bytes first, so quota 1024 with usage 536870912 gives "50.0%".
     */
    fun usagePercent(): String {
        return DecimalFormat("0.0").format(usage.toFloat() * 100 / (quota * M)) + "%"
    }

    /**
     * Picks the largest unit not above usage and truncates, so 1536 bytes shows "1KB".
     */
    fun formatUsage(): String {
        return if (usage < K) {
            "${usage}B"
        } else if (usage < M) {
            "${usage / K}KB"
        } else if (usage < G) {
            "${usage / M}MB"
        } else {
            "${usage / G}GB"
        }
    }

    /**
     * Integer MB to GB, truncated: 1536 becomes "1GB".
     */
    fun formatQuota(): String {
        return "${quota / K}GB"
    }
}
