/*
 * Carries a built config string, its dropped nodes and the selected entry.
 */
package earth.oneclick.core

data class BuildResult(
    val config: String,
    val dropped: List<DroppedNode>,
    val selected: String
)
