/*
 * Hosts the app's four bottom-navigation tabs and owns the connection state they all read. Tab
 * fragments are created once, then only shown or hidden. Running state arrives as broadcasts from
 * the service (see ReceiveMessageHandler) and goes through applyRunning, which connects or
 * disconnects the CoreClient and clears live stats. CoreClient callbacks fill the traffic and
 * delay fields, and only the visible tab is notified. Subscription updates from the editor, legacy
 * migration, deep links and the clipboard all end in afterSubUpdate, which refreshes the tabs and
 * restarts a running service whose selected group changed.
 */
package earth.oneclick.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import earth.oneclick.AngApplication
import earth.oneclick.AppConfig
import earth.oneclick.R
import earth.oneclick.core.CoreClient
import earth.oneclick.databinding.ActivityHomeBinding
import earth.oneclick.dto.AngConfig
import earth.oneclick.entry.Entry
import earth.oneclick.event.AddServerSuccessEvent
import earth.oneclick.event.LocaleChangeEvent
import earth.oneclick.extension.toast
import earth.oneclick.log.L
import earth.oneclick.service.CoreServiceManager
import earth.oneclick.ui.main.AddSheet
import earth.oneclick.ui.main.ExitLocator
import earth.oneclick.ui.main.HomeFragment
import earth.oneclick.ui.main.NodesFragment
import earth.oneclick.ui.main.SettingsFragment
import earth.oneclick.ui.main.SubsFragment
import earth.oneclick.ui.main.TabFragment
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.MessageUtil
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.SubUpdateResult
import earth.oneclick.util.UIUtils
import earth.oneclick.util.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.SoftReference

class HomeActivity : BaseActivity() {
    /**
     * Each entry's name is both the fragment tag used in showTab and the value saved under
     * KEY_TAB, so renaming an entry breaks restoring that tab.
     */
    enum class Tab { HOME, NODES, SUBS, SETTINGS }

    private lateinit var binding: ActivityHomeBinding
    override val drawsBehindSystemBars = true

    /**
     * Changed only by showTab. onSaveInstanceState and the locale restart both read it.
     */
    var currentTab = Tab.HOME
        private set

    /** True once the service reports that it is running. */
    var isRunning = false
        private set

    /**
     * The four traffic fields hold the latest values from CoreClient.onTraffic and are set to 0 by
     * applyRunning(false).
     */
    var uplinkSpeed = 0L
        private set
    var downlinkSpeed = 0L
        private set
    var uplinkTotal = 0L
        private set
    var downlinkTotal = 0L
        private set

    /** Recent downlink speed samples, newest last. */
    private val speedSamples = ArrayDeque<Long>()

    /**
     * Exposes the deque without copying it, so readers see later samples appear.
     */
    val speedHistory: List<Long> get() = speedSamples

    /**
     * Keyed by whatever string CoreClient reports. Replaced as a whole on every onDelays and reset
     * to empty when the service stops.
     */
    var tunnelDelays: Map<String, CoreClient.Delay> = emptyMap()
        private set

    /**
     * Its callback repaints the visible tab whenever the locator has something new;
     * applyRunning(false) resets it.
     */
    val exit = ExitLocator(lifecycleScope) { refreshTabs() }

    /**
     * Time of the last subscription update in milliseconds. updateSub uses it to skip automatic
     * updates that come within MIN_SUB_UPDATE_INTERVAL.
     */
    private var lastUpdateTime = 0L
    /**
     * Makes sure the notification prompt appears at most once per activity instance, because its
     * result callback calls connect() again whether or not permission was granted.
     */
    private var notificationPermissionAsked = false
    /** A manual-add screen was opened from here. */
    private var awaitingManualAdd = false
    private val addSheet = AddSheet(this)
    /**
     * Registered in onStart and unregistered in onStop, so state broadcasts arrive only while the
     * activity is visible.
     */
    private var mMsgReceive: BroadcastReceiver? = null
    /**
     * Holds a tab that showTab could not show because state was already saved. onResume shows it,
     * and the AddServerSuccessEvent handler also sets it.
     */
    private var pendingTab: Tab? = null
    /** Group the node list should open on when the Nodes tab next shows (one-shot). */
    private var requestedNodesGroup: String? = null
    /** Selected group before the subscription editor opened (see [editSubscription]). */
    private var groupBeforeSubEdit = ""
    /** Whether [coreClient] is connected. */
    private var clientConnected = false

