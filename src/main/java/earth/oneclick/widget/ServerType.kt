/*
 * A row of small chips naming a node's kind: each entry is a type with an optional label, shown
 * as the label when there is one and the type's name otherwise. The default chips are filled with
 * the type's colour and written in white; light mode, for cards on a light surface, tints the chip
 * and writes in the colour instead. An empty list hides the view.
 */
package earth.oneclick.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import earth.oneclick.dto.EConfigType

class ServerType @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var lightMode = false
    private var types: List<Pair<EConfigType, String?>> = emptyList()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setTypes(types: List<Pair<EConfigType, String?>>) {
        this.types = types
        removeAllViews()
        visibility = if (types.isEmpty()) GONE else VISIBLE
        types.forEachIndexed { i, (type, label) ->
            addView(chip(type, label), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                if (i > 0) marginStart = dp(4)
            })
        }
    }

    fun setLightMode() {
        if (lightMode) return
        lightMode = true
        setTypes(types)
    }

    private fun chip(type: EConfigType, label: String?) = TextView(context).apply {
        val color = colorOf(type)
        text = label?.takeIf { it.isNotEmpty() } ?: type.desc
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        maxLines = 1
        setPadding(dp(5), dp(1), dp(5), dp(1))
        setTextColor(if (lightMode) color else Color.WHITE)
        background = GradientDrawable().apply {
            cornerRadius = dp(3).toFloat()
            setColor(if (lightMode) ColorUtils.setAlphaComponent(color, 0x26) else color)
        }
    }

    private fun colorOf(type: EConfigType): Int = Color.parseColor(
        when (type) {
            EConfigType.VMESS, EConfigType.VLESS -> "#1E88E5"
            EConfigType.SHADOWSOCKS -> "#8E24AA"
            EConfigType.TROJAN -> "#D81B60"
            EConfigType.SOCKS, EConfigType.HTTP -> "#546E7A"
            EConfigType.CUSTOM -> "#00897B"
            else -> "#3949AB"
        }
    )

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
