/*
 * Adds an isConnected check that is true for every state except NET_NONE.
 */
@file:JvmName("NetConnectivityStateUtilKt")

package earth.oneclick.util

fun NetState.isConnected(): Boolean {
    return this != NetState.NET_NONE
}
