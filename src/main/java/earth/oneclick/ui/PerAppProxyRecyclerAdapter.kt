/*
 * Rows of the per-app proxy screen: icon, name, package and a check box that shows whether the app
 * is chosen. A tap on the row or the box is handed to onToggle with that row's app.
 */
package earth.oneclick.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import earth.oneclick.databinding.ItemRecyclerBypassListBinding
import earth.oneclick.dto.AppInfo

class PerAppProxyRecyclerAdapter(private val onToggle: (AppInfo) -> Unit) :
    RecyclerView.Adapter<PerAppProxyRecyclerAdapter.ViewHolder>() {

    private var apps: List<AppInfo> = emptyList()

    fun setData(list: List<AppInfo>) {
        apps = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = apps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemRecyclerBypassListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.binding.icon.setImageDrawable(app.appIcon)
        holder.binding.name.text = app.appName
        holder.binding.packageName.text = app.packageName
        holder.binding.checkBox.isChecked = app.isSelected == 1
        holder.binding.root.setOnClickListener { onToggle(app) }
        holder.binding.checkBox.setOnClickListener { onToggle(app) }
    }

    class ViewHolder(val binding: ItemRecyclerBypassListBinding) : RecyclerView.ViewHolder(binding.root)
}
