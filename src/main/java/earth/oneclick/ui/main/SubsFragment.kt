/*
 * Renders the subscription tab as a list of cards that is rebuilt from AngConfigManager on every
 * refresh. There is one card per subscription item, plus one card for servers whose group id is
 * empty, if any exist. Each card shows a selection highlight, a per-mille traffic bar, a usage and
 * expiry line coloured by the time left, the node count and last update time, and a link to
 * skipped nodes. The overflow menu routes update, edit, website and delete actions through
 * AngConfigManager and HomeActivity. A delete ends by redrawing the list, and an update hands its
 * result to HomeActivity.
 */
package earth.oneclick.ui.main

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import earth.oneclick.R
import earth.oneclick.databinding.FragmentSubsBinding
import earth.oneclick.databinding.ItemSubCardBinding
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.extension.toDateTime
import earth.oneclick.extension.toTrafficString
import earth.oneclick.extension.toast
import earth.oneclick.ui.HomeActivity
import earth.oneclick.ui.SkippedNodes
import earth.oneclick.util.AngConfigManager
import earth.oneclick.webview.JSBridgeWebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 订阅 Tab：管理工具条 + 订阅列表。
 * 每条订阅一张卡（[ItemSubCardBinding]）：名称 + 流量进度条 + 到期/节点数/更新时间 + 跳过节点入口。
 */
class SubsFragment : TabFragment() {
    /**
     * Holds the binding only between onCreateView and onDestroyView; reading binding outside that
     * window throws on the !! check.
     */
    private var _binding: FragmentSubsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSubsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.fabAdd.setOnClickListener { homeActivity.showAddSheet() }
        binding.btnRefresh.setOnClickListener { update(null) }
        binding.importByScan.setOnClickListener { homeActivity.scanToImport() }
        binding.importByPaste.setOnClickListener { homeActivity.importFromClipboard() }
        binding.importMore.setOnClickListener { homeActivity.openHelpPage() }
        SponsorCard.addTo(binding.sponsorSlot, homeActivity)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun refresh() {
        // Returns early when no view exists, because binding would throw.
        if (_binding == null) return
        val configs = AngConfigManager.configs
        val list = binding.list
        // Cards are discarded and re-inflated each time, so every listener captures the current
        // index and item rather than a recycled one.
        list.removeAllViews()

        // The index is the position in subItem and is later passed to editSubscription. It matches
        // only until the list changes, which is why changes end in a fresh refresh.
        configs.subItem.forEachIndexed { index, sub ->
            val card = ItemSubCardBinding.inflate(layoutInflater, list, false)
            bindSubscription(card, index, sub)
            list.addView(card.root)
        }

        // 订阅 id 为空的默认组（手动导入的节点）
        val manual = AngConfigManager.serversInGroup("")
        // The manual card is left out when no server has an empty group id.
        if (manual.isNotEmpty()) {
            val card = ItemSubCardBinding.inflate(layoutInflater, list, false)
            bindManualGroup(card, manual.size)
            list.addView(card.root)
        }

        // The empty state depends only on subItem. With manual servers but no subscriptions, the
        // guide and sponsor slot show alongside the manual card.
        val empty = configs.subItem.isEmpty()
        // 空态：引导 + 赞助位；非空态：刷新按钮
        binding.importGuide.isVisible = empty
        binding.sponsorSlot.isVisible = empty
        binding.btnRefresh.isVisible = !empty
    }

    /**
     * A group counts as in use only when a selection exists. A selectedGroup equal to groupId is
     * not enough on its own.
     */
    private fun inUse(groupId: String) =
        AngConfigManager.hasSelection() && AngConfigManager.configs.selectedGroup == groupId

