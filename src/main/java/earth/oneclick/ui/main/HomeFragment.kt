/*
 * Renders the home tab: connection status with an elapsed-time counter, the chosen node and its
 * delay, routing mode rows, live traffic, the exit location tile, a subscription card and the
 * connect button. Data is read from host and from AngConfigManager and PreferenceUtils, never
 * stored here. refresh repaints every section, while onTraffic and onDelays repaint only their
 * part. Every entry point checks _binding because the host can call after the view is gone.
 * showSubscription sets hasSub, and a pre-draw listener later picks the wide or compact
 * subscription card once the root has a height.
 */
package earth.oneclick.ui.main

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import earth.oneclick.R
import earth.oneclick.databinding.FragmentHomeBinding
import earth.oneclick.databinding.ViewHomeSubCardBinding
import earth.oneclick.dto.AngConfig
import earth.oneclick.extension.defaultDPreference
import earth.oneclick.extension.toDateTime
import earth.oneclick.extension.toSpeedString
import earth.oneclick.extension.toTrafficString
import earth.oneclick.ui.HomeActivity
import earth.oneclick.util.AngConfigManager
import earth.oneclick.util.PreferenceUtils
import earth.oneclick.util.Utils
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

class HomeFragment : TabFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so callers outside the view
     * lifecycle must check _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Written by showSubscription and read by arrangeSubCard, so card placement is skipped when no
     * subscription is shown.
     */
    private var hasSub = false
    /**
     * Alternates so a rearranging pre-draw pass is always followed by one pass that draws without
     * re-checking, which stops the cards flipping back and forth every frame.
     */
    private var justRearranged = false
    /**
     * At most one ticking job exists; startTimer returns early while this one is active.
     */
    private var timerJob: Job? = null

    // Skips the draw that follows a rearrangement so the new layout is drawn instead.
    private val arrangeBeforeDraw = ViewTreeObserver.OnPreDrawListener {
        // Trace: false → arrangeSubCard runs; if it changed visibility this becomes true and the
        // draw is cancelled. On the next pass !true short-circuits, so it resets to false without
        // re-arranging.
        justRearranged = !justRearranged && arrangeSubCard()
        !justRearranged
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Caps the sparkline at the samples that host.speedHistory keeps.
        binding.sparkline.setCapacity(HomeActivity.SPEED_SAMPLES)

        binding.btnAdd.setOnClickListener { host.showAddSheet() }
        binding.fabConnect.setOnClickListener { host.toggleConnection() }
        subCards().forEach { card ->
            card.root.setOnClickListener { host.showTab(HomeActivity.Tab.SUBS) }
        }
        // Removed in onDestroyView, because the listener would otherwise keep running against a
        // view tree that no longer has a binding.
        binding.root.viewTreeObserver.addOnPreDrawListener(arrangeBeforeDraw)

        modeRows().forEach { (mode, row) ->
            row.setOnClickListener { host.setRoutingMode(mode) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The job runs in viewLifecycleOwner's scope, but cancelling here also clears the
        // reference so a later startTimer can launch again.
        timerJob?.cancel()
        timerJob = null
        // A dead ViewTreeObserver throws on removal, so removal only happens while it is alive.
        _binding?.root?.viewTreeObserver?.takeIf { it.isAlive }
            ?.removeOnPreDrawListener(arrangeBeforeDraw)
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // The timer is restarted only when showStatus runs again while host.isRunning.
        stopTimer()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) stopTimer()
    }

    // Routing mode values paired with their rows.
    private fun modeRows(): List<Pair<String, ViewGroup>> = listOf(
        "3" to binding.modeAuto,
        "0" to binding.modeGlobal,
        "9" to binding.modeDirect
    )

    override fun refresh() {
        // The host may refresh a tab whose view has been destroyed.
        if (_binding == null) return
        showStatus()
        showNode()
        showMode()
        showTraffic()
        showExit()
        showSubscription()
        showConnectButton()
    }

    override fun onTraffic() {
        if (_binding == null) return
        showTraffic()
    }

    override fun onDelays() {
        if (_binding == null) return
        showNode()  // delay numbers live in the node row
    }

    private fun showStatus() {
        val color: Int
        when {
            host.isRunning -> {
                color = R.color.colorConnectedDot
                binding.statusText.setText(R.string.notification_connected)
                // Called on every refresh while running; the active-job check makes repeated calls
                // harmless.
                startTimer()
            }
            host.isConnecting -> {
                color = R.color.colorIdleDot
                binding.statusText.setText(R.string.notification_starting)
                stopTimer()
                binding.statusExtra.text = ""
            }
            else -> {
                color = R.color.colorIdleDot
                binding.statusText.setText(R.string.home_disconnected)
                stopTimer()
                // The running branch leaves statusExtra to the timer, while these branches clear
                // it or show a hint.
                binding.statusExtra.text =
                    if (AngConfigManager.hasSelection()) getString(R.string.home_connect_hint) else ""
            }
        }
        binding.statusDot.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), color))
    }

    // Shows the time elapsed since the connection started, updated every second.
    private fun startTimer() {
        if (timerJob?.isActive == true) return
        // Only runs while this tab is showing.
        if (!isShowing()) return
        // Uses the view lifecycle scope so the loop ends with the view even if stopTimer is never
        // called.
        timerJob = viewLifecycleOwner.lifecycleScope.launch {
            var start = 0L
            while (isActive) {
                // Keeps re-reading the preference each second until it holds a positive timestamp;
                // until then the extra text stays empty.
                if (start <= 0) {
                    start = requireContext().defaultDPreference
                        .getPrefLong("pref_start_time_stamp", 0)
                }
                binding.statusExtra.text =
                    if (start > 0) Utils.parseTime(System.currentTimeMillis() - start) else ""
                delay(1000)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun showNode() {
        val servers = AngConfigManager.configs.servers
        // Three states: no servers leads to the add sheet, servers without a selection open the
        // node list, and a selection opens the list for the selected group.
        if (servers.isEmpty()) {
            binding.nodeLabel.visibility = View.GONE
            binding.nodeName.setText(R.string.add_servers)
            binding.nodeDetail.visibility = View.GONE
            binding.nodeRow.setOnClickListener { host.showAddSheet() }
            return
        }
        if (!AngConfigManager.hasSelection()) {
            binding.nodeLabel.visibility = View.GONE
            binding.nodeName.setText(R.string.select_server)
            binding.nodeDetail.visibility = View.GONE
            binding.nodeRow.setOnClickListener { host.showNodes() }
            return
        }
        binding.nodeLabel.visibility = View.VISIBLE
        // The group is read when the row is tapped, not when this listener is attached.
        binding.nodeRow.setOnClickListener { host.showNodes(AngConfigManager.configs.selectedGroup) }

        val auto = AngConfigManager.isAutoSelected
        // In auto mode the host may not have picked a server yet, so the row then shows only the
        // auto label and its description.
        val server = if (auto) host.autoSelectedServer() else AngConfigManager.selectedServer()
        binding.nodeName.text = when {
            auto && server != null -> "${getString(R.string.server_auto_select)} · ${server.remarks}"
            auto -> getString(R.string.server_auto_select)
            else -> AngConfigManager.currConfigName()
        }
        binding.nodeDetail.text = if (server != null) {
            val parts = mutableListOf(AngConfigManager.typeLabel(server))
            // Prefer the tunnel's own reading over the last test result.
            val ms = host.tunnelDelays[server.guid]?.milliseconds
                ?: server.testResult
            // Zero or negative readings are dropped, so the detail reads "<type label> · 120 ms"
            // or just the type label.
            if (ms > 0) parts.add("$ms ms")
            parts.joinToString(" · ")
        } else {
            getString(R.string.server_auto_select_desc)
        }
        binding.nodeDetail.visibility = View.VISIBLE
    }

    private fun showMode() {
        // The strings in modeRows are compared to this stored value, and the same strings are
        // passed to host.setRoutingMode on tap.
        val current = PreferenceUtils.routingMode
        modeRows().forEach { (mode, row) ->
            val active = mode == current
            row.isSelected = active
            // Bold the label of the selected row.
            (row.getChildAt(1) as TextView).setTypeface(
                if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            )
            // Mode rows cannot be changed while a connection is starting.
            row.isEnabled = !host.isConnecting
        }
    }

    private fun showTraffic() {
        // Runs on every traffic tick through onTraffic, so it only reformats values the host
        // already holds.
        binding.speedText.text =
            "↑ ${host.uplinkSpeed.toSpeedString(false)}　↓ ${host.downlinkSpeed.toSpeedString(false)}"
        binding.sparkline.setSamples(host.speedHistory)
        val volumeColor = ContextCompat.getColor(
            requireContext(),
            if (host.isRunning) R.color.textColorPrimary else R.color.textColorSecondary
        )
        binding.trafficUp.text = "↑ ${host.uplinkTotal.toTrafficString(false)}"
        binding.trafficUp.setTextColor(volumeColor)
        binding.trafficDown.text = "↓ ${host.downlinkTotal.toTrafficString(false)}"
        binding.trafficDown.setTextColor(volumeColor)
    }

    private fun showExit() {
        // Each pass starts from a blank tile: no spinner, no code badge and no tap action. Each
        // state then turns on only what it needs.
        binding.exitLoading.visibility = View.GONE
        binding.exitCode.visibility = View.GONE
        binding.exitCard.setOnClickListener(null)
        // Android's setOnClickListener marks a view clickable even when passed null, so
        // clickability is cleared explicitly.
        binding.exitCard.isClickable = false
        when (val state = host.exit.state) {
            is ExitLocator.State.Idle -> {
                binding.exitPlace.text = "—"
                binding.exitDetail.setText(R.string.home_exit_idle)
            }
            is ExitLocator.State.Loading -> {
                binding.exitLoading.visibility = View.VISIBLE
                binding.exitPlace.text = ""
                binding.exitDetail.text = ""
            }
            is ExitLocator.State.Found -> {
                val info = state.info
                // The badge is shown only when a country code exists, and it is upper-cased for
                // display.
                if (info.countryCode.isNotEmpty()) {
                    binding.exitCode.text = info.countryCode.uppercase()
                    binding.exitCode.visibility = View.VISIBLE
                }
                val country = localizedCountry(info)
                binding.exitPlace.text =
                    if (info.city.isNotEmpty()) "$country · ${info.city}" else country
                binding.exitDetail.text = info.ip
            }
            is ExitLocator.State.Failed -> {
                binding.exitPlace.text = "—"
                binding.exitDetail.setText(R.string.location_timeout)
                // Tapping the tile retries.
                binding.exitCard.setOnClickListener { host.exit.query() }
            }
        }
    }

    private fun localizedCountry(info: ExitLocator.Info): String {
        // Only two-letter codes are looked up. Anything else uses the name supplied in info.
        if (info.countryCode.length != 2) return info.country
        val locale = resources.configuration.locales[0]
        val name = runCatching {
            // Locale.Builder.setRegion throws on a malformed region; runCatching turns that into
            // "", which falls back below.
            Locale.Builder().setRegion(info.countryCode).build().getDisplayCountry(locale)
        }.getOrDefault("")
        // getDisplayCountry returns the code itself when it knows no name, so a result equal to
        // the code (case-insensitive) also falls back. Example: "de" on an English device gives
        // "Germany".
        return name.takeIf { it.isNotEmpty() && !it.equals(info.countryCode, true) }
            ?: info.country
    }

    /** The wide and compact variants of the subscription card. */
    private fun subCards() = listOf(binding.subCardWide, binding.subCardCompact)

    private fun showSubscription() {
        val sub = if (AngConfigManager.hasSelection())
            // The subscription is looked up by the selected group, so without a selection both
            // cards are hidden.
            AngConfigManager.findSub(AngConfigManager.configs.selectedGroup)
        else null
        hasSub = sub != null
        if (sub == null) {
            subCards().forEach { it.root.visibility = View.GONE }
            return
        }
        // Both variants are filled every time, so arrangeSubCard can swap them without refilling.
        subCards().forEach { fillSubCard(it, sub) }
        // Show the compact card until arrangeSubCard picks one.
        if (subCards().none { it.root.visibility == View.VISIBLE }) {
            binding.subCardCompact.root.visibility = View.VISIBLE
        }
    }

    private fun fillSubCard(card: ViewHomeSubCardBinding, sub: AngConfig.SubItemBean) {
        card.subName.text = sub.remarks
        val usage = sub.usage
        // A missing usage counts as zero, so used is 0 and the card falls back to usage text or
        // node count.
        val used = (usage?.upload ?: 0L) + (usage?.download ?: 0L)
        val expire = usage?.expire ?: 0L
        card.subExpire.text = if (expire > 0)
            // expire is in seconds and converted to milliseconds for toDateTime; 0 or below shows
            // no date.
            getString(R.string.sub_expire, (expire * 1000).toDateTime())
        else ""
        // The progress bar is drawn only when there is a known total.
        if (usage != null && usage.total > 0) {
            card.subProgress.visibility = View.VISIBLE
            card.subProgress.progress =
                (used * 1000 / usage.total).coerceIn(0, 1000).toInt()
            card.subUsage.text = getString(
                R.string.sub_usage_with_total,
                used.toTrafficString(false),
                usage.total.toTrafficString(false)
            )
        } else {
            card.subProgress.visibility = View.GONE
            card.subUsage.text = if (used > 0)
                getString(R.string.sub_usage, used.toTrafficString(false))
            else
                getString(R.string.sub_node_count, AngConfigManager.serversInGroup(sub.id).size)
        }
    }

    /** Shows the wide subscription card when it fits above the bottom row, the
     *  compact one otherwise.
     *
     *  @return `true` when visibility changed. */
    private fun arrangeSubCard(): Boolean {
        val binding = _binding ?: return false
        val root = binding.root
        // Nothing to place, or the root is not measured yet.
        if (!hasSub || root.height == 0) return false
        val wide = binding.subCardWide.root
        val compact = binding.subCardCompact.root
        // The wide card's top margin is used as the space between the mode row and the card.
        val gap = (wide.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        val action = binding.fabConnect.height +
            binding.bottomRow.paddingTop + binding.bottomRow.paddingBottom
        // Example: modeRow bottom 600 + gap 16 + card 200 + action 150 = 966, which fits an inner
        // height of 1000, so the wide card is shown.
        val fullyVisible = binding.modeRow.bottom + gap + subCardHeight(binding) + action <=
            root.height - root.paddingTop - root.paddingBottom
        // Already arranged (wide shown exactly when it fits and compact exactly when it does not),
        // so nothing changes and the draw proceeds.
        if ((wide.visibility == View.VISIBLE) == fullyVisible &&
            (compact.visibility == View.VISIBLE) != fullyVisible) return false
        wide.visibility = if (fullyVisible) View.VISIBLE else View.GONE
        compact.visibility = if (fullyVisible) View.GONE else View.VISIBLE
        return true
    }

    /** Height of the wide card: as laid out when it is shown, else measured at the
     *  root's width. */
    private fun subCardHeight(binding: FragmentHomeBinding): Int {
        val wide = binding.subCardWide.root
        // The fit is the wide card's, so the compact card's height is never used.
        if (wide.visibility == View.VISIBLE && wide.height > 0) return wide.height
        val margins = wide.layoutParams as ViewGroup.MarginLayoutParams
        // Clamped at 0 so a narrow or unmeasured root never gives a negative exact width.
        val width = (binding.root.width - margins.marginStart - margins.marginEnd).coerceAtLeast(0)
        // Exact width and unspecified height yield the card's natural height without waiting for a
        // layout pass.
        wide.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return wide.measuredHeight
    }

    private fun showConnectButton() {
        binding.fabConnect.isSelected = host.isRunning
        // The spinner takes the icon's place while connecting.
        binding.fabProgress.visibility = if (host.isConnecting) View.VISIBLE else View.GONE
        binding.fabIcon.visibility = if (host.isConnecting) View.INVISIBLE else View.VISIBLE
        // Enabled when there is a connection to stop or a selection to start.
        val enabled = !host.isConnecting && (host.isRunning || AngConfigManager.hasSelection())
        binding.fabConnect.isEnabled = enabled
        binding.fabConnect.alpha = if (enabled || host.isConnecting) 1f else 0.4f
        binding.fabConnect.contentDescription =
            getString(if (host.isRunning) R.string.action_disconnect else R.string.action_connect)
    }
}
