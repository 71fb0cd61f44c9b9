/*
 * Draws the recent speed history on the Home tab as a polyline. Samples are scaled so the largest
 * one touches the top edge; the newest sample sits at the right edge and older ones run left, one
 * step per slot of the capacity.
 */
package earth.oneclick.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import earth.oneclick.R

class SparklineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var capacity = 60
    private var samples: List<Long> = emptyList()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 2f * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.colorAccent)
    }

    /** How many samples fit across the width. */
    fun setCapacity(capacity: Int) {
        this.capacity = capacity.coerceAtLeast(2)
        invalidate()
    }

    /** Copies the newest [capacity] samples (oldest first) and redraws. */
    fun setSamples(samples: List<Long>) {
        this.samples = samples.takeLast(capacity).toList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (samples.size < 2) return
        val half = paint.strokeWidth / 2
        val left = paddingLeft + half
        val top = paddingTop + half
        val w = width - paddingRight - half - left
        val h = height - paddingBottom - half - top
        if (w <= 0 || h <= 0) return
        val max = samples.max().coerceAtLeast(1L).toFloat()
        val step = w / (capacity - 1)
        // The last sample goes at the right edge.
        val startX = left + w - step * (samples.size - 1)
        path.reset()
        samples.forEachIndexed { i, v ->
            val x = startX + step * i
            val y = top + h - h * (v.coerceAtLeast(0L) / max)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
