/*
 * What importText reports: the number of nodes added and the entries skipped, an error message
 * when nothing could be read, or the id of the subscription the text named. A null skipped list is
 * read back as an empty one.
 */
package earth.oneclick.util

import earth.oneclick.dto.AngConfig

class ImportResult(
    val added: Int,
    skipped: List<AngConfig.SkippedNode>?,
    val error: String?,
    val subscriptionId: String?
) {
    val skipped: List<AngConfig.SkippedNode> = skipped.orEmpty()
}
