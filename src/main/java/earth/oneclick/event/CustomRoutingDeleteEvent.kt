/*
 * Immutable event value pairing a tag string with an integer position.
 */
package earth.oneclick.event

data class CustomRoutingDeleteEvent(val tag: String, val position: Int)
