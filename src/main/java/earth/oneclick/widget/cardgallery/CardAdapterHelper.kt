/*
 * Sizes the cards of a horizontal card gallery: each card is as wide as the list less room for a
 * strip of each neighbour, and the first and last cards get side margins that centre them.
 */
package earth.oneclick.widget.cardgallery

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class CardAdapterHelper {

    fun onCreateViewHolder(parent: ViewGroup, itemView: View) {
        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        lp.width = parent.width - 2 * sideSpace(parent.context)
        itemView.layoutParams = lp
    }

    fun onBindViewHolder(itemView: View, position: Int, itemCount: Int) {
        val gap = halfGap(itemView.context)
        val lp = itemView.layoutParams as RecyclerView.LayoutParams
        lp.leftMargin = leftMargin(itemView.context, position)
        lp.rightMargin = if (position == itemCount - 1) sideSpace(itemView.context) else gap
        itemView.layoutParams = lp
    }

    companion object {
        /** How much of each neighbour shows beside the centred card. */
        private const val PEEK_DP = 15
        /** Half the gap between two cards. */
        private const val HALF_GAP_DP = 5

        private fun px(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()

        internal fun halfGap(context: Context): Int = px(context, HALF_GAP_DP)

        /** From the list's edge to the centred card's edge. */
        internal fun sideSpace(context: Context): Int = px(context, PEEK_DP) + 2 * halfGap(context)

        internal fun leftMargin(context: Context, position: Int): Int =
            if (position == 0) sideSpace(context) else halfGap(context)
    }
}