    /** Live traffic and delay updates from the core. */
    private val coreClient = CoreClient(object : CoreClient.Listener {
        // Callbacks may come from another thread, so each one hops to the UI thread. The isRunning
        // check drops samples that arrive after a stop, so they cannot fill the just-cleared
        // fields again.
        override fun onTraffic(uplink: Long, downlink: Long, uplinkTotal: Long, downlinkTotal: Long) {
            runOnUiThread {
                if (!isRunning) return@runOnUiThread
                this@HomeActivity.uplinkSpeed = uplink
                this@HomeActivity.downlinkSpeed = downlink
                this@HomeActivity.uplinkTotal = uplinkTotal
                this@HomeActivity.downlinkTotal = downlinkTotal
                speedSamples.addLast(downlink)
                // Keeps at most SPEED_SAMPLES entries: when the 61st sample arrives, the oldest is
                // dropped.
                while (speedSamples.size > SPEED_SAMPLES) speedSamples.removeFirst()
                visibleTab()?.onTraffic()
            }
        }

        // Only the visible tab is told. Hidden tabs read tunnelDelays when they are shown again.
        override fun onDelays(delays: Map<String, CoreClient.Delay>) {
            runOnUiThread {
                if (!isRunning) return@runOnUiThread
                tunnelDelays = delays
                visibleTab()?.onDelays()
            }
        }

        /** The core switched to another server — repaint the delays. */
        override fun onAutoSelected(guid: String) {
            runOnUiThread {
                // Repaints only on an actual change of guid, so repeated reports of the same
                // server cost nothing.
                if (isRunning && autoSelected != guid) {
                    autoSelected = guid
                    visibleTab()?.onDelays()
                }
            }
        }
    }, watchDelays = true, watchTraffic = true)

    /** Guid the core currently routes through. */
    private var autoSelected = ""

    /**
     * VPN consent result: only RESULT_OK goes on to startCore. A refusal leaves the state
     * untouched.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) startCore()
    }

    /**
     * Runs connect() whether granted or not. notificationPermissionAsked stops connect() from
     * asking again, so the second pass continues to the VPN check.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { connect() }

    /** After the subscription editor: see [afterSubEdit]. */
    private val subEditor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { afterSubEdit() }

    /** Set while a start is in progress. */
    var isConnecting = false
        private set

    /** Without a state reply in time, the service counts as stopped unless a start is in progress. */
    private val assumeStopped = Runnable {
        if (!isConnecting) applyRunning(false)
    }

    /**
     * The EventBus registration stays active from here until onDestroy, so events also arrive
     * while the activity is stopped behind another screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        EventBus.getDefault().register(this)

        navItems().forEach { (tab, view) ->
            view.setOnClickListener { showTab(tab) }
        }

        // Saved state wins over the launching intent's extra. An unknown or missing name falls
        // back to HOME.
        val startTab = savedInstanceState?.getString(KEY_TAB)
            ?: intent.getStringExtra(KEY_TAB)
        // Removing the extra keeps a later re-read of this intent from forcing the tab again.
        intent.removeExtra(KEY_TAB)
        showTab(Tab.entries.firstOrNull { it.name == startTab } ?: Tab.HOME)

        // The visible tab handles Back first; otherwise go to Home, then to the background.
        onBackPressedDispatcher.addCallback(this) {
            if (visibleTab()?.onBackPressed() != true) {
                if (currentTab != Tab.HOME) showTab(Tab.HOME) else moveTaskToBack(false)
            }
        }

        // Runs on every creation, but returns at once unless legacy data exists.
        migrateLegacyData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAB, currentTab.name)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The top inset pads the tab container and the bottom inset pads the nav bar. All other
     * paddings are kept, because drawsBehindSystemBars lets content reach under both bars.
     */
    override fun onSystemBarInsets(top: Int, bottom: Int) {
        binding.tabContainer.setPadding(
            binding.tabContainer.paddingLeft, top,
            binding.tabContainer.paddingRight, binding.tabContainer.paddingBottom
        )
        binding.bottomNav.setPadding(
            binding.bottomNav.paddingLeft, binding.bottomNav.paddingTop,
            binding.bottomNav.paddingRight, bottom
        )
    }

