package earth.oneclick.core

/** Fields of a vmess node as used in its share link. */
data class VmessForm(
    val remarks: String = "",
    val address: String = "",
    val port: Int = 0,
    val id: String = "",
    val alterId: Int = 0,
    val security: String = "auto",
    val network: String = "tcp",      // tcp | h2 | ws | quic
    val headerType: String = "none",  // none | http (tcp fake-http)
    val requestHost: String = "",     // ws Host / http host(s), comma-separated
    val path: String = "",            // ws/http path
    val streamSecurity: String = "",  // "" | "tls"
)
