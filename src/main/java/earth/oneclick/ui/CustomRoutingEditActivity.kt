/*
 * Edits one custom routing rule string, opened with tag, position and data extras. It never stores
 * anything itself: save and delete post CustomRoutingSaveEvent or CustomRoutingDeleteEvent with
 * the same tag and position, then finish. The list screen that listens for those events applies
 * them. A position of -1 means a new rule. The tag only chooses the title here, but it lets the
 * receiver ignore events meant for the other list.
 */
package earth.oneclick.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog

import earth.oneclick.R
import earth.oneclick.databinding.ActivityCustomRoutingEditBinding
import earth.oneclick.event.CustomRoutingDeleteEvent
import earth.oneclick.event.CustomRoutingSaveEvent
import earth.oneclick.extension.toast
import earth.oneclick.util.Utils

import org.greenrobot.eventbus.EventBus

class CustomRoutingEditActivity : BaseActivity() {
    private lateinit var binding: ActivityCustomRoutingEditBinding
    private lateinit var data: String
    private lateinit var tag: String
    private var position = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomRoutingEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        position = intent.getIntExtra("position", -1)
        data = intent.getStringExtra("data").orEmpty()
        tag = intent.getStringExtra("tag").orEmpty()
        // Tags other than proxy and direct keep the default title.
        if (tag == "proxy") {
            title = getString(R.string.title_pref_custom_routing_proxy)
        } else if (tag == "direct") {
            title = getString(R.string.title_pref_custom_routing_direct)
        }

        // A non-negative position means an existing rule, so the field is filled from data;
        // otherwise it starts empty.
        if (position >= 0) {
            bindingRouting()
        } else {
            clearRouting()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindingRouting(): Boolean {
        binding.etRemarks.text = Utils.getEditable(data)
        return true
    }

    private fun clearRouting(): Boolean {
        binding.etRemarks.text = null
        return true
    }

    private fun saveRouting() {
        // Trimmed first, so an input of only spaces is rejected as empty.
        val rule = binding.etRemarks.text.toString().trim()
        if (TextUtils.isEmpty(rule)) {
            toast(R.string.custom_routing_edit_domain_or_ip)
            return
        }

        // The position is sent back unchanged; -1 tells the receiver to insert rather than
        // replace.
        EventBus.getDefault().post(CustomRoutingSaveEvent(tag, position, rule))
        finish()
    }

    private fun deleteRouting() {
        // Does nothing for a new rule; the menu also hides delete in that case.
        if (position >= 0) {
            AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    EventBus.getDefault().post(CustomRoutingDeleteEvent(tag, position))
                    finish()
                }
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_custom_routing_edit, menu)
        if (position < 0) menu.findItem(R.id.del_config)?.isVisible = false
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.del_config -> { deleteRouting(); return true }
            R.id.save_config -> { saveRouting(); return true }
        }
        return super.onOptionsItemSelected(item)
    }
}