    private fun navItems(): List<Pair<Tab, ViewGroup>> = listOf(
        Tab.HOME to binding.navHome,
        Tab.NODES to binding.navNodes,
        Tab.SUBS to binding.navSubs,
        Tab.SETTINGS to binding.navSettings
    )

    /**
     * Makes a fresh fragment. showTab calls it only when no fragment with that tab's tag exists
     * yet.
     */
    private fun newTab(tab: Tab): TabFragment = when (tab) {
        Tab.HOME -> HomeFragment()
        Tab.NODES -> NodesFragment()
        Tab.SUBS -> SubsFragment()
        Tab.SETTINGS -> SettingsFragment()
    }

    /**
     * Switching after onSaveInstanceState would make commitNow throw, so the request is parked in
     * pendingTab until onResume.
     */
    fun showTab(tab: Tab) {
        if (supportFragmentManager.isStateSaved) {
            pendingTab = tab
            return
        }
        // shownBefore is true only when the tab was already on screen, meaning the user tapped the
        // current tab again.
        val fragment = supportFragmentManager.findFragmentByTag(tab.name) as TabFragment?
        val shownBefore = fragment != null && !fragment.isHidden

        // One fragment per tab, kept alive and only shown/hidden
        supportFragmentManager.beginTransaction().apply {
            // Adds the requested tab if needed, shows it and hides every other tab that exists.
            // commitNow applies this at once, so the fragments can be queried right after.
            Tab.entries.forEach { t ->
                val f = supportFragmentManager.findFragmentByTag(t.name)
                when {
                    t == tab && f == null -> add(R.id.tab_container, newTab(t), t.name)
                    t == tab -> show(f!!)
                    f != null -> hide(f)
                }
            }
        }.commitNow()

        // Hide the keyboard when switching to another tab
        if (currentTab != tab) currentFocus?.let { UIUtils.hideSoftInput(it) }
        currentTab = tab
        navItems().forEach { (t, view) ->
            view.isSelected = t == tab
            (view.getChildAt(1) as TextView).typeface =
                if (t == tab) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // Re-selecting the visible tab asks it to refresh. A tab that has just been shown or
        // created is left alone.
        if (shownBefore && fragment != null && fragment.isResumed) fragment.refresh()
    }

    /** Open the Nodes tab, handing it [groupId] to show. */
    fun showNodes(groupId: String? = null) {
        // Stored for the Nodes tab to take with takeRequestedNodesGroup. A null clears any earlier
        // request.
        requestedNodesGroup = groupId
        showTab(Tab.NODES)
    }

    /** One-shot: the group the Nodes tab should auto-expand on its next open (null = none). */
    fun takeRequestedNodesGroup(): String? = requestedNodesGroup.also { requestedNodesGroup = null }

    fun showAddSheet() = addSheet.show()
    fun scanToImport() = addSheet.scanQrCode()
    fun importFromClipboard() = addSheet.importClipboard()

    fun openHelpPage() = openInBrowser("https://vendor.example/help")

    /** Open [url] in the default browser. */
    fun openInBrowser(url: String) {
        // Only a missing browser is caught, and it shows a failure toast. Other exceptions
        // propagate.
        try {
            Utils.openUri(this, url)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.toast_failure)
        }
    }

