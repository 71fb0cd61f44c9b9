/*
 * Shows each routing string as one row and reports taps to the edit listener with the row's index.
 * setData keeps the caller's ArrayList itself rather than a copy. Changes the activity makes to
 * that list in place therefore show up after setData notifies the view.
 */
package earth.oneclick.ui

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import earth.oneclick.databinding.ItemRecyclerSubSettingBinding

class CustomRoutingSettingRecyclerAdapter(val activity: Activity) :
    RecyclerView.Adapter<CustomRoutingSettingRecyclerAdapter.MainViewHolder>() {

    private var editListener: ((Int) -> Unit)? = null
    private var routings = ArrayList<String>()

    fun setEditListener(listener: (Int) -> Unit) {
        editListener = listener
    }

    fun setData(dataList: ArrayList<String>) {
        // Same reference as the caller's list, so both share it.
        routings = dataList
        // Rebinds every row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = routings.size

    override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
        holder.binding.tvName.text = routings[position]
        // Reset on every bind because holders are recycled between rows.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT)

        holder.binding.wrapper.setOnClickListener {
            // The position is read when the row is clicked, not captured at bind time, so it
            // matches the row's current place in the list.
            editListener?.invoke(holder.bindingAdapterPosition)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainViewHolder {
        val binding = ItemRecyclerSubSettingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MainViewHolder(binding)
    }

    class MainViewHolder(val binding: ItemRecyclerSubSettingBinding) :
        RecyclerView.ViewHolder(binding.getRoot())
}
