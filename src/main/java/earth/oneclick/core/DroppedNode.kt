package earth.oneclick.core

/** A dropped node and the reason it was dropped. */
data class DroppedNode(
    val id: String,
    val reason: String,
)