    /** The tab fragment actually on screen. */
    private fun visibleTab(): TabFragment? {
        // CoreClient and broadcast callbacks can arrive after destruction, so a destroyed activity
        // reports no visible tab and every notification becomes a no-op.
        if (isDestroyed) return null
        // Requires resumed, not hidden and with a view, so a hidden tab or one being created gets
        // no callbacks.
        return supportFragmentManager.fragments
            .filterIsInstance<TabFragment>()
            .firstOrNull { it.isResumed && !it.isHidden && it.view != null }
    }

    fun refreshTabs() {
        visibleTab()?.refresh()
    }

    /** The single connection action: start with the selected config, or stop. */
    fun toggleConnection() {
        // Stopping goes straight to the service. Starting goes through connect() for the
        // permission checks.
        if (isRunning) Utils.stopVService(this) else connect()
    }

    /**
     * Checks in order: a selection exists, notification permission has been asked once on API 33+,
     * and VPN consent is present in VPN mode. A check that launches a prompt returns here, and the
     * prompt's callback continues the chain.
     */
    private fun connect() {
        if (!AngConfigManager.hasSelection()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationPermissionAsked &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionAsked = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // VpnService.prepare returns null when consent is already held, so the prompt appears only
        // the first time or after consent was revoked.
        if (CoreServiceManager.isVpnMode(this)) {
            val intent = VpnService.prepare(this)
            if (intent != null) {
                vpnPermission.launch(intent)
                return
            }
        }
        startCore()
    }

    /**
     * The selection is checked again because the permission callbacks run this later.
     */
    private fun startCore() {
        if (!AngConfigManager.hasSelection()) return
        isConnecting = true
        refreshTabs()
        // A false return means the service was not started, so the connecting flag is undone at
        // once instead of waiting for a broadcast.
        if (Utils.startVService(this).not()) {
            isConnecting = false
            refreshTabs()
        }
    }

    /**
     * The single place that sets isRunning. It also cancels the pending assumeStopped timeout,
     * because a real state has arrived.
     */
    private fun applyRunning(value: Boolean) {
        binding.root.removeCallbacks(assumeStopped)
        // A refresh is needed when the state flips or a start was pending. Example: running, with
        // no start pending, and another RUNNING reply arrives, so changed is false and nothing
        // repaints.
        val changed = isRunning != value || isConnecting
        isRunning = value
        isConnecting = false
        AngConfigManager.isRunning = value
        // The CoreClient is connected only while running, and clientConnected guards against
        // connecting twice on repeated RUNNING replies.
        if (value) {
            if (clientConnected.not()) {
                clientConnected = true
                coreClient.connect()
            }
        } else {
            if (clientConnected) {
                clientConnected = false
                coreClient.disconnect()
            }
            // Stopping clears every live stat, so tabs show zeros and empty history instead of
            // stale values.
            uplinkSpeed = 0
            downlinkSpeed = 0
            uplinkTotal = 0
            downlinkTotal = 0
            speedSamples.clear()
            tunnelDelays = emptyMap()
            autoSelected = ""
            exit.reset()
        }
        if (changed) refreshTabs()
    }

    /**
     * The server the core currently routes through, while running with auto-select and only
     * when it belongs to the selected group.
     */
    fun autoSelectedServer(): AngConfig.ServerBean? {
        // Returns null unless the service is running with auto-select, the guid names a known
        // server, and that server is in the selected group.
        if (isRunning.not() || AngConfigManager.isAutoSelected.not()) return null
        val running = AngConfigManager.findServer(autoSelected) ?: return null
        return running.takeIf { AngConfigManager.groupOf(it) == AngConfigManager.configs.selectedGroup }
    }

    /** Switch the routing mode, restarting a running service. */
    fun setRoutingMode(mode: String) {
        // The same mode is a no-op, so no restart happens.
        if (PreferenceUtils.routingMode == mode) return
        PreferenceUtils.routingMode = mode
        if (isRunning) {
            Utils.restartVService(this)
            // The route changed, so the exit is looked up again once the service restarts.
            exit.query(refresh = true)
        }
        refreshTabs()
    }

    /** Re-query the exit after the selection changed while running. */
    fun onSelectionChanged() {
        if (isRunning) exit.query(refresh = true)
    }

    /**
     * isConnecting is cleared because a start begun before the activity left view is no longer
     * tracked. The state query below settles the real state.
     */
    override fun onStart() {
        super.onStart()
        isConnecting = false
        val receiver = ReceiveMessageHandler(this)
        mMsgReceive = receiver
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Asks the service for its state. The reply comes back through ReceiveMessageHandler.
        MessageUtil.sendMsg2Service(this, AppConfig.MSG_REGISTER_CLIENT, "")
        // No state reply within the timeout counts as not running.
        binding.root.postDelayed(assumeStopped, STATE_REPLY_TIMEOUT_MS)
    }

    /**
     * Disconnects the CoreClient while not visible. The next onStart's state reply reconnects it
     * through applyRunning(true).
     */
    override fun onStop() {
        super.onStop()
        binding.root.removeCallbacks(assumeStopped)
        mMsgReceive?.let {
            unregisterReceiver(it)
            mMsgReceive = null
        }
        if (clientConnected) {
            clientConnected = false
            coreClient.disconnect()
        }
    }

    /**
     * Stored so the onResume that follows passes the new intent's data to handleIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Order: apply a deferred tab, close any manual-add wait, then check the deep link and the
     * clipboard.
     */
    override fun onResume() {
        super.onResume()
        // Shown here because state is no longer saved, so showTab's commit can now go through.
        pendingTab?.let {
            pendingTab = null
            showTab(it)
        }
        // Any manual-add screen opened from here has returned by now.
        if (awaitingManualAdd) awaitingManualAdd = false
        handleIntent(intent)
        handleClipboard()
    }

    /** Open one manual-config screen, returning to jump the server list to what it added. */
    fun openManualForm(form: Class<out Activity>) {
        // Later checked by the AddServerSuccessEvent handler, so only saves from a form opened
        // here switch the tab.
        awaitingManualAdd = true
        startActivity(Intent(this, form))
    }

    /** A manual config was saved just now — show the Nodes tab on return. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AddServerSuccessEvent) {
        // This event arrives while the form is still in front, before this activity's onResume, so
        // the tab switch is parked in pendingTab.
        if (awaitingManualAdd.not()) return
        awaitingManualAdd = false
        // An empty string, not null, is handed to the Nodes tab as the group to open.
        requestedNodesGroup = ""
        pendingTab = Tab.NODES
    }

    /** Open the subscription editor; [afterSubEdit] runs on return. */
    fun editSubscription(position: Int) {
        // Saved so afterSubEdit can tell whether the subscription the running service uses was
        // deleted in the editor.
        groupBeforeSubEdit = AngConfigManager.configs.selectedGroup
        subEditor.launch(Intent(this, SubEditActivity::class.java).putExtra("position", position))
    }

    private fun afterSubEdit() {
        // The selected subscription was deleted: restart or stop a running service
        if (groupBeforeSubEdit.isNotEmpty() && AngConfigManager.findSub(groupBeforeSubEdit) == null) {
            onCurrentSubscriptionRemoved()
        }
        // Fetch the subscriptions with a valid URL that have no content yet
        val idle = AngConfigManager.configs.subItem
            .filter { it.contentHash.isEmpty() && Utils.isValidUrl(it.url) }
        // With nothing to fetch, the editor return does no network work and shows no mask.
        if (idle.isEmpty()) return
        lastUpdateTime = System.currentTimeMillis()
        showLoadingMask(messageId = R.string.title_sub_update)
        // With exactly one such subscription, its id is passed on. With two or more, null is
        // passed instead.
        val only = idle.singleOrNull()?.id
        // The result may arrive after the activity is gone, so the callback returns early then and
        // touches no views.
        AngConfigManager.updateSubscriptions(only) { r ->
            if (isFinishing || isDestroyed) return@updateSubscriptions
            hideLoadingMask()
            afterSubUpdate(r)
            if (r.failed.isEmpty()) toast(R.string.add_servers_via_subscriptions_success)
            else showFailMask(SkippedNodes.format(r.failed))
            SkippedNodes.show(this, r.skipped)
        }
    }

    /** Restart a running service if a selection remains, otherwise stop it. */
    fun onCurrentSubscriptionRemoved() {
        if (AngConfigManager.isRunning.not()) return
        if (AngConfigManager.hasSelection()) Utils.restartVService(this)
        else Utils.stopVService(this)
    }

    /** Move legacy data over, then update any subscriptions it brought. */
    private fun migrateLegacyData() {
        // Shows a blocking mask while migrating. The callback hides it unless the activity is
        // finishing or destroyed.
        if (AngConfigManager.hasLegacyData().not()) return
        showLoadingMask(message = getString(R.string.legacy_migrating))
        AngConfigManager.migrateLegacy { r ->
            if (isFinishing || isDestroyed) return@migrateLegacy
            hideLoadingMask()
            refreshTabs()
            if (r.servers > 0 || r.subscriptions > 0) {
                toast(getString(R.string.legacy_migrated, r.servers, r.subscriptions))
            }
            SkippedNodes.show(this, r.skipped)
            // Subscriptions brought over by migration have no content yet, so they are fetched at
            // once, and lastUpdateTime holds off the automatic update.
            if (r.subscriptions > 0) {
                lastUpdateTime = System.currentTimeMillis()
                AngConfigManager.updateSubscriptions(force = true) { afterSubUpdate(it) }
            }
        }
    }

    /** Refresh the tabs and restart a running service whose selected group was changed by the sync. */
    fun afterSubUpdate(result: SubUpdateResult) {
        // Only a change to the selected group's servers restarts the service. Changes to other
        // groups just repaint.
        refreshTabs()
        if (AngConfigManager.isRunning &&
            result.changedGroups.contains(AngConfigManager.configs.selectedGroup)
        ) {
            Utils.restartVService(this)
        }
    }

    /**
     * Automatic update on resume, run when the clipboard holds no link.
     */
    private fun updateSub() {
        // Throttled to one run per 30 s. Example: last update at t = 0, so a resume at 20 s skips
        // and one at 31 s updates.
        if (System.currentTimeMillis() - lastUpdateTime < MIN_SUB_UPDATE_INTERVAL) return
        lastUpdateTime = System.currentTimeMillis()
        AngConfigManager.updateSubscriptions {
            afterSubUpdate(it)
            if (it.updated > 0) toast(R.string.subscriptions_updated)
        }
    }

    /**
     * Only a non-empty data URI is handled. Intents without data are ignored.
     */
    private fun handleIntent(intent: Intent?) {
        val dataStr = intent?.dataString
        if (dataStr.isNullOrEmpty()) return
        if (importServerFrom3dProvider(dataStr)) {
            // Swaps in an empty intent so the next onResume does not import the same link again.
            setIntent(Intent()) // consume
        }
    }

    /**
     * Runs one second after the resume. Any failure, such as reading the clipboard, is logged
     * instead of crashing.
     */
    private fun handleClipboard() {
        window.decorView.postDelayed({
            runCatching {
                val clipboard = Utils.getClipboard(this)
                // A matched link is cleared from the clipboard so it is not imported on every
                // resume.
                if (clipboard.isNotEmpty() && importServerFrom3dProvider(clipboard)) {
                    Utils.setClipboard(this, "")
                } else {
                    updateSub()
                }
            }.onFailure { L.error(it) }
        }, 1000)
    }

    /** Handle an app deep link; returns true when [url] uses the app's scheme. */
    private fun importServerFrom3dProvider(url: String): Boolean {
        // Any text with the prefix counts as handled and returns true, even when its host is not
        // recognised. Only the importViaSub host triggers an import.
        if (url.startsWith("oneclick")) {
            when (Uri.parse(url).host) {
                "importViaSub" -> if (Entry.go(this, url)) {
                    showLoadingMask(message = getString(R.string.server_importing_via_sub))
                    AngConfigManager.updateSubscriptions {
                        hideLoadingMask()
                        afterSubUpdate(it)
                        // On total failure, the first reported reason is shown, or the generic
                        // message if none was given.
                        if (it.anySuccess) toast(R.string.add_servers_via_subscriptions_success)
                        else toast(
                            it.failed.firstOrNull()?.reason
                                ?: getString(R.string.add_servers_via_subscriptions_fail)
                        )
                    }
                } else {
                    toast(R.string.add_servers_via_subscriptions_fail)
                }
            }
            return true
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LocaleChangeEvent) {
        // The current tab goes into the new intent, so the recreated activity, reading KEY_TAB in
        // onCreate, opens on the same tab.
        setIntent(Intent(this, HomeActivity::class.java).putExtra(KEY_TAB, currentTab.name))
        restartActivity()
    }

    /**
     * Turns the service's state broadcasts into applyRunning calls. A SoftReference is held, so
     * broadcasts that arrive after the activity was collected are dropped.
     */
    private class ReceiveMessageHandler(activity: HomeActivity) : BroadcastReceiver() {
        var mReference: SoftReference<HomeActivity> = SoftReference(activity)

        override fun onReceive(ctx: Context, intent: Intent?) {
            val activity = mReference.get() ?: return
            val content = intent?.getStringExtra("content") ?: ""
            // A missing intent or key matches no branch, so nothing happens.
            when (intent?.getIntExtra("key", 0)) {
                // RUNNING answers the state query. The exit is queried without the refresh flag,
                // while START_SUCCESS below passes refresh = true.
                AppConfig.MSG_STATE_RUNNING -> {
                    Log.d(TAG, "AppConfig.MSG_STATE_RUNNING")
                    activity.applyRunning(true)
                    activity.exit.query()
                }
                AppConfig.MSG_STATE_START_SUCCESS -> {
                    Log.d(TAG, "AppConfig.MSG_STATE_START_SUCCESS")
                    activity.applyRunning(true)
                    if (content.isNotEmpty()) toast(content)
                    activity.exit.query(refresh = true)
                }
                // A start failure shows the service's detail under the generic message and ends
                // the connecting state through applyRunning(false).
                AppConfig.MSG_STATE_START_FAILURE -> {
                    Log.d(TAG, "AppConfig.MSG_STATE_START_FAILURE $content")
                    val message = AngApplication.CONTEXT.getString(R.string.toast_services_failure)
                    toast(if (content.isNotEmpty()) "$message\n$content" else message)
                    activity.applyRunning(false)
                }
                AppConfig.MSG_STATE_NOT_RUNNING -> {
                    Log.d(TAG, "AppConfig.MSG_STATE_NOT_RUNNING")
                    // Ignored while a start is in progress
                    if (activity.isConnecting.not()) activity.applyRunning(false)
                }
                // A finished stop always clears the state, even while a start is pending.
                AppConfig.MSG_STATE_STOP_SUCCESS -> {
                    Log.d(TAG, "AppConfig.MSG_STATE_STOP_SUCCESS")
                    activity.applyRunning(false)
                }
            }
        }
    }

    /**
     * MIN_SUB_UPDATE_INTERVAL is in milliseconds, matching System.currentTimeMillis. SPEED_SAMPLES
     * bounds speedSamples.
     */
    companion object {
        private const val TAG = "HomeActivity"

        /** How long to wait for the service's state reply. */
        private const val STATE_REPLY_TIMEOUT_MS = 800L

        private const val KEY_TAB = "tab"
        private const val MIN_SUB_UPDATE_INTERVAL = 30000
        const val SPEED_SAMPLES = 60
    }
}
