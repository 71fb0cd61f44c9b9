/*
 * Holds a socks node's remarks, address and port for links.
 */
package earth.oneclick.core

data class SocksForm(
    val remarks: String = "", val address: String = "", val port: Int = 0,
)
