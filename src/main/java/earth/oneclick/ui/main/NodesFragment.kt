/*
 * Shows the servers of one browsed group as a grid of NodeCardAdapter cards, with group tabs,
 * search filtering, a selection mode for deleting, and latency tests. refresh() works out which
 * group to show, rebuilds the tabs, submits the filtered list and applies cached tunnel delays.
 * showNodes() also picks which empty state to show. A test starts in testGroup(), which bumps a
 * generation counter, cancels the previous job and marks the servers as testing. It then either
 * starts a batch test through the running tunnel, whose results come back through onDelays(), or
 * times each node in-app with limited concurrency. Each test's finally block calls endTesting()
 * with its own generation, and every late callback checks _binding first because views go away in
 * onDestroyView.
 */
package earth.oneclick.ui.main

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import earth.oneclick.R
import earth.oneclick.core.Core
import earth.oneclick.core.CoreClient
import earth.oneclick.databinding.FragmentNodesBinding
import earth.oneclick.databinding.ItemGroupTabBinding
import earth.oneclick.dto.AngConfig
import earth.oneclick.extension.toast
import earth.oneclick.ui.HomeActivity
import earth.oneclick.ui.SkippedNodes
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.UIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The nodes tab: a group tab row, the server list for the shown group, in-tab
 * search, and inline add / more actions. The shown group is kept locally, apart
 * from the configured selected group.
 */
class NodesFragment : TabFragment(), NodeCardAdapter.Callbacks {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws
     * NullPointerException outside that window, so callbacks that may run later read _binding
     * directly.
     */
    private var _binding: FragmentNodesBinding? = null
    private val binding get() = _binding!!

    /**
     * Created once per fragment instance with this fragment as its callbacks, so it outlives each
     * view; onDestroyView detaches it from the list.
     */
    internal val adapter = NodeCardAdapter(this)

    /** Display id only — deliberately independent of `configs.selectedGroup`. */
    private var groupId: String = ""
    /**
     * False until the first refresh seeds groupId; after that, refresh keeps the user's tab choice
     * unless that group no longer exists.
     */
    private var groupChosen = false
    /**
     * Trimmed search text; empty means no filtering.
     */
    private var keyword: String = ""

    /**
     * Bumped each time a new test starts. Each test coroutine captures its own id and
     * only the current one clears the testing state, so an older test finishing late
     * can't end a newer one's.
     */
    private var testGeneration = 0

    /** The active URL test coroutine — cancelled when a newer test supersedes it. */
    private var testJob: Job? = null

    /** When the active tunnel test started (s) — delay results before this are stale. */
    private var testStartedAt = 0L

    /**
     * attachToRoot is false because the fragment manager attaches the returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentNodesBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Column count from the screen width, at least two columns.
        val span = (resources.configuration.screenWidthDp / MIN_CARD_WIDTH_DP).coerceAtLeast(2)
        // For example, 800 dp / 170 gives 4 columns, and 300 dp / 170 gives 1, which is raised to
        // 2.
        binding.list.layoutManager = GridLayoutManager(requireContext(), span)
        binding.list.adapter = adapter

        binding.btnAdd.setOnClickListener { host.showAddSheet() }
        binding.btnSearch.setOnClickListener { openSearch() }
        binding.searchClose.setOnClickListener { closeSearch() }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Compares the trimmed text with the current keyword, so typing only a trailing space
            // rebuilds nothing; the setText("") in closeSearch also passes through here and clears
            // the filter.
            override fun afterTextChanged(s: Editable?) {
                val k = s?.toString()?.trim().orEmpty()
                if (k != keyword) {
                    keyword = k
                    showNodes()
                }
            }
        })
        binding.btnMore.setOnClickListener { showMoreMenu() }
        binding.btnDone.setOnClickListener { exitSelecting() }
        binding.btnDelete.setOnClickListener { deleteChecked() }
        binding.fabTest.setOnClickListener { testGroup() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the list's adapter before dropping the binding, because the adapter lives on with
        // the fragment while the RecyclerView does not.
        binding.list.adapter = null
        _binding = null
    }

    override fun onBackPressed(): Boolean {
        val b = _binding ?: return false
        // Selection mode is left before the search bar is closed, so one back press undoes one
        // layer; false lets the host handle the press.
        return when {
            adapter.selecting -> { exitSelecting(); true }
            b.searchBar.visibility == View.VISIBLE -> { closeSearch(); true }
            else -> false
        }
    }

    /** Sub-group ids in display order; "" is the synthetic group for ungrouped servers. */
    private fun groups(): List<String> {
        // Subscription groups keep their configured order, and the ungrouped "" entry is appended
        // last only when it has servers; for example, subs A and B plus manual servers give [A, B,
        // ""].
        val list = AngConfigManager.configs.subItem.map { it.id }.toMutableList()
        if (AngConfigManager.serversInGroup("").isNotEmpty()) list.add("")
        return list
    }

