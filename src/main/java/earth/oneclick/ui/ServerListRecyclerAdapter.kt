/*
 * Turns the stored server configuration into a flat RecyclerView list in which each non-empty
 * group contributes an "auto select" row followed by its servers, with a sticky header per group.
 * updateConfigList rebuilds the row list from AngConfigManager, and every bind reads the current
 * selection from there as well. Taps on a row change the selection, restart or switch the running
 * service as needed, and close the activity. A long press enters an edit mode that shows
 * checkboxes, collects guids in a set and allows bulk deletion. Header taps show skipped
 * subscription nodes or open the subscription website.
 */
package earth.oneclick.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import earth.oneclick.R
import earth.oneclick.core.CoreClient
import earth.oneclick.databinding.ItemQrcodeBinding
import earth.oneclick.databinding.ItemRecyclerServerListBinding
import earth.oneclick.databinding.ItemRecyclerServerListStickyTitleBinding
import earth.oneclick.dto.AngConfig
import earth.oneclick.extension.toDateTime
import earth.oneclick.extension.toTrafficString
import earth.oneclick.extension.toast
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.ScreenUtil
import earth.oneclick.util.ServerEditor
import earth.oneclick.util.Utils
import earth.oneclick.webview.JSBridgeWebView
import kotlin.concurrent.thread

/**
 * Serves both the normal rows and, through StickyRecyclerHeadersAdapter, one header per group,
 * both indexed by the same positions in rows.
 */
