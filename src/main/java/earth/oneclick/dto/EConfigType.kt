/*
 * Enumerates proxy configuration types, each with a numeric code, a protocol string and a display
 * label, and lets callers look one up by code or by protocol.
 */
package earth.oneclick.dto

enum class EConfigType(val value: Int, val protocol: String, val desc: String) {
    VMESS(1, "vmess", "VMess"),
    /**
     * CUSTOM has an empty protocol, so fromProtocol can never return it.
     */
    CUSTOM(2, "", "custom"),
    SHADOWSOCKS(3, "shadowsocks", "Shadowsocks"),
    SOCKS(4, "socks", "SOCKS"),
    VLESS(5, "vless", "VLESS"),
    TROJAN(6, "trojan", "Trojan"),
    HYSTERIA2(8, "hysteria2", "Hysteria2"),
    TUIC(9, "tuic", "TUIC"),
    WIREGUARD(10, "wireguard", "WireGuard"),
    HYSTERIA(11, "hysteria", "Hysteria"),
    HTTP(12, "http", "HTTP"),
    SSH(13, "ssh", "SSH"),
    ANYTLS(14, "anytls", "AnyTLS"),
    SHADOWTLS(15, "shadowtls", "ShadowTLS"),
    SNELL(16, "snell", "Snell"),
    NAIVE(17, "naive", "NaiveProxy");

    companion object {
        /**
         * Returns null for codes with no entry, such as 7.
         */
        fun fromInt(value: Int): EConfigType? = entries.firstOrNull { it.value == value }

        fun fromProtocol(protocol: String): EConfigType? =
            entries.firstOrNull { it.protocol.isNotEmpty() && it.protocol == protocol }
    }
}