    private fun bindSubscription(card: ItemSubCardBinding, index: Int, sub: SubItemBean) {
        // 使用中：底色高亮 + 徽标
        val inUse = inUse(sub.id)
        card.card.setBackgroundResource(if (inUse) R.drawable.bg_card_active else R.drawable.bg_card)
        card.badge.isVisible = inUse
        card.name.text = sub.remarks
        card.card.setOnClickListener { homeActivity.showNodes(sub.id) }
        card.more.setOnClickListener { showMenu(card.more, index, sub) }

        // 流量进度条：有 total 才有真实比例
        val used = sub.usage?.run { upload + download } ?: 0L
        // When usage is null, both used and total become 0, so the bar is hidden.
        val total = sub.usage?.total ?: 0L
        if (total > 0) {
            card.progress.isVisible = true
            // Multiplying before dividing keeps precision in Long. Used 3000 of total 10000 gives
            // 300, and used 12000 gives 1200, which is clamped to 1000.
            card.progress.progress = (used * 1000 / total).coerceIn(0, 1000).toInt()
        } else {
            card.progress.isVisible = false
        }

        val usage = usageText(sub)
        card.usage.text = usage
        // An empty usage text hides the row instead of leaving a blank line.
        card.usage.isVisible = usage.isNotEmpty()

        // 节点数 · 更新时间；更新过但没有流量信息时注明
        val parts = ArrayList<String>()
        parts.add(getString(R.string.sub_node_count, AngConfigManager.serversInGroup(sub.id).size))
        // An updatedAt of 0 means no update time is known, so neither the time nor the no-usage
        // note is added. The time is formatted in the default time zone.
        if (sub.updatedAt > 0) {
            parts.add(
                getString(R.string.sub_updated_at,
                    SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(Date(sub.updatedAt)))
            )
            // The note appears only for an updated subscription whose usageText came back empty.
            if (usage.isEmpty()) parts.add(getString(R.string.sub_no_usage_info))
        }
        card.info.text = parts.joinToString(" · ")

        // 更新时跳过的节点
        if (sub.skipped.isEmpty()) {
            card.warning.isVisible = false
        } else {
            card.warning.isVisible = true
            card.warningText.text = getString(R.string.sub_skipped_view, sub.skipped.size)
            card.warning.setOnClickListener { showSkipped(sub) }
        }
    }

    /** 已用 / 总量（到期时间） */
    private fun usageText(sub: SubItemBean): CharSequence {
        // A missing usage object yields an empty string, which callers treat as "hide usage".
        val u = sub.usage ?: return ""
        val out = SpannableStringBuilder()
        val used = u.upload + u.download
        // If total is above 0, the text shows used/total. If total is 0 and used is above 0, it
        // shows used only. If both are zero, nothing is added, so the text may hold only the
        // expiry or be empty.
        if (u.total > 0) {
            out.append(getString(R.string.sub_usage_with_total, used.toTrafficString(false), u.total.toTrafficString(false)))
        } else if (used > 0) {
            // 无总量：只显示已用
            out.append(getString(R.string.sub_usage, used.toTrafficString(false)))
        }
        if (u.expire > 0) {
            if (out.isNotEmpty()) out.append(" · ")
            // expire is stored in seconds and is converted to milliseconds here.
            val time = u.expire * 1000
            val expireDate = time.toDateTime()
            // 已过期标红，临近到期标黄
            val left = time - System.currentTimeMillis()
            // toDays truncates. 29.9 days left gives 29, which is inside the soon window, while
            // 30.5 days gives 30, which is not below 30. Since left <= 0 is checked first, an
            // expired item never reaches the days branch.
            val days = TimeUnit.MILLISECONDS.toDays(left)
            // start marks where the expiry segment begins, so only that segment is coloured and
            // the usage text before it is not.
            val start = out.length
            when {
                left <= 0 -> {
                    out.append(getString(R.string.sub_expired, expireDate))
                    highlight(out, start, R.color.latencyBad)
                }
                days < EXPIRE_SOON_DAYS -> {
                    out.append(getString(R.string.sub_expire_soon, expireDate, days.toInt()))
                    highlight(out, start, R.color.latencySlow)
                }
                else -> out.append(getString(R.string.sub_expire, expireDate))
            }
        }
        return out
    }

