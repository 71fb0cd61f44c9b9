/*
 * Lists the custom routing rules for the proxy or direct tag, stored under the preference key
 * picked from that tag. Tapping a row, the empty-state button or the add item opens
 * CustomRoutingEditActivity. Its result arrives back as EventBus events handled on the main
 * thread. Each event is filtered by tag and applied to customRoutingList. The list is then
 * redrawn, written back to preferences, and the VPN service is restarted if it is running.
 * Registration in onCreate and unregistration in onDestroy keep this screen subscribed while the
 * editor is on top.
 */
package earth.oneclick.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import earth.oneclick.R
import earth.oneclick.databinding.ActivityCustomRoutingSettingBinding
import earth.oneclick.event.CustomRoutingDeleteEvent
import earth.oneclick.event.CustomRoutingSaveEvent
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomRoutingSettingActivity : BaseActivity() {
    private lateinit var binding: ActivityCustomRoutingSettingBinding

    /**
     * Lazy, so the adapter is first built in onCreate when it is attached to the RecyclerView.
     */
    private val adapter by lazy { CustomRoutingSettingRecyclerAdapter(this) }
    private lateinit var customRoutingList: ArrayList<String>
    private var tag = ""
    private var pref = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCustomRoutingSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        EventBus.getDefault().register(this)

        tag = intent.getStringExtra("tag").orEmpty()
        if (tag == "proxy") {
            title = getString(R.string.title_pref_custom_routing_proxy)
            pref = "pref_v2ray_routing_agent"
        } else if (tag == "direct") {
            title = getString(R.string.title_pref_custom_routing_direct)
            pref = "pref_v2ray_routing_direct"
        }

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.emptyButton.setOnClickListener { edit(-1) }

        adapter.setEditListener { edit(it) }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // syncData must come before setData, which reads the lateinit list.
        syncData()
        setData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun syncData() {
        customRoutingList = PreferenceUtils.getCustomRouting(pref)
    }

    private fun setData() {
        adapter.setData(customRoutingList)
        if (customRoutingList.isEmpty()) {
            binding.emptyWrapper.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyWrapper.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * For a new rule, data is null, and the editor turns it into an empty string.
     */
    private fun edit(position: Int) {
        startActivity(Intent(this, CustomRoutingEditActivity::class.java)
            .putExtra("tag", tag)
            .putExtra("position", position)
            .putExtra("data", if (position >= 0) customRoutingList[position] else null))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_custom_routing_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.add_config -> {
            edit(-1)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoutingSaveEvent(event: CustomRoutingSaveEvent) {
        // Events posted for the other tag are ignored.
        if (event.tag != tag) return
        val position = event.position
        val data = event.data

        if (position >= 0) {
            // The position indexes the list as it was when the editor opened.
            customRoutingList[position] = data
        } else {
            // New rules go to the front: adding c to [a, b] gives [c, a, b].
            customRoutingList.add(0, data)
        }
        setData()
        // The whole list is written back each time, not just the changed entry.
        PreferenceUtils.setCustomRouting(pref, customRoutingList)
        applyToRunningService()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoutingDeleteEvent(event: CustomRoutingDeleteEvent) {
        if (event.tag != tag) return
        // Removes by the index the editor was opened with.
        customRoutingList.removeAt(event.position)
        setData()
        PreferenceUtils.setCustomRouting(pref, customRoutingList)
        applyToRunningService()
    }

    /** If the VPN is currently running, restart the service so it picks
     * up the new routing. */
    private fun applyToRunningService() {
        if (!AngConfigManager.isRunning) return
        Utils.restartVService(this)
    }
}
