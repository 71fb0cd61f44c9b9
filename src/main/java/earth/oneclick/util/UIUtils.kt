/*
 * Small UI helpers: toasts through widget/toast, and showing or hiding the soft keyboard for a view.
 */
package earth.oneclick.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import earth.oneclick.widget.toast.showToast as showAppToast

object UIUtils {
    /**
     * Passes the text by name, so messageRes stays null and a null or empty message shows no
     * toast.
     */
    fun showToast(message: String?) = showAppToast(message = message)

    fun showToast(@StringRes messageRes: Int) = showAppToast(messageRes = messageRes)

    fun showSoftInput(view: View) {
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideSoftInput(view: View) {
        // Hides the keyboard for the window the view is attached to; flags 0 hides it however it
        // was shown.
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Looked up from the view's own context on every call rather than kept.
     */
    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
