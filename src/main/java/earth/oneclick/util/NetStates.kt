/*
 * The connected check in call form, for code that passes the state as an argument.
 */
package earth.oneclick.util

fun isConnected(state: NetState): Boolean = state.isConnected()
