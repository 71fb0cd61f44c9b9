/*
 * Feeds a horizontal card gallery with four fixed drawable images. CardAdapterHelper handles each
 * card view when it is created, and again when it is bound with its position and the total item
 * count.
 */
package earth.oneclick.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.R
import earth.oneclick.widget.cardgallery.CardAdapterHelper
import java.util.ArrayList

/**
 * Description: RecyclerView CardView
 */
class DemoCardAdapter : RecyclerView.Adapter<DemoCardAdapter.ViewHolder>() {
    /**
     * Drawable resource ids in display order. The bg and ic_logo pair repeats, so getItemCount
     * returns four.
     */
    private val mList: MutableList<Int> = ArrayList()
    private val mCardAdapterHelper = CardAdapterHelper()

    init {
        mList.add(R.drawable.bg)
        mList.add(R.drawable.ic_logo)
        mList.add(R.drawable.bg)
        mList.add(R.drawable.ic_logo)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.demo_view_card_item, parent, false)
        mCardAdapterHelper.onCreateViewHolder(parent, view);
        return ViewHolder(view)
    }


    /**
     * The helper runs first with the position and itemCount, then the image for that position is
     * set.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 初始化卡片的大小
        mCardAdapterHelper.onBindViewHolder(holder.itemView, position, itemCount);
        holder.mImageView.setImageResource(mList[position])
    }

    override
    fun getItemCount(): Int {
        return mList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mImageView: ImageView = itemView.findViewById(R.id.imageView)
    }
}
