/*
 * Builds and shows toasts from a string or a string resource using the application context.
 * showToast moves to the UI thread and cancels the toast held in the file-level field. It then
 * shows a plain system toast if the process is in the background, or an inflated custom layout
 * otherwise. In a custom layout the text is re-wrapped once after layout, with manual line breaks
 * where it overflows.
 */
package earth.oneclick.widget.toast

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import earth.oneclick.AngApplication
import earth.oneclick.R

fun makeToast(
    message: String? = null,
    @StringRes messageRes: Int? = null,
    duration: Int = Toast.LENGTH_SHORT,
    @LayoutRes layoutRes: Int? = null,
): ToastInterface {
    val context = AngApplication.CONTEXT
    // An explicit message wins over messageRes, and with neither the toast shows an empty string.
    val msg = message ?: messageRes?.let { context.resources.getString(it) } ?: ""
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = layoutInflater.inflate(layoutRes ?: R.layout.toast, null)
    val tv = view.findViewById<TextView>(R.id.message)
    tv?.text = msg
    // The TextView's width is known only after layout, so wrapping waits for the first global
    // layout, and the listener removes itself so it runs once.
    tv?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            tv.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val splitText = autoSplitText(tv)
            if (!TextUtils.isEmpty(splitText) && splitText != tv.text.toString()) {
                tv.text = splitText
            }
        }
    })

    val toast = Toast.makeText(context.applicationContext, msg, duration)
    val toastInterface = ToastAdapter(toast)
    toastInterface.setView(view)
    return toastInterface
}

private var toast: ToastInterface? = null
fun showToast(
    message: String? = null,
    @StringRes messageRes: Int? = null,
    duration: Int = Toast.LENGTH_SHORT,
    @LayoutRes layoutRes: Int? = null,
) {
    // An empty or null message with no resource id shows nothing.
    if (!TextUtils.isEmpty(message) || messageRes != null) {
        AngApplication.runOnUIThread {
            var newToast: ToastInterface? = null
            try {
                toast?.cancel()
                newToast = if (AngApplication.CONTEXT.isBackgroundProcess) {
                    val msg = message ?: AngApplication.CONTEXT.getString(messageRes!!)
                    ToastAdapter(Toast.makeText(AngApplication.CONTEXT, msg, duration))
                } else {
                    makeToast(message, messageRes, duration, layoutRes)
                }
                newToast.show()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // If creating the toast threw, newToast is still null here, so the next call has
            // nothing to cancel.
            toast = newToast
        }
    }
}

private fun autoSplitText(tv: TextView): String {
    val rawText = tv.text.toString()
    val tvPaint: Paint = tv.paint
    val tvWidth = tv.width.toFloat() - tv.paddingLeft - tv.paddingRight
    // Carriage returns are stripped and trailing empty lines dropped, so each remaining line is
    // measured on its own.
    val rawTextLines: List<String> = rawText.replace("\r", "").split("\n".toRegex()).dropLastWhile { it.isEmpty() }
    val sbNewText = StringBuilder()
    for (rawTextLine in rawTextLines) {
        if (tvPaint.measureText(rawTextLine) <= tvWidth) {
            // 如果整行宽度在控件可用宽度之内，就不处理了
            sbNewText.append(rawTextLine)
        } else {
            // 如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
            var lineWidth = 0f
            var cnt = 0
            // Example: with an available width of 100 and characters of 40 each, "abcd" appends
            // "ab". Then "c" brings the width to 120, which is over 100, so a newline is appended,
            // the width is reset and cnt steps back so "c" is measured again. The result is
            // "ab\ncd".
            while (cnt != rawTextLine.length) {
                val c = rawTextLine[cnt]
                lineWidth += tvPaint.measureText(c.toString())
                // A character wider than the whole width still takes a line of its own.
                if (lineWidth <= tvWidth || sbNewText.isEmpty() || sbNewText.last() == '\n') {
                    sbNewText.append(c)
                } else {
                    sbNewText.append("\n")
                    lineWidth = 0f
                    cnt--
                }
                cnt++
            }
        }
        sbNewText.append("\n")
    }

    // 把结尾多余的\n去掉
    if (!rawText.endsWith("\n")) {
        if (sbNewText.isNotEmpty()) {
            sbNewText.deleteCharAt(sbNewText.length - 1)
        }
    }
    return sbNewText.toString()
}
