/*
 * Shows the servers from AngConfigManager in a RecyclerView with sticky group headers, with a
 * normal mode and an edit mode for deleting entries, plus actions to refresh subscriptions and
 * test server delays. Delay tests take one of two paths: while the core is running, the running
 * core is asked to test and its reports arrive through the CoreClient listener; otherwise each
 * server is tested inside the app on IO threads. Both paths write testResult on the shared server
 * objects and then call adapter.refreshTestResults. testJob holds the latest run so that a new run
 * cancels the previous one. The client connects in onStart and disconnects in onStop.
 */
package earth.oneclick.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.view.menu.MenuBuilder
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.core.CoreClient
import earth.oneclick.databinding.ActivityServerListBinding
import earth.oneclick.extension.startActivity
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.Utils
import earth.oneclick.widget.CustomStickyHeadersTouchListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class ServerListActivity : BaseActivity() {
    private lateinit var binding: ActivityServerListBinding
    private lateinit var headersDecor: StickyRecyclerHeadersDecoration

    /**
     * Copied from the launch intent in onCreate and cleared before the first fetch, so a
     * subscription refresh runs once per intent rather than on every onStart.
     */
    private var refreshSub = false

    internal val adapter: ServerListRecyclerAdapter by lazy { ServerListRecyclerAdapter(this) }

    /**
     * Delay reports are posted to the UI thread, so showTunnelDelays, the server objects and the
     * adapter refresh are always handled there.
     */
    private val coreClient = CoreClient(object : CoreClient.Listener {
        override fun onDelays(delays: Map<String, CoreClient.Delay>) {
            runOnUiThread { showTunnelDelays(delays) }
        }
    }, false, true)

    /**
     * Null until onCreateOptionsMenu runs, so the show*MenuItem calls before then change nothing.
     */
    private var menu: Menu? = null

    private var delMenuItem: MenuItem? = null
    private var saveMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.title_server_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        refreshSub = intent.getBooleanExtra("refreshSub", false)

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        headersDecor = StickyRecyclerHeadersDecoration(adapter)
        binding.recyclerView.addItemDecoration(headersDecor)
        binding.recyclerView.addOnItemTouchListener(CustomStickyHeadersTouchListener(binding.recyclerView, headersDecor).apply {
            setOnHeaderClickListener(object : CustomStickyHeadersTouchListener.OnHeaderClickListener {
                override fun onHeaderClick(header: View, position: Int, headerId: Long) {
                    adapter.onHeaderClick(position)
                }

            })
        })
        // Only onChanged is overridden, so only whole-list notifications drop the decoration's
        // cached headers; item-range notifications keep them.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }
        })

        binding.emptyButton.setOnClickListener {
            startActivity(AddServerEntryActivity::class)
        }

        // In edit mode, back leaves edit mode and restores the normal menu instead of closing the
        // screen.
        onBackPressedDispatcher.addCallback(this) {
            if (adapter.isEdit) {
                exitEdit()
            } else {
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (refreshSub) {
            refreshSub = false
            fetchFromSub()
        }
        // The client is connected only while the core runs, but onStop always disconnects.
        if (AngConfigManager.isRunning) coreClient.connect()
    }

    override fun onStop() {
        super.onStop()
        coreClient.disconnect()
    }

    private fun fetchFromSub() {
        if (AngConfigManager.subCount > 0) {
            showLoadingMask(messageId = R.string.title_sub_update)
            // The result callback reloads the list and restarts the service only when the running
            // core uses the selected group and that group changed, so updates to other groups do
            // not interrupt it.
            AngConfigManager.updateSubscriptions(force = true) { result ->
                hideLoadingMask()
                adapter.updateConfigList()
                toggleView()
                if (AngConfigManager.isRunning && result.changedGroups.contains(AngConfigManager.configs.selectedGroup))
                    Utils.restartVService(this)
                if (result.failed.isEmpty()) {
                    showSuccMask(R.string.toast_success)
                } else {
                    showFailMask(SkippedNodes.format(result.failed))
                }
            }
        } else {
            toast(R.string.subscription_empty)
        }
    }

    /**
     * Visibility depends only on whether configs.servers is empty, so callers must reload the
     * adapter first for the two to agree.
     */
    fun toggleView() {
        if (AngConfigManager.configs.servers.isEmpty()) {
            binding.emptyWrapper.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.emptyWrapper.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows entries added or changed in the add and subscription
        // screens after returning.
        adapter.updateConfigList()
        toggleView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_server_list, menu)
        setIconsVisible(menu)
        this.menu = menu
        delMenuItem = menu.findItem(R.id.del_config)
        saveMenuItem = menu.findItem(R.id.save_config)
        showNormalMenuItem()
        return true
    }

    private fun showNormalMenuItem() {
        // All items are shown first and then delete and save are hidden, so normal mode shows
        // everything except those two and edit mode shows only them.
        menu?.let { for (i in 0 until it.size()) it.getItem(i).isVisible = true }
        delMenuItem?.isVisible = false
        saveMenuItem?.isVisible = false
    }

    private fun showEditMenuItem() {
        menu?.let { for (i in 0 until it.size()) it.getItem(i).isVisible = false }
        delMenuItem?.isVisible = true
        saveMenuItem?.isVisible = true
    }

    private fun setIconsVisible(menu: Menu) {
        // Optional icons can only be enabled on a MenuBuilder; other Menu implementations keep
        // their default.
        if (menu is MenuBuilder)
            menu.setOptionalIconsVisible(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add -> {
                startActivity(AddServerEntryActivity::class)
                return true
            }
            R.id.sub -> {
                startActivity(Intent(this, SubSettingActivity::class.java))
                return true
            }
            R.id.sub_update -> {
                fetchFromSub()
                return true
            }
            R.id.ping_all -> {
                testAll()
                return true
            }
            R.id.manage_servers -> {
                edit()
                return true
            }
            R.id.del_config -> {
                // exitEdit is passed as a callback, so edit mode ends only once the adapter has
                // finished deleting.
                adapter.deleteSelected {
                    exitEdit()
                }
                return true
            }
            R.id.save_config -> {
                exitEdit()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private var testJob: Job? = null
    /**
     * In seconds, to match the time field of delay reports; stale reports from earlier runs are
     * compared against it.
     */
    private var testStartedAt = 0L

    private fun testAll() {
        val servers = AngConfigManager.configs.servers
        if (servers.isEmpty()) return
        testJob?.cancel()
        // Resetting to 0 marks each server to be tested as pending; -1 later marks a failure.
        (if (AngConfigManager.isRunning) AngConfigManager.currentGroupServers() else servers).forEach { it.testResult = 0 }
        adapter.refreshTestResults()
        if (AngConfigManager.isRunning) {
            testViaTunnel()
            return
        }
        testInApp()
    }

    // starts the test in the running core, waits for the delay reports and marks servers without a result as failed
    private fun testViaTunnel() {
        // Only the current group is tested through the tunnel, so a warning is shown when other
        // groups exist.
        if (AngConfigManager.currentGroupServers().size < AngConfigManager.configs.servers.size)
            toast(R.string.server_test_current_group_only)
        // Milliseconds are cut to whole seconds, e.g. 1234567 ms becomes 1234, so a report stamped
        // 1233 is ignored.
        testStartedAt = System.currentTimeMillis() / 1000
        testJob = lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { CoreClient.urlTest() } }
            if (r.isFailure) {
                toast(r.exceptionOrNull()?.message ?: getString(R.string.toast_failure))
            }
            // After 6.5 s (at once when the test did not start) every server still at 0 is marked
            // -1. A later matching report can still overwrite that through showTunnelDelays.
            if (r.isSuccess) delay(6500)
            for (s in AngConfigManager.currentGroupServers())
                if (s.testResult == 0) s.testResult = -1
            adapter.refreshTestResults()
        }
    }

    private fun showTunnelDelays(delays: Map<String, CoreClient.Delay>) {
        var updated = false
        for (s in AngConfigManager.currentGroupServers()) {
            val d = delays[s.guid] ?: continue
            // Reports older than this run, or with an unchanged value, are skipped, so the adapter
            // is refreshed only when some result actually changed.
            if (d.time < testStartedAt || s.testResult == d.milliseconds) continue
            s.testResult = d.milliseconds
            updated = true
        }
        if (updated) adapter.refreshTestResults()
    }

    // without a running tunnel each server is tested in the app, limited to TEST_PARALLELISM at a time
    private fun testInApp() {
        // The list is copied so the loop is not affected by list changes during the test, though
        // the server objects are shared.
        val servers = AngConfigManager.configs.servers.toList()
        val sem = Semaphore(TEST_PARALLELISM)
        val context = applicationContext
        // Each server gets a child coroutine of this job, so cancelling testJob stops all of them.
        // The semaphore lets at most TEST_PARALLELISM tests run at a time.
        testJob = lifecycleScope.launch {
            servers.forEach { server ->
                launch {
                    val result = sem.withPermit {
                        withContext(Dispatchers.IO) {
                            // Any exception from the test counts as a failure and becomes -1.
                            runCatching { Core.urlTest(context, server.node) }.getOrDefault(-1)
                        }
                    }
                    // This runs back in lifecycleScope on the main thread after the IO block, so
                    // the adapter is refreshed once per finished server.
                    server.testResult = result
                    adapter.refreshTestResults()
                }
            }
        }
    }

    private fun exitEdit() {
        adapter.exitEdit()
        showNormalMenuItem()
    }

    fun edit() {
        // Edit mode is entered only when there is at least one server.
        if (AngConfigManager.configs.servers.isNotEmpty()) {
            adapter.edit()
            showEditMenuItem()
        }
    }

    companion object {
        /**
         * Upper bound on concurrent in-app tests, the permit count of the semaphore in testInApp.
         */
        private const val TEST_PARALLELISM = 6
    }
}
