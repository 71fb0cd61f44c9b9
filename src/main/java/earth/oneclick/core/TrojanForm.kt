/*
 * Holds a trojan node's link fields; empty sni omits the query.
 */
package earth.oneclick.core

data class TrojanForm(
    val remarks: String = "", val address: String = "", val port: Int = 0,
    val password: String = "", val sni: String = "",
)