    private fun highlight(text: SpannableStringBuilder, start: Int, colorRes: Int) {
        val color = ContextCompat.getColor(requireContext(), colorRes)
        // Both spans run from start to the current end, so this must run right after the segment
        // is appended. EXCLUSIVE_EXCLUSIVE keeps later appends outside the spans.
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun bindManualGroup(card: ItemSubCardBinding, count: Int) {
        val inUse = inUse("")
        card.card.setBackgroundResource(if (inUse) R.drawable.bg_card_active else R.drawable.bg_card)
        card.badge.isVisible = inUse
        card.name.setText(R.string.server_group_manual)
        // 默认组没有菜单操作，占位保持布局
        card.more.visibility = View.INVISIBLE
        card.progress.isVisible = false
        card.usage.isVisible = false
        card.warning.isVisible = false
        // The manual group has no subscription item, so it has no index, usage, update time or
        // skipped list to show.
        card.info.text = getString(R.string.sub_node_count, count) + " · " + getString(R.string.sub_manual_desc)
        card.card.setOnClickListener { homeActivity.showNodes("") }
    }

    private fun showSkipped(sub: SubItemBean) {
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.sub_skipped_title, sub.skipped.size))
            .setMessage(SkippedNodes.format(sub.skipped))
            .setPositiveButton(android.R.string.ok, null)
        // The neutral button is added only when the subscription has a website.
        if (sub.webSite.isNotEmpty()) {
            dlg.setNeutralButton(R.string.sub_open_website) { _, _ ->
                JSBridgeWebView.sendToSystem(requireContext(), sub.webSite)
            }
        }
        dlg.show()
    }

    private fun showMenu(anchor: View, index: Int, sub: SubItemBean) {
        // The menu is built anew on each tap, and the order of the add calls is the order shown.
        val popup = PopupMenu(requireContext(), anchor)
        // 「更新订阅」只更新这一组
        popup.menu.add(R.string.title_sub_update).setOnMenuItemClickListener {
            update(sub.id); true
        }
        popup.menu.add(R.string.action_edit).setOnMenuItemClickListener {
            // Edits by the index captured when the card was bound.
            homeActivity.editSubscription(index); true
        }
        // 官网：订阅填了网址才显示
        if (sub.webSite.isNotEmpty()) popup.menu.add(R.string.sub_open_website).setOnMenuItemClickListener {
            JSBridgeWebView.sendToSystem(requireContext(), sub.webSite); true
        }
        popup.menu.add(R.string.action_delete).setOnMenuItemClickListener {
            confirmDelete(sub); true
        }
        popup.show()
    }

    private fun confirmDelete(sub: SubItemBean) {
        // The node count is read before deletion so the confirmation can state how many nodes go
        // with it.
        val msg = getString(R.string.sub_delete_confirm, sub.remarks, AngConfigManager.serversInGroup(sub.id).size)
        AlertDialog.Builder(requireContext()).setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val index = AngConfigManager.configs.subItem.indexOfFirst { it.id == sub.id }
                // Read before removeSubItem so it reflects the selection as it was at deletion
                // time.
                val wasSelected = AngConfigManager.configs.selectedGroup == sub.id
                // Only a return of 0 counts as success. In either branch, refresh then redraws the
                // list.
                if (index >= 0 && AngConfigManager.removeSubItem(index) == 0) {
                    // 当前用着的订阅被删：通知 Home
                    if (wasSelected) homeActivity.onCurrentSubscriptionRemoved()
                    toast(R.string.toast_success)
                } else toast(R.string.toast_failure)
                refresh()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /** [subId] 为 null 时更新全部 */
    private fun update(subId: String?) {
        // With no subscriptions, it toasts and returns before any loading mask is shown.
        if (AngConfigManager.subCount <= 0) {
            toast(R.string.subscription_empty)
            return
        }
        homeActivity.showLoadingMask(null, R.string.title_sub_update)
        // A null subId updates every subscription. Once the fragment is detached, activity is null
        // or not a HomeActivity and the callback does nothing.
        AngConfigManager.updateSubscriptions(subId, true) { result ->
            (activity as? HomeActivity)?.run {
                hideLoadingMask()
                afterSubUpdate(result)
                // The success mask shows only when no subscription failed; otherwise the failures
                // are formatted into the failure mask.
                if (result.failed.isEmpty()) showSuccMask(R.string.toast_success)
                else showFailMask(SkippedNodes.format(result.failed))
            }
        }
    }

    companion object {
        /** 到期黄警的窗口（天） */
        private const val EXPIRE_SOON_DAYS = 30L
    }
}