    /**
     * Any id without a matching subscription, including "", gets the manual-group label.
     */
    private fun groupName(id: String): String =
        AngConfigManager.findSub(id)?.remarks ?: getString(R.string.server_group_manual)

    override fun refresh() {
        if (_binding == null) return
        val all = groups()

        // A handoff from another tab names the group to show. Otherwise keep the
        // user's browsing selection, only seeding it once from the selected group.
        val requested = host.takeRequestedNodesGroup()
        // A requested group always wins and counts as a user choice.
        if (requested != null) {
            groupId = requested
            groupChosen = true
        }
        // For example, if the browsed group was deleted, it falls back to selectedGroup when that
        // is still listed, otherwise to the first group, or to "" when there are no groups at all.
        if (!groupChosen || groupId !in all) {
            val selected = AngConfigManager.configs.selectedGroup
            groupId = if (selected in all) selected else all.firstOrNull().orEmpty()
        }
        groupChosen = true

        showGroupTabs(all)
        showNodes()
        // Apply any fresh tunnel delays.
        onDelays()
    }

    private fun showGroupTabs(all: List<String>) {
        val row = binding.groupTabs
        // Rebuilt from scratch on every call; the tab row and its divider are hidden when there
        // are no groups.
        row.removeAllViews()
        binding.groupScroll.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE
        binding.groupDivider.visibility = if (all.isEmpty()) View.GONE else View.VISIBLE

        val countColor = ContextCompat.getColor(requireContext(), R.color.textColorSecondary)
        for (id in all) {
            val tab = ItemGroupTabBinding.inflate(layoutInflater, row, false)
            val active = id == groupId
            tab.label.text = SpannableStringBuilder(groupName(id)).apply {
                // start is taken before the append, so both spans cover the two spaces and the
                // count; for example, "Manual  12" shows "  12" smaller and in the secondary
                // colour.
                val start = length
                append("  ").append(AngConfigManager.serversInGroup(id).size.toString())
                setSpan(RelativeSizeSpan(0.85f), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(countColor), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tab.label.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tab.root.isSelected = active
            tab.underline.visibility = if (active) View.VISIBLE else View.INVISIBLE
            tab.root.setOnClickListener {
                // Clicking the active tab does nothing, and tab switching is blocked while in
                // selection mode.
                if (id != groupId && !adapter.selecting) {
                    groupId = id
                    showGroupTabs(groups())
                    showNodes()
                }
            }
            row.addView(tab.root)
            if (active) {
                // Posted so it runs after layout, when left and right are measured. The binding is
                // checked again because the view may be destroyed before the post runs. The row
                // scrolls only when the tab is partly off screen, and then it aligns the tab's
                // left edge.
                tab.root.post {
                    val b = _binding ?: return@post
                    val scroll = b.groupScroll
                    val left = tab.root.left
                    val right = tab.root.right
                    if (left < scroll.scrollX || right > scroll.scrollX + scroll.width) {
                        scroll.smoothScrollTo(left, 0)
                    }
                }
            }
        }
    }

    private fun showNodes() {
        val all = AngConfigManager.serversInGroup(groupId)
        // Case-insensitive substring match on remarks only.
        val filtered = if (keyword.isEmpty()) all
        else all.filter { it.remarks.contains(keyword, ignoreCase = true) }

        adapter.submit(groupId, filtered, keyword.isEmpty() && all.isNotEmpty(), autoInfo())

        // Precedence: no servers and no subscriptions at all shows an add prompt. An empty group
        // offers an update, which does nothing unless the group is a subscription. A search that
        // matches nothing shows only a message.
        val hasAny = AngConfigManager.configs.servers.isNotEmpty() ||
            AngConfigManager.subCount > 0
        when {
            !hasAny -> showEmpty(R.string.server_empty, R.string.action_add) { host.showAddSheet() }
            all.isEmpty() -> showEmpty(R.string.nodes_group_empty, R.string.title_sub_update) { updateGroup() }
            filtered.isEmpty() -> showEmpty(R.string.nodes_search_empty, null) { }
            else -> {
                binding.empty.visibility = View.GONE
                binding.list.visibility = View.VISIBLE
            }
        }

        // The same visibility rule as in showSelectingHeader: hidden for an empty group or while
        // selecting.
        binding.fabTest.visibility = if (all.isEmpty() || adapter.selecting) View.GONE else View.VISIBLE
    }

    private fun showEmpty(text: Int, button: Int?, action: () -> Unit) {
        binding.list.visibility = View.GONE
        binding.empty.visibility = View.VISIBLE
        binding.emptyText.setText(text)
        if (button == null) {
            binding.emptyButton.visibility = View.GONE
        } else {
            binding.emptyButton.visibility = View.VISIBLE
            binding.emptyButton.setText(button)
            // The listener is replaced on each call, so the button always runs the action of the
            // latest empty state.
            binding.emptyButton.setOnClickListener { action() }
        }
    }

    private fun autoInfo(): NodeCardAdapter.AutoInfo {
        // The auto-selected server is shown only while browsing the configured selected group;
        // otherwise the generic description is used.
        val chosen = host.autoSelectedServer()
            ?.takeIf { AngConfigManager.configs.selectedGroup == groupId }
        return if (chosen != null) {
            // Cached tunnel ping of the auto-selected node; 0 when there is none.
            val delay = host.tunnelDelays[chosen.guid]?.milliseconds ?: 0
            NodeCardAdapter.AutoInfo(getString(R.string.node_auto_current, chosen.remarks), delay)
        } else {
            NodeCardAdapter.AutoInfo(getString(R.string.server_auto_select_desc), 0)
        }
    }

    override fun onPick(id: String) {
        // NodeActions.select reports whether the selection changed. The auto info and cards are
        // redrawn either way, but the host is told only on a real change.
        val changed = NodeActions.select(requireContext(), groupId, id)
        adapter.updateAutoInfo(autoInfo())
        adapter.redraw()
        if (changed) {
            host.onSelectionChanged()
        }
    }

    override fun onLongPress(server: AngConfig.ServerBean) {
        // Labels and actions are kept in pairs so the dialog's item index maps straight to its
        // action. The share entries are added only when canShare allows it.
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += getString(R.string.action_edit) to {
            NodeActions.edit(requireActivity(), server) { refresh() }
        }
        if (NodeActions.canShare(server)) {
            actions += getString(R.string.share_method_qr_code) to {
                NodeActions.showQrCode(requireActivity(), server)
            }
            actions += getString(R.string.share_method_export_to_clipboard) to { NodeActions.copyLink(server) }
        }
        actions += getString(R.string.action_delete) to { confirmDelete(listOf(server.guid)) }

        AlertDialog.Builder(requireContext())
            .setTitle(server.remarks)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    /**
     * On confirm, the servers are removed, then onDeleted runs (for example leaving selection
     * mode), and then refresh rebuilds tabs, counts and the list.
     */
    private fun confirmDelete(guids: List<String>, onDeleted: () -> Unit = {}) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.del_config_comfirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                NodeActions.remove(requireContext(), guids)
                onDeleted()
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openSearch() {
        binding.searchBar.visibility = View.VISIBLE
        binding.searchInput.requestFocus()
        UIUtils.showSoftInput(binding.searchInput)
    }

    private fun closeSearch() {
        // Hides the keyboard while the input still has focus. Clearing the text then resets the
        // keyword through the watcher.
        UIUtils.hideSoftInput(binding.searchInput)
        binding.searchBar.visibility = View.GONE
        binding.searchInput.setText("")
        binding.searchInput.clearFocus()
    }

    /**
     * Update is offered only for subscription groups and Manage only for non-empty groups; with
     * neither, no popup is shown.
     */
    private fun showMoreMenu() {
        val popup = PopupMenu(requireContext(), binding.btnMore)
        if (AngConfigManager.findSub(groupId) != null) {
            popup.menu.add(R.string.title_sub_update).setOnMenuItemClickListener {
                updateGroup()
                true
            }
        }
        if (AngConfigManager.serversInGroup(groupId).isNotEmpty()) {
            popup.menu.add(R.string.title_manage_servers).setOnMenuItemClickListener {
                enterSelecting()
                true
            }
        }
        if (popup.menu.size() == 0) return
        popup.show()
    }

    private fun updateGroup() {
        val sub = AngConfigManager.findSub(groupId) ?: return
        host.showLoadingMask(null, R.string.title_sub_update)
        AngConfigManager.updateSubscriptions(sub.id, true) { result ->
            val a = (activity as? HomeActivity) ?: return@updateSubscriptions
            a.hideLoadingMask()
            a.afterSubUpdate(result)
            // The success mask appears only when no node failed. Skipped nodes are always passed
            // to SkippedNodes.show, which receives the list even when it is empty.
            if (result.failed.isEmpty()) a.showSuccMask(R.string.toast_success)
            else a.showFailMask(SkippedNodes.format(result.failed))
            SkippedNodes.show(a, result.skipped)
        }
    }

    private fun enterSelecting(preChecked: String? = null) {
        // Closing the search first clears the keyword, so selection starts from the group's full
        // server list.
        closeSearch()
        adapter.setSelecting(true, preChecked)
        showSelectingHeader()
    }

    private fun exitSelecting() {
        adapter.setSelecting(false)
        showSelectingHeader()
    }

    private fun showSelectingHeader() {
        val selecting = adapter.selecting
        // The title shows the checked count, for example three checked nodes, while selecting.
        binding.title.text = if (selecting) getString(R.string.nodes_selected_count, adapter.checked.size)
        else getString(R.string.tab_nodes)
        val editVis = if (selecting) View.GONE else View.VISIBLE
        val doneVis = if (selecting) View.VISIBLE else View.GONE
        binding.btnSearch.visibility = editVis
        binding.btnAdd.visibility = editVis
        binding.btnMore.visibility = editVis
        binding.btnDelete.visibility = doneVis
        binding.btnDone.visibility = doneVis
        val any = adapter.checked.isNotEmpty()
        binding.btnDelete.isEnabled = any
        // With nothing checked, Delete is disabled and dimmed to 40% opacity.
        binding.btnDelete.alpha = if (any) 1f else 0.4f
        binding.fabTest.visibility =
            if (selecting || AngConfigManager.serversInGroup(groupId).isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Called by the adapter on every check toggle, so the count and Delete button stay current.
     */
    override fun onCheckedChanged() = showSelectingHeader()

    private fun deleteChecked() {
        // Snapshots the checked guids before the dialog opens. Selection mode ends only if the
        // delete is confirmed.
        val guids = adapter.checked.toList()
        if (guids.isEmpty()) return
        confirmDelete(guids) { exitSelecting() }
    }

    private fun testGroup() {
        // Retire the previous test: bump the generation so it can't clear our state,
        // and cancel the coroutine so it stops reporting into a list being torn down.
        val gen = ++testGeneration
        testJob?.cancel()

        // While the tunnel is up the group is tested through it; otherwise each node is
        // timed in-app. Either path fills `testResult`, which the card renders as the
        // latency badge.
        val inTunnel = AngConfigManager.isRunning
        val servers: List<AngConfig.ServerBean>
        if (inTunnel) {
            // Tunnel results only cover the selected group, so pin the test there.
            val sel = AngConfigManager.configs.selectedGroup
            // While the tunnel runs, browsing another group switches the view to the selected
            // group with a toast before testing.
            if (groupId != sel) {
                toast(R.string.server_test_current_group_only)
                groupId = sel
                showGroupTabs(groups())
            }
            servers = AngConfigManager.serversInGroup(groupId)
        } else {
            servers = AngConfigManager.serversInGroup(groupId)
        }
        // 0 means no result yet. The tunnel path later turns any 0 left into -1, which means
        // failed.
        for (server in servers) server.testResult = 0

        beginTesting(servers)
        showNodes()
        // isRunning is read again here rather than reusing inTunnel.
        testJob = if (AngConfigManager.isRunning) testViaTunnel(gen) else testInApp(gen, servers)
    }

    /** Tag [servers] as spinning and swap the test button for its progress indicator. */
    private fun beginTesting(servers: List<AngConfig.ServerBean>) {
        // The testing state is keyed by guid.
        adapter.setTesting(servers.map { it.guid }.toSet())
        showTestButton()
    }

    /** Leave the testing state, but only if [gen] still owns it and the view is still there. */
    internal fun endTesting(gen: Int) {
        // For example, if test 1 (gen 1) finishes after test 2 (gen 2) has started, endTesting(1)
        // is ignored and test 2's spinners stay.
        if (gen != testGeneration || _binding == null) return
        adapter.setTesting(emptySet())
        showTestButton()
    }

    /** Show the FAB as a spinner while a test runs, its icon otherwise. */
    private fun showTestButton() {
        val b = _binding ?: return
        val testing = adapter.isTesting
        b.fabTestIcon.visibility = if (testing) View.GONE else View.VISIBLE
        b.fabTestProgress.visibility = if (testing) View.VISIBLE else View.GONE
    }

    /** One batch test through the tunnel; results arrive per node via [onDelays]. */
    private fun testViaTunnel(gen: Int): Job {
        // Stored in seconds to match the time field of the delays compared in onDelays.
        testStartedAt = System.currentTimeMillis() / 1000
        return viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only the urlTest call runs on the IO dispatcher. Its Result is handled back in
                // the lifecycle scope, where delay can suspend because onSuccess is inline.
                withContext(Dispatchers.IO) { runCatching { CoreClient.urlTest() } }
                    .onSuccess {
                        // Give the batch test time to finish before marking the nodes
                        // that never answered as failed.
                        delay(6500L)
                        // The result itself arrives (stale-filtered) through onDelays().
                    }.onFailure {
                        // Falls back to the generic failure text when the exception has no
                        // message.
                        toast(it.message ?: getString(R.string.toast_failure))
                    }
                // After the wait, or at once when the test did not start: this walks
                // currentGroupServers() rather than the list reset in testGroup; any node still
                // at 0 is marked -1.
                for (server in AngConfigManager.currentGroupServers()) {
                    if (server.testResult == 0) server.testResult = -1
                }
                adapter.redraw()
            } finally {
                endTesting(gen)
            }
        }
    }

    /** Applies fresh tunnel delays, newer than the current test's start, to the selected group's servers. */
    override fun onDelays() {
        // Also called from refresh. Before any tunnel test, testStartedAt is 0, so every cached
        // delay passes the stale check.
        if (_binding == null) return
        val delays = host.tunnelDelays
        var changed = false
        for (server in AngConfigManager.currentGroupServers()) {
            val d = delays[server.guid] ?: continue
            if (d.time < testStartedAt) continue // stale run from before this test
            // Assigns only on a difference, so repeated identical delays cause no redraw.
            if (server.testResult != d.milliseconds) {
                server.testResult = d.milliseconds
                changed = true
            }
        }
        adapter.updateAutoInfo(autoInfo())
        // Auto info is always updated, but cards are redrawn only if a value changed and the
        // browsed group is the selected one.
        if (changed && groupId == AngConfigManager.configs.selectedGroup) adapter.redraw()
    }

    /** Times each node in-app against the group's test URL, a few at a time. */
    private fun testInApp(gen: Int, servers: List<AngConfig.ServerBean>): Job {
        // Every server gets its own child coroutine, but at most TEST_PARALLELISM of them hold a
        // permit and call Core.urlTest at once; for example, 20 nodes run in about four waves of
        // six.
        val limiter = Semaphore(TEST_PARALLELISM)
        // The application context is captured up front so the IO work needs no attached fragment.
        val appContext = requireContext().applicationContext
        // This is empty when the group is not a subscription or has no test URL.
        val subUrl = AngConfigManager.findSub(groupId)?.urlTestUrl.orEmpty()
        return viewLifecycleOwner.lifecycleScope.launch {
            try {
                // joinAll waits for every child, so endTesting runs after the last node reports;
                // cancelling the parent cancels the children too.
                servers.map { server ->
                    launch {
                        val ms = limiter.withPermit {
                            withContext(Dispatchers.IO) {
                                // Any exception from the test is recorded as -1, the same as a
                                // failed node.
                                runCatching { Core.urlTest(appContext, server.node, subUrl) }.getOrDefault(-1)
                            }
                        }
                        // After withContext, execution is back on the lifecycle scope's
                        // dispatcher, so each result is written and redrawn as it arrives.
                        server.testResult = ms
                        adapter.redraw()
                    }
                }.joinAll()
            } finally {
                // Runs on completion and on cancellation, and the generation check inside keeps a
                // cancelled test from clearing a newer one's state.
                endTesting(gen)
            }
        }
    }

    /**
     * MIN_CARD_WIDTH_DP divides screenWidthDp in onViewCreated, and TEST_PARALLELISM sizes the
     * semaphore in testInApp.
     */
    companion object {
        /** Target card width (dp) — column count derives from the available width. */
        private const val MIN_CARD_WIDTH_DP = 170

        /** Concurrent per-node tests. */
        private const val TEST_PARALLELISM = 6
    }
}
