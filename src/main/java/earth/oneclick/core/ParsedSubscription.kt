package earth.oneclick.core

import com.google.gson.JsonObject
import earth.oneclick.dto.AngConfig

/** A subscription parsed into outbound objects plus skipped-node diagnostics. */
data class ParsedSubscription(
    val format: String,
    // Parsed outbound objects.
    val nodes: List<JsonObject>,
    val skipped: List<AngConfig.SkippedNode>,
    // The latency-test URL carried by the subscription, or empty.
    val urlTestUrl: String = "",
)
