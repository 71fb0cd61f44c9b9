package earth.oneclick.core

/**
 * Settings beyond the two subscription URLs that affect generation.
 *
 * - [mode]: routing mode, "auto" by default.
 * - [proxyRules] / [directRules]: user-added domain entries for the proxy and direct rule arrays.
 * - [ruleSetDir]: directory holding the offline rule sets; empty by default.
 * - [inbound]: which inbound to generate, "tun" by default.
 * - [mixedPort]: local inbound port.
 */
data class CoreSettings(
    val mode: String = CoreJson.MODE_AUTO,
    val proxyRules: List<String> = emptyList(),
    val directRules: List<String> = emptyList(),
    val ruleSetDir: String = "",
    val inbound: String = CoreJson.INBOUND_TUN,
    val mixedPort: Int = CoreJson.DEFAULT_MIXED_PORT,
    // App-wise VPN: per-package scoping.
    val includePackage: List<String> = emptyList(),
    val excludePackage: List<String> = emptyList(),
    val disableIpv6: Boolean = true,
    // URL used for latency tests; empty by default.
    val urlTestUrl: String = "",
)
