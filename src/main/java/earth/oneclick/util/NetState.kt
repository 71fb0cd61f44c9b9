/*
 * Lists connection kinds, from none through mobile generations to other.
 */
package earth.oneclick.util

enum class NetState {
    NET_NONE, NET_WIFI, NET_2G, NET_3G, NET_4G, NET_5G, NET_OTHER
}

/** True for every state except NET_NONE. */
fun NetState.isConnected(): Boolean {
    return this != NetState.NET_NONE
}
