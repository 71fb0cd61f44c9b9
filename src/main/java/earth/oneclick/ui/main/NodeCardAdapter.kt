/*
 * A RecyclerView adapter that shows an optional Auto row followed by one card per server, each
 * with a name, a type label, a latency badge and a mark icon. The host pushes state in through
 * submit, updateAutoInfo, setTesting and setSelecting; each stores it and asks for a redraw.
 * Binding then reads that state together with the global selection held by AngConfigManager. Taps
 * go back through Callbacks: onPick in normal mode, onCheckedChanged after a toggle in
 * multi-select mode, and onLongPress for server cards outside multi-select.
 */
package earth.oneclick.ui.main

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.R
import earth.oneclick.databinding.ItemNodeCardBinding
import earth.oneclick.dto.AngConfig.ServerBean
import earth.oneclick.util.AngConfigManager

/**
 * Renders the node list as stacked cards. The Auto row (when present) is always position 0,
 * followed by the servers in stored order. A tap selects the node (or toggles its selection
 * in multi-select mode).
 */
class NodeCardAdapter(private val callbacks: Callbacks) :
    RecyclerView.Adapter<NodeCardAdapter.Holder>() {

    /** Detail text and latency of the Auto row. */
    data class AutoInfo(val detail: String, val delay: Int)

    /**
     * onPick receives either the literal "auto" from the Auto row or a server guid.
     */
    interface Callbacks {
        fun onPick(id: String)
        fun onLongPress(server: ServerBean)
        fun onCheckedChanged()
    }

    /**
     * Sealed so that the when in onBindViewHolder covers every row kind without an else branch.
     */
    private sealed class Row {
        object Auto : Row()
        data class Server(val server: ServerBean) : Row()
    }

    class Holder(val binding: ItemNodeCardBinding) : RecyclerView.ViewHolder(binding.root)

    private val rows = ArrayList<Row>()
    /**
     * Only used by bindAuto: the Auto row counts as active only when the globally selected group
     * equals this id.
     */
    private var groupId = ""
    private var autoInfo = AutoInfo("", 0)
    /**
     * Guids whose latency test is running; isTesting is true while any remain.
     */
    private val testingIds = HashSet<String>()

    var selecting = false
        private set
    /**
     * Guids ticked in multi-select mode. It is public so the host can read it after
     * onCheckedChanged. setSelecting empties it and submit prunes it.
     */
    val checked = HashSet<String>()

    val isTesting: Boolean
        get() = testingIds.isNotEmpty()

    /**
     * Rebuilds all rows. retainAll drops ticks for servers that are gone. For example, checked
     * {a,b} with new servers [b,c] leaves {b}.
     */
    fun submit(groupId: String, servers: List<ServerBean>, showAuto: Boolean, autoInfo: AutoInfo) {
        this.groupId = groupId
        this.autoInfo = autoInfo
        rows.clear()
        if (showAuto) rows.add(Row.Auto)
        servers.forEach { rows.add(Row.Server(it)) }
        checked.retainAll(servers.map { it.guid }.toSet())
        notifyDataSetChanged()
    }

    fun updateAutoInfo(autoInfo: AutoInfo) {
        // Data-class equality skips the redraw when both detail and delay are unchanged. Only
        // position 0 is refreshed, and only if an Auto row exists.
        if (this.autoInfo == autoInfo) return
        this.autoInfo = autoInfo
        if (rows.firstOrNull() is Row.Auto) notifyItemChanged(0)
    }

    fun redraw() = notifyDataSetChanged()

    fun setTesting(ids: Set<String>) {
        // The set comparison avoids a full redraw on repeated identical updates. The ids are
        // copied into this adapter's own set rather than kept by reference.
        if (testingIds == ids) return
        testingIds.clear()
        testingIds.addAll(ids)
        notifyDataSetChanged()
    }

    /**
     * Entering and leaving both clear the ticks. preChecked is honored only when entering.
     */
    fun setSelecting(selecting: Boolean, preChecked: String? = null) {
        this.selecting = selecting
        checked.clear()
        if (selecting && preChecked != null) checked.add(preChecked)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemNodeCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val row = rows[position]) {
            is Row.Auto -> bindAuto(holder.binding)
            is Row.Server -> bindServer(holder.binding, row.server)
        }
    }

    /**
     * Listeners, clickability and alpha are set on every bind because holders are recycled between
     * Auto and server rows. During multi-select the Auto row is dimmed and inert, since only
     * servers can be checked.
     */
    private fun bindAuto(binding: ItemNodeCardBinding) {
        val active = AngConfigManager.configs.selectedGroup == groupId &&
            AngConfigManager.isAutoSelected
        binding.card.isSelected = active
        binding.name.setText(R.string.server_auto_select)
        binding.protocol.setText(autoInfo.detail)
        showLatency(binding.latency, binding.latencyLoading, autoInfo.delay, active, testing = false)
        binding.mark.visibility = if (active && !selecting) View.VISIBLE else View.GONE
        binding.mark.setImageResource(R.drawable.ic_line_check)
        binding.mark.setColorFilter(ContextCompat.getColor(binding.root.context, R.color.white))
        binding.card.setOnLongClickListener(null)
        binding.card.isLongClickable = false
        if (selecting) {
            binding.card.alpha = 0.4f
            binding.card.setOnClickListener(null)
            binding.card.isClickable = false
        } else {
            binding.card.alpha = 1f
            binding.card.setOnClickListener { callbacks.onPick("auto") }
        }
    }

    private fun bindServer(binding: ItemNodeCardBinding, server: ServerBean) {
        val guid = server.guid
        // The active card is passed as onDark to showLatency, and the mark colors below also
        // switch to on-dark variants for it.
        val active = AngConfigManager.configs.selected == guid
        binding.card.isSelected = active
        // Reset because a recycled holder may still carry the dimmed alpha of the Auto row.
        binding.card.alpha = 1f
        binding.name.setText(server.remarks)
        binding.protocol.setText(AngConfigManager.typeLabel(server))
        showLatency(binding.latency, binding.latencyLoading, server.testResult, active,
            testingIds.contains(guid))

        if (selecting) {
            val checkedMark = checked.contains(guid)
            binding.mark.visibility = View.VISIBLE
            binding.mark.setImageResource(
                if (checkedMark) R.drawable.ic_line_check_circle else R.drawable.ic_line_circle
            )
            binding.mark.setColorFilter(
                ContextCompat.getColor(
                    binding.root.context,
                    when {
                        checkedMark && active -> R.color.white
                        checkedMark -> R.color.colorPrimary
                        active -> R.color.textColorOnDarkSecondary
                        else -> R.color.colorControlOff
                    }
                ),
            )
            binding.card.setOnClickListener {
                // remove returns false when the guid is absent, so the click toggles membership in
                // one step.
                if (!checked.remove(guid)) checked.add(guid)
                val pos = rows.indexOfFirst { it is Row.Server && it.server.guid == guid }
                notifyItemChanged(pos)
                callbacks.onCheckedChanged()
            }
            binding.card.setOnLongClickListener(null)
            binding.card.isLongClickable = false
        } else {
            binding.mark.visibility = if (active) View.VISIBLE else View.GONE
            binding.mark.setImageResource(R.drawable.ic_line_check)
            binding.mark.setColorFilter(ContextCompat.getColor(binding.root.context, R.color.white))
            binding.card.setOnClickListener { callbacks.onPick(guid) }
            binding.card.setOnLongClickListener {
                callbacks.onLongPress(server)
                true
            }
        }
    }

    private fun showLatency(
        view: TextView,
        loading: ProgressBar,
        delay: Int,
        onDark: Boolean,
        testing: Boolean,
    ) {
        val context = view.context
        // A delay of 0 means no result yet. While testing, the text is INVISIBLE rather than GONE
        // so it keeps its space under the spinner.
        if (delay == 0) {
            view.text = ""
            view.visibility = if (testing) View.INVISIBLE else View.VISIBLE
            loading.visibility = if (testing) View.VISIBLE else View.GONE
            if (testing) loading.indeterminateTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, if (onDark) R.color.white else R.color.textColorSecondary)
            )
            return
        }
        loading.visibility = View.GONE
        view.visibility = View.VISIBLE
        // Negative delays or delays above 800 are bad, 301 to 800 is slow, and 1 to 300 is good.
        // For example, 250 gives good "250 ms", 450 gives slow, and 1200 gives bad "1200 ms".
        val colorRes = when {
            delay !in 0..800 -> if (onDark) R.color.latencyBadOnDark else R.color.latencyBad
            delay > 300 -> if (onDark) R.color.latencySlowOnDark else R.color.latencySlow
            else -> if (onDark) R.color.latencyGoodOnDark else R.color.latencyGood
        }
        // Any negative delay shows the timeout string instead of a number, in the bad color.
        view.text = if (delay < 0) context.getString(R.string.server_test_timeout) else "$delay ms"
        view.setTextColor(ContextCompat.getColor(context, colorRes))
    }
}
