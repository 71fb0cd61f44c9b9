/*
 * Reports taps on the sticky group headers of a RecyclerView decorated with
 * StickyRecyclerHeadersDecoration. A press that lands on a header is taken from the list, so the
 * row drawn under the header gets no click, and the whole gesture goes through one tap detector:
 * the library's own listener takes the press but drops the rest of the gesture, so its taps never
 * complete.
 */
package earth.oneclick.widget

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

class CustomStickyHeadersTouchListener(
    private val recyclerView: RecyclerView,
    private val decor: StickyRecyclerHeadersDecoration
) : RecyclerView.OnItemTouchListener {

    interface OnHeaderClickListener {
        fun onHeaderClick(header: View, position: Int, headerId: Long)
    }

    private var listener: OnHeaderClickListener? = null

    private val tapDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val position = headerUnder(e)
            if (position == RecyclerView.NO_POSITION) return false
            val adapter = recyclerView.adapter as? StickyRecyclerHeadersAdapter<*> ?: return false
            val header = decor.getHeaderView(recyclerView, position)
            recyclerView.playSoundEffect(SoundEffectConstants.CLICK)
            listener?.onHeaderClick(header, position, adapter.getHeaderId(position))
            return true
        }
    })

    fun setOnHeaderClickListener(listener: OnHeaderClickListener?) {
        this.listener = listener
    }

    private fun headerUnder(e: MotionEvent): Int = decor.findHeaderPositionUnder(e.x.toInt(), e.y.toInt())

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (listener == null) return false
        tapDetector.onTouchEvent(e)
        return e.actionMasked == MotionEvent.ACTION_DOWN && headerUnder(e) != RecyclerView.NO_POSITION
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        tapDetector.onTouchEvent(e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
