/*
 * Immutable event value pairing a tag and position with a string payload.
 */
package earth.oneclick.event

data class CustomRoutingSaveEvent(val tag: String, val position: Int, val data: String)
