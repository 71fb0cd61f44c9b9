/*
 * Edits one subscription: its remarks and URL. The `position` extra names the item in the
 * subscription list; an absent extra or -1 opens a blank form that adds a new item. Saving goes
 * through AngConfigManager.addSubItem, which appends a new item or replaces the one at position;
 * an edited item keeps its id and everything else, so its nodes stay in its group, except that a
 * changed URL drops the old content hash and usage, so the new URL is fetched. The delete menu
 * item, offered only for an existing item, asks first and then removes the item and its nodes
 * through removeSubItem. The provider card shows when the item names a website or an icon, and a
 * tap on it opens the website. Both save and delete finish with RESULT_OK, so the launcher in
 * HomeActivity runs its follow-up. Opened from the entry screen (`from` = "entry"), a save opens
 * the server list, which fetches the new item.
 */
package earth.oneclick.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import earth.oneclick.R
import earth.oneclick.databinding.ActivitySubEditBinding
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils

class SubEditActivity : BaseActivity() {
    private lateinit var binding: ActivitySubEditBinding

    /** Index in the subscription list, or -1 for a new item. */
    private var position = -1

    /** The item being edited; null for a new one or a position out of range. */
    private var editing: SubItemBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        position = intent.getIntExtra(EXTRA_POSITION, -1)
        editing = AngConfigManager.configs.subItem.getOrNull(position)
        // An out-of-range position is treated as a new item.
        if (editing == null) position = -1
        title = getString(if (editing == null) R.string.add_subscriptions else R.string.subscriptions)
        editing?.let {
            binding.etRemarks.text = Utils.getEditable(it.remarks)
            binding.etUrl.text = Utils.getEditable(it.url)
            binding.providerInfoWrapper.isVisible = it.webSite.isNotEmpty() || it.icon.isNotEmpty()
            if (it.webSite.isNotEmpty()) {
                binding.providerInfoWrapper.setOnClickListener { _ -> Utils.openUri(this, it.webSite) }
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun saveSub(): Boolean {
        val remarks = binding.etRemarks.text.toString().trim()
        val url = binding.etUrl.text.toString().trim()
        // Like the node editors, a refused field shows its label as the toast.
        if (TextUtils.isEmpty(remarks)) {
            toast(R.string.sub_setting_remarks)
            return false
        }
        if (!Utils.isValidUrl(url)) {
            toast(R.string.sub_setting_url)
            return false
        }
        // An edited item keeps its id, usage and content hash while its URL stays.
        val item = editing?.let { old ->
            if (old.url == url) old.copy(remarks = remarks)
            else old.copy(remarks = remarks, url = url, contentHash = "", usage = null)
        } ?: SubItemBean(remarks = remarks, url = url)
        if (AngConfigManager.addSubItem(item, position) != 0) {
            toast(R.string.toast_failure)
            return false
        }
        toast(R.string.toast_success)
        if (intent.getStringExtra("from") == "entry") {
            startActivity(Intent(this, ServerListActivity::class.java).putExtra("refreshSub", true))
        }
        setResult(RESULT_OK)
        finish()
        return true
    }

    private fun deleteSub() {
        val item = editing ?: return
        val msg = getString(R.string.sub_delete_confirm, item.remarks,
            AngConfigManager.serversInGroup(item.id).size)
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (AngConfigManager.removeSubItem(position) == 0) {
                    toast(R.string.toast_success)
                    setResult(RESULT_OK)
                    finish()
                } else toast(R.string.toast_failure)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_server, menu)
        // Delete is offered only for an existing item.
        menu.findItem(R.id.del_config)?.isVisible = editing != null
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.del_config -> { deleteSub(); return true }
            R.id.save_config -> { saveSub(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_POSITION = "position"
    }
}
