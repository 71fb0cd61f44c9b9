/*
 * Base for the app's dialogs. The one-argument constructor applies DialogTheme by default.
 */
package earth.oneclick.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import earth.oneclick.R
import earth.oneclick.log.L

abstract class BaseDialog : Dialog {

    protected constructor(context: Context) : super(context, R.style.DialogTheme)

    protected constructor(context: Context, theme: Int) : super(context, theme)

    protected constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener) : super(context, cancelable, cancelListener)

    /**
     * Any Exception thrown by the platform dismiss is logged through L.error and not rethrown, so
     * callers can dismiss without guarding the call.
     */
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (ex: Exception) {
            L.error(ex)
        }
    }

}
