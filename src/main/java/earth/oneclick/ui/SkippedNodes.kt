/*
 * Reports the entries an import or update could not use: format gives one line per entry, and show
 * lists them in a dialog, calling onDone once it is closed (at once when there is nothing to show).
 */
package earth.oneclick.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import earth.oneclick.R
import earth.oneclick.dto.AngConfig

object SkippedNodes {
    /** "name: reason" per line; an entry without a name or reason shows what it has. */
    fun format(list: List<AngConfig.SkippedNode>): String =
        list.joinToString("\n") { node ->
            listOf(node.name, node.reason).filter { it.isNotEmpty() }.joinToString(": ")
        }

    fun show(activity: Activity, skipped: List<AngConfig.SkippedNode>, onDone: () -> Unit = {}) {
        if (skipped.isEmpty()) {
            onDone()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.sub_skipped_title, skipped.size))
            .setMessage(format(skipped))
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { onDone() }
            .show()
    }
}
