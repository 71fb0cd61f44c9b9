/*
 * Makes a horizontal RecyclerView of cards sized by CardAdapterHelper a gallery: it opens on
 * currentItemPos, snaps the nearest card to the centre and scales the cards beside it down.
 */
package earth.oneclick.widget.cardgallery

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

class CardScaleHelper {

    /** The centred card's adapter position; set it before attaching to choose the first card. */
    var currentItemPos = 0

    /** A card one step from the centre is drawn this high. */
    var scale = 0.9f

    private lateinit var recyclerView: RecyclerView

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    centredCard()?.let { currentItemPos = rv.getChildAdapterPosition(it) }
                }
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                scaleCards()
            }
        })
        CardSnapHelper().attachToRecyclerView(recyclerView)
        // The offset is to the card's margin edge: it puts the card's own edge where the first
        // card's sits, in the centre.
        val context = recyclerView.context
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(currentItemPos,
            CardAdapterHelper.sideSpace(context) - CardAdapterHelper.leftMargin(context, currentItemPos))
    }

    private fun centre(view: View) = (view.left + view.right) / 2

    private fun centredCard(): View? {
        val middle = recyclerView.width / 2
        return (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
            .minByOrNull { abs(centre(it) - middle) }
    }

    private fun scaleCards() {
        val middle = recyclerView.width / 2
        for (i in 0 until recyclerView.childCount) {
            val card = recyclerView.getChildAt(i)
            val step = card.width + 2 * CardAdapterHelper.halfGap(card.context)
            val away = min(1f, abs(centre(card) - middle).toFloat() / step)
            card.scaleY = 1f - away * (1f - scale)
        }
    }

    /** Snaps a card's own centre (margins aside) to the list's centre. */
    private inner class CardSnapHelper : LinearSnapHelper() {
        override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? = centredCard()

        override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray =
            intArrayOf(centre(targetView) - recyclerView.width / 2, 0)
    }
}
