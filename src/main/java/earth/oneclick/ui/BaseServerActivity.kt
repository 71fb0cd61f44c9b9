/*
 * Backs the forms that create, edit or delete one server entry. onCreate looks up the entry named
 * by the guid extra and stores it in editing, which the menu, saveLink and deleteServer all read.
 * The save menu item calls the subclass's saveServer. saveLink parses a share link, stores it, and
 * restarts the running service when the entry was in the running selected group. It then finishes
 * and posts AddServerSuccessEvent. Deletion asks for confirmation first, then restarts or stops
 * the service as needed.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog

import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.core.CoreJson
import earth.oneclick.dto.AngConfig
import earth.oneclick.event.AddServerSuccessEvent
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils

import org.greenrobot.eventbus.EventBus

/** Shared behaviour for activities that create or edit a single server
 * entry. */
abstract class BaseServerActivity : BaseActivity() {

    /** Set by onCreate from the intent's `guid` extra (null for new
     * servers). */
    protected var editing: AngConfig.ServerBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null before the lookup.
        val guid = intent.getStringExtra(EXTRA_GUID).orEmpty()
        editing = AngConfigManager.findServer(guid)
    }

    /** Parse a share link and persist it as the editing (or a new) server.
     * Returns true on success. */
    protected fun saveLink(remarks: String, link: String, custom: Boolean = false): Boolean {
        val parsed = try {
            Core.parseLink(link)
        } catch (e: Exception) {
            // A parse failure shows the exception message, or a generic failure text, and leaves
            // the activity open.
            toast(e.message ?: getString(R.string.toast_failure))
            return false
        }
        // Read from the entry as stored before saving; always false for a new server.
        val wasActive = editing?.let { isInRunningGroup(it) } ?: false
        // An unchanged connection only renames the entry and never restarts the service, even if
        // it is active.
        if (editing != null && CoreJson.sameConnection(editing!!.node, parsed)) {
            // Same connection — only the remark needs updating.
            AngConfigManager.renameServer(editing!!.guid, remarks)
        } else {
            // An empty guid is passed when there is no editing entry, so a new server is saved.
            AngConfigManager.saveServer(editing?.guid.orEmpty(), remarks, parsed, custom)
            if (wasActive) Utils.restartVService(this)
        }
        toast(R.string.toast_success)
        finish()
        EventBus.getDefault().post(AddServerSuccessEvent())
        return true
    }

    /**
     * True only while the service runs and the server's group is the selected group.
     */
    private fun isInRunningGroup(server: AngConfig.ServerBean): Boolean {
        return AngConfigManager.isRunning &&
            AngConfigManager.groupOf(server) == AngConfigManager.configs.selectedGroup
    }

    private fun deleteServer() {
        val bean = editing ?: return
        AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val wasActive = isInRunningGroup(bean)
                AngConfigManager.removeServer(bean.guid)
                if (wasActive) {
                    // If another server remains selected, the service restarts with it; otherwise
                    // it is stopped.
                    if (AngConfigManager.hasSelection()) {
                        Utils.restartVService(this)
                    } else {
                        Utils.stopVService(this)
                    }
                }
                toast(R.string.toast_success)
                finish()
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_server, menu)
        // Delete is offered only when an existing entry was found in onCreate.
        menu.findItem(R.id.del_config)?.isVisible = editing != null
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.del_config -> { deleteServer(); return true }
            R.id.save_config -> { saveServer(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Subclass entry: read form fields, validate and save. */
    protected abstract fun saveServer(): Boolean

    companion object {
        const val EXTRA_GUID = "guid"
    }
}