class ServerListRecyclerAdapter(val activity: ServerListActivity) :
    RecyclerView.Adapter<ServerListRecyclerAdapter.ServerListViewHolder>(),
    StickyRecyclerHeadersAdapter<ServerListRecyclerAdapter.GroupTitleViewHolder> {

    /** A row in the flat, group-ordered server list. */
    private sealed class Row {
        /**
         * Shared by both row kinds so getHeaderId and onBindHeaderViewHolder can resolve a row's
         * group without knowing its kind.
         */
        abstract val groupId: String

        /**
         * Stands for letting the group pick a server itself; selecting it passes the literal guid
         * "auto" to select.
         */
        data class Auto(override val groupId: String) : Row()
        data class Server(override val groupId: String, val server: AngConfig.ServerBean) : Row()
    }

    /**
     * Rebuilt only by updateConfigList; each group's rows sit next to each other, which the sticky
     * headers need.
     */
    private val rows = mutableListOf<Row>()
    /**
     * Set only through edit and exitEdit, which also redraw every row so listeners and checkboxes
     * match the mode.
     */
    var isEdit: Boolean = false
        private set
    /**
     * Guids ticked in edit mode; a long press seeds it with the pressed server, and only exitEdit
     * empties it.
     */
    private val editSelected = mutableSetOf<String>()

    /**
     * Fills rows at construction so the first layout already has data.
     */
    init {
        updateConfigList()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerListViewHolder {
        val binding = ItemRecyclerServerListBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ServerListViewHolder(binding)
    }

    /**
     * An Auto row counts as selected only when its group is the selected group and auto selection
     * is on; a Server row matches on guid alone.
     */
    private fun isSelected(row: Row): Boolean {
        val configs = AngConfigManager.configs
        return when (row) {
            is Row.Auto -> configs.selectedGroup == row.groupId && AngConfigManager.isAutoSelected
            is Row.Server -> configs.selected == row.server.guid
        }
    }

    override fun onBindViewHolder(holder: ServerListViewHolder, position: Int) {
        val binding = holder.binding
        val row = rows[position]
        // Views are recycled between rows, so the selected state and background are reset on every
        // bind before the row-specific setup.
        binding.wrapper.dispatchSetSelected(isSelected(row))
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)
        when (row) {
            is Row.Auto -> bindAuto(binding, row)
            is Row.Server -> bindServer(binding, row)
        }
    }

    private fun bindAuto(binding: ItemRecyclerServerListBinding, row: Row.Auto) {
        binding.tvName.setText(R.string.server_auto_select)
        binding.serverType.setTypes(emptyList())
        binding.tvTestResult.setText(R.string.server_auto_select_desc)
        binding.tvTestResult.setTextColor(ContextCompat.getColor(activity, R.color.textColorTertiary))
        binding.layoutShare.visibility = View.GONE
        binding.layoutEdit.visibility = View.GONE
        binding.layoutRemove.visibility = View.GONE
        binding.checkbox.visibility = View.GONE
        // A recycled view may still carry a server row's long-click and click listeners, so they
        // are cleared explicitly here.
        binding.wrapper.setOnLongClickListener(null)
        binding.wrapper.isLongClickable = false
        if (isEdit) {
            binding.wrapper.setOnClickListener(null)
            binding.wrapper.isClickable = false
        } else {
            binding.wrapper.setOnClickListener {
                select(row.groupId, "auto")
            }
        }
    }

    private fun bindServer(binding: ItemRecyclerServerListBinding, row: Row.Server) {
        val server = row.server
        val guid = server.guid
        binding.tvName.text = server.remarks
        binding.serverType.setTypes(listOf(AngConfigManager.typeOf(server) to AngConfigManager.typeLabel(server)))

        // Negative means timeout, zero means untested and shows nothing, and positive is a latency
        // in ms: for example 450 shows "450ms" in orange because it is above 300 and at most 800.
        val r = server.testResult
        if (r < 0) {
            binding.tvTestResult.setText(R.string.server_test_timeout)
            binding.tvTestResult.setTextColor(Color.parseColor("#999999"))
        } else if (r == 0) {
            binding.tvTestResult.text = ""
        } else {
            binding.tvTestResult.text = "${r}ms"
            val color = when {
                r <= 300 -> "#77BA45"
                r <= 800 -> "#FF9D00"
                else -> "#DD0000"
            }
            binding.tvTestResult.setTextColor(Color.parseColor(color))
        }

        if (isEdit) {
            binding.wrapper.setOnClickListener {
                // remove returns false when the guid was absent, so one call both unticks and,
                // failing that, ticks; e.g. tapping an unticked server adds it.
                if (!editSelected.remove(guid)) editSelected.add(guid)
                notifyDataSetChanged()
            }
            binding.wrapper.setOnLongClickListener(null)
            binding.wrapper.isLongClickable = false
            binding.layoutShare.visibility = View.GONE
            binding.layoutEdit.visibility = View.GONE
            binding.layoutRemove.visibility = View.GONE
            binding.checkbox.visibility = View.VISIBLE
            // Unticked shows the empty box; a ticked server uses the white check when it is also
            // the active selection, otherwise the black one.
            binding.checkbox.setImageResource(
                if (!editSelected.contains(guid)) R.drawable.ic_checkbox_unchecked
                else if (isSelected(row)) R.drawable.ic_checkbox_checked_white
                else R.drawable.ic_checkbox_checked_black
            )
            return
        }
        binding.checkbox.visibility = View.GONE
        // The share button appears only when the server yields non-empty share text.
        binding.layoutShare.visibility = if (AngConfigManager.shareText(guid).isNotEmpty()) View.VISIBLE else View.GONE
        binding.layoutEdit.visibility = View.VISIBLE
        binding.layoutRemove.visibility = View.VISIBLE
        binding.wrapper.setOnClickListener { select(row.groupId, guid) }
        // Returning true consumes the long press so the click listener does not also fire and
        // select the server.
        binding.wrapper.setOnLongClickListener {
            editSelected.add(guid)
            activity.edit()
            true
        }
        binding.layoutShare.setOnClickListener { showShareDialog(server) }
        binding.layoutEdit.setOnClickListener {
            // Server kinds without a dedicated editor screen fall back to a rename-only dialog.
            val editor = ServerEditor.editorFor(server)
            if (editor != null) activity.startActivity(Intent(activity, editor).putExtra("guid", guid))
            else showRenameDialog(server)
        }
        binding.layoutRemove.setOnClickListener {
            AlertDialog.Builder(activity)
                .setMessage(R.string.del_config_comfirm)
                .setPositiveButton(android.R.string.ok) { _, _ -> removeServers(listOf(guid)) }
                .show()
        }
    }

    /**
     * changed must be computed before AngConfigManager.select updates the selection. Within the
     * same group a different guid is switched in place on a background thread; a different group
     * always restarts the service. The activity finishes even when nothing changed.
     */
    private fun select(groupId: String, guid: String) {
        val configs = AngConfigManager.configs
        val sameGroup = configs.selectedGroup == groupId
        val changed = !(sameGroup && configs.selected == guid)
        AngConfigManager.select(groupId, guid)
        if (AngConfigManager.isRunning && changed) {
            val ctx = activity.applicationContext
            if (sameGroup) {
                // Switch the outbound in place; restart the service if that fails.
                thread {
                    // Any exception from selectOutbound counts as failure and falls back to a full
                    // service restart.
                    val ok = runCatching { CoreClient.selectOutbound(guid) }.isSuccess
                    if (!ok) Utils.restartVService(ctx)
                }
            } else {
                Utils.restartVService(ctx)
            }
        }
        activity.finish()
    }

    /**
     * removedActive is computed before the removal call so the lookups see the servers as they
     * were; it is true when any removed server belongs to the selected group.
     */
    private fun removeServers(guids: Collection<String>) {
        val currentGroup = AngConfigManager.configs.selectedGroup
        val removedActive = guids.any {
            val s = AngConfigManager.findServer(it)
            s != null && AngConfigManager.groupOf(s) == currentGroup
        }
        AngConfigManager.removeServers(guids)
        if (AngConfigManager.isRunning && removedActive) {
            // A running service is restarted if some selection remains after removal, otherwise
            // stopped.
            if (AngConfigManager.hasSelection()) Utils.restartVService(activity) else Utils.stopVService(activity)
        }
        updateConfigList()
        activity.toggleView()
    }

    /**
     * Shows an action sheet anchored to the bottom edge, full width, on a transparent background,
     * offering QR code, clipboard export or cancel.
     */
    private fun showShareDialog(server: AngConfig.ServerBean) {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.layout_share_server)
        val window = dialog.window
        window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(R.color.transparent)
        window?.setWindowAnimations(R.style.ActionSheetAnimationStyle)
        dialog.findViewById<View>(R.id.share_method_qr_code).setOnClickListener {
            val qr = AngConfigManager.share2QRCode(server.guid)
            // A null bitmap gives a failure toast; in both cases the sheet is dismissed
            // afterwards.
            if (qr == null) toast(R.string.toast_failure)
            else {
                val qrb = ItemQrcodeBinding.inflate(activity.layoutInflater)
                qrb.ivQcode.setImageBitmap(qr)
                AlertDialog.Builder(activity).setView(qrb.root).show()
            }
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.share_method_export_to_clipboard).setOnClickListener {
            if (AngConfigManager.share2Clipboard(server.guid)) toast(R.string.toast_success)
            else toast(R.string.toast_failure)
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.share_method_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The input starts with the current name and the cursor at its end; it is wrapped in a
     * FrameLayout so it can get 20dp side margins.
     */
    private fun showRenameDialog(server: AngConfig.ServerBean) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(server.remarks)
            setSelection(text.length)
        }
        val container = FrameLayout(activity)
        val margin = ScreenUtil.dip2px(20)
        container.addView(input, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { leftMargin = margin; rightMargin = margin })
        AlertDialog.Builder(activity)
            .setTitle(R.string.server_rename)
            .setMessage(R.string.server_rename_only_tips)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                // Blank or whitespace-only names are ignored and leave the server unchanged.
                if (name.isNotEmpty()) {
                    AngConfigManager.renameServer(server.guid, name)
                    updateConfigList()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The empty group id comes first, then subscription ids in configuration order; groups without
     * servers are skipped, so they get neither an Auto row nor a header.
     */
    fun updateConfigList() {
        rows.clear()
        val groupIds = buildList {
            add("")
            AngConfigManager.configs.subItem.forEach { add(it.id) }
        }
        for (groupId in groupIds) {
            val servers = AngConfigManager.serversInGroup(groupId)
            if (servers.isEmpty()) continue
            rows.add(Row.Auto(groupId))
            servers.forEach { rows.add(Row.Server(groupId, it)) }
        }
        notifyDataSetChanged()
    }

    fun refreshTestResults() = notifyDataSetChanged()

    /**
     * The library draws one header per run of equal ids. The hash is masked to a non-negative
     * value and shifted by one, so the empty group ("" hashes to 0) gets id 1 and a hash of -1
     * gets 0x80000000.
     */
    override fun getHeaderId(position: Int): Long =
        (rows[position].groupId.hashCode().toLong() and 0x7fffffffL) + 1L

    override fun onCreateHeaderViewHolder(parent: ViewGroup): GroupTitleViewHolder {
        val binding = ItemRecyclerServerListStickyTitleBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return GroupTitleViewHolder(binding)
    }

    /**
     * A group with no matching subscription is titled as the manual group and hides the usage line
     * and browser icon.
     */
    override fun onBindHeaderViewHolder(holder: GroupTitleViewHolder, position: Int) {
        val binding = holder.binding
        val groupId = rows[position].groupId
        val sub = AngConfigManager.findSub(groupId)
        if (sub == null) {
            binding.subTitle.setText(R.string.server_group_manual)
            binding.subInfo.visibility = View.GONE
            binding.subTitleOpenInBrowser.visibility = View.GONE
            return
        }
        binding.subTitle.text = sub.remarks
        val info = subInfoText(sub)
        binding.subInfo.text = info
        binding.subInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
        binding.subTitleOpenInBrowser.visibility =
            if (sub.webSite.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Joins usage, expiry and skipped-count parts with " · "; for example, usage with total 0 and
     * traffic 0 adds nothing, and an empty result hides the info line. expire is multiplied by
     * 1000 before formatting, treating it as seconds.
     */
    private fun subInfoText(sub: AngConfig.SubItemBean): String = buildList {
        sub.usage?.let { u ->
            val used = (u.upload + u.download).toTrafficString(false)
            if (u.total > 0) add(activity.getString(R.string.sub_usage_with_total, used, u.total.toTrafficString(false)))
            else if (u.upload + u.download > 0) add(activity.getString(R.string.sub_usage, used))
            if (u.expire > 0) add(activity.getString(R.string.sub_expire, (u.expire * 1000).toDateTime()))
        }
        if (sub.skipped.isNotEmpty()) add(activity.getString(R.string.sub_skipped_count, sub.skipped.size))
    }.joinToString(" · ")

    /**
     * Out-of-range positions and groups without a subscription do nothing. Skipped nodes take
     * priority and get a dialog, with a website button only if one is set; otherwise the website
     * opens directly.
     */
    fun onHeaderClick(position: Int) {
        val sub = AngConfigManager.findSub(rows.getOrNull(position)?.groupId ?: return) ?: return
        if (sub.skipped.isNotEmpty()) {
            val builder = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.sub_skipped_title, sub.skipped.size))
                .setMessage(SkippedNodes.format(sub.skipped))
                .setPositiveButton(android.R.string.ok, null)
            if (sub.webSite.isNotEmpty()) {
                builder.setNeutralButton(R.string.sub_open_website) { _, _ ->
                    JSBridgeWebView.sendToSystem(activity, sub.webSite)
                }
            }
            builder.show()
        } else if (sub.webSite.isNotEmpty()) {
            JSBridgeWebView.sendToSystem(activity, sub.webSite)
        }
    }

    /**
     * Each toggle redraws all rows so every holder rebinds with the matching listeners; exitEdit
     * also discards the ticked guids.
     */
    fun edit() { isEdit = true; notifyDataSetChanged() }
    fun exitEdit() { isEdit = false; editSelected.clear(); notifyDataSetChanged() }

    /**
     * Does nothing when no guid is ticked; callback runs only after a confirmed removal, never on
     * cancel.
     */
    fun deleteSelected(callback: () -> Unit) {
        if (editSelected.isEmpty()) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.del_config_comfirm)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                removeServers(editSelected.toList())
                callback()
            }
            .show()
    }

    /**
     * Holds the sticky header binding so onBindHeaderViewHolder can reach its views directly.
     */
    class GroupTitleViewHolder(val binding: ItemRecyclerServerListStickyTitleBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * Both row kinds share this holder and layout; bindAuto and bindServer show or hide parts of
     * it.
     */
    class ServerListViewHolder(val binding: ItemRecyclerServerListBinding) :
        RecyclerView.ViewHolder(binding.root)
}
