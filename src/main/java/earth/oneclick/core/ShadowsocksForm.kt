package earth.oneclick.core

/** The editable fields of a Shadowsocks node. */
data class ShadowsocksForm(
    val remarks: String = "",
    val address: String = "",
    val port: Int = 0,
    val password: String = "",
    // cipher name
    val method: String = "",
)
