/*
 * The subscription list of the classic screens: one row per subscription, or the empty state with
 * a button when there is none. A row opens SubEditActivity for that subscription; the add menu
 * item and the empty-state button open it for a new one. The list is reloaded on every resume, so
 * what the editor saved or deleted shows on return.
 */
package earth.oneclick.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.R
import earth.oneclick.databinding.ActivitySubSettingBinding
import earth.oneclick.databinding.ItemRecyclerSubSettingBinding
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.util.AngConfigManager

class SubSettingActivity : BaseActivity() {
    private lateinit var binding: ActivitySubSettingBinding
    private val adapter = SubAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.subscriptions)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.emptyButton.setOnClickListener { openEditor(-1) }
    }

    override fun onResume() {
        super.onResume()
        adapter.items = AngConfigManager.configs.subItem.toList()
        val empty = adapter.items.isEmpty()
        binding.emptyWrapper.isVisible = empty
        binding.recyclerView.isVisible = !empty
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_sub_setting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_config) {
            openEditor(-1)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** position is the index in the subscription list, or -1 for a new subscription. */
    private fun openEditor(position: Int) {
        startActivity(Intent(this, SubEditActivity::class.java).putExtra("position", position))
    }

    private inner class SubAdapter : RecyclerView.Adapter<SubViewHolder>() {
        var items: List<SubItemBean> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SubViewHolder(
            ItemRecyclerSubSettingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        override fun onBindViewHolder(holder: SubViewHolder, position: Int) {
            val sub = items[position]
            holder.binding.tvName.text = sub.remarks.ifEmpty { sub.url }
            holder.binding.wrapper.setOnClickListener { openEditor(holder.bindingAdapterPosition) }
        }
    }

    private class SubViewHolder(val binding: ItemRecyclerSubSettingBinding) :
        RecyclerView.ViewHolder(binding.getRoot())
}
