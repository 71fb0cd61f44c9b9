/*
 * Cancelable dialog that wraps a Loading view over a background dimmed to 0.5. setMessage forwards
 * its text to that view.
 */
package earth.oneclick.widget.dialog

import android.content.Context
import android.view.View
import earth.oneclick.R
import earth.oneclick.widget.loading.Loading

class LoadingDialog : BaseDialog {

    private lateinit var mLoading: Loading

    constructor(context: Context) : super(context, R.style.DialogTheme_NotBackground) {
        setContentView(R.layout.widget_common_dialog_loading)
        // This lookup only works after setContentView, because it searches the layout that call
        // inflated.
        mLoading = findViewById(R.id.loading)
        setCancelable(true)
        showLoading()
    }

    fun setMessage(text: CharSequence?) {
        mLoading.setMessage(text)
    }

    private fun showLoading() {
        mLoading.visibility = View.VISIBLE
        window?.setDimAmount(0.5f)
    }
}
