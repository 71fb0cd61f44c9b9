/*
 * Context accessors reach the application object and its preference store, and the toast helpers
 * delegate to UIUtils. Long extensions format timestamps and byte counts. Byte counts are divided
 * by 1024 until the value is below 1000, then rounded and trimmed by the private Float helper. The
 * speed variant only appends a per-second suffix.
 */
package earth.oneclick.extension

import android.content.Context
import earth.oneclick.AngApplication
import earth.oneclick.util.UIUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.dozen.dpreference.DPreference

/**
 * Casts the application context, so it throws ClassCastException unless the app's Application
 * class is AngApplication.
 */
val Context.v2RayApplication: AngApplication
    get() = applicationContext as AngApplication

val Context.defaultDPreference: DPreference
    get() = v2RayApplication.defaultDPreference

fun toast(message: Int) = UIUtils.showToast(message)

fun toast(message: CharSequence?) = UIUtils.showToast(message?.toString())

/**
 * Treats the Long as epoch milliseconds and formats only the date, using the default locale and
 * time zone.
 */
fun Long.toDateTime(): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return dateFormat.format(Date(this))
}

fun Long.toSpeedString(withTab: Boolean): String {
    return "${this.toTrafficString(withTab)}/s"
}

/**
 * Example: 1536 fails the byte branch and 1536/1024 = 1.5 passes, giving "1.5 KB". The tab variant
 * pads units for column alignment and keeps two decimals. Negative values count as below threshold
 * and print as bytes.
 */
fun Long.toTrafficString(withTab: Boolean): String {
    if (withTab) {
        return when {
            this == 0L -> "\t\t\t0\t  B"
            this < threshold -> this.toFloat().toShortString(2) + "\t  B"
            this / divisor < threshold -> (this / divisor).toShortString(2) + "\t KB"
            this / divisor / divisor < threshold -> (this / divisor / divisor).toShortString(2) + "\t MB"
            this / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor).toShortString(
                2
            ) + "\t GB"
            this / divisor / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor / divisor).toShortString(
                2
            ) + "\t TB"
            this / divisor / divisor / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor / divisor / divisor).toShortString(
                2
            ) + "\t PB"
            else -> "∞"
        }
    } else {
        return when {
            this == 0L -> "0 B"
            this < threshold -> this.toFloat().toShortString(1) + " B"
            this / divisor < threshold -> (this / divisor).toShortString(1) + " KB"
            this / divisor / divisor < threshold -> (this / divisor / divisor).toShortString(1) + " MB"
            this / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor).toShortString(
                1
            ) + " GB"
            this / divisor / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor / divisor).toShortString(
                1
            ) + " TB"
            this / divisor / divisor / divisor / divisor / divisor < threshold -> (this / divisor / divisor / divisor / divisor / divisor).toShortString(
                1
            ) + " PB"
            else -> "∞"
        }
    }
}


const val divisor = 1024f
/**
 * Comparing against 1000 rather than 1024 moves 1000 to 1023 of a unit into the next unit. For
 * example, 1010 bytes shows as "0.99 KB" with tabs or "1 KB" without.
 */
const val threshold = 1000

/**
 * Rounds half-up through a BigDecimal built from the float's text. A pattern such as "#.##" then
 * drops trailing zeros, and for values under 1 the leading zero too, so 0.5 prints as ".5".
 */
private fun Float.toShortString(scale: Int): String {
    val rounded = BigDecimal(this.toString()).setScale(scale, RoundingMode.HALF_UP).toFloat()
    var format = if (scale > 0) "#." else "#"
    for (i in 0 until scale) {
        format += "#"
    }
    val df = DecimalFormat(format)
    return df.format(rounded)
}
