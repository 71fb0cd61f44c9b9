/*
 * What the screen tests do as a person would: type into a field, read it, press a menu item,
 * answer the latest dialog, and let the main looper run (until a condition holds).
 */
package earth.oneclick.ui

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; fetches and imports finish on other threads. */
internal fun idleMainUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idleMain()
        Thread.sleep(5)
    }
}

internal fun Activity.typeIn(id: Int, text: String) = findViewById<TextView>(id).setText(text)

internal fun Activity.textOf(id: Int): String = findViewById<TextView>(id).text.toString()

internal fun Activity.tapMenu(id: Int) {
    shadowOf(this).clickMenuItem(id)
    idleMain()
}

internal fun answerDialog(button: Int = AlertDialog.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    idleMain()
}
