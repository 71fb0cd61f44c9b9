/*
 * Compound view that inflates a message TextView, a ProgressBar and an ImageView into itself.
 * Every constructor runs init, so the child references exist before setMessage or setImage is
 * called.
 */
package earth.oneclick.widget.loading

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import earth.oneclick.R

class Loading : FrameLayout {
    private lateinit var mRootView: View
    private lateinit var mTextView: TextView
    private lateinit var animationView: ProgressBar
    private lateinit var imageView: ImageView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the layout to this FrameLayout, and inflate then returns
        // this view, so the lookups below search its new children.
        mRootView = layoutInflater.inflate(R.layout.widget_common_loading, this)
        mTextView = mRootView.findViewById(R.id.message)
        animationView = mRootView.findViewById(R.id.animation)
        imageView = mRootView.findViewById(R.id.image)
    }

    fun setMessage(text: CharSequence?) {
        // A null message leaves the current text unchanged rather than clearing it.
        if (text != null) mTextView.text = text
    }

    fun setImage(icon: Int) {
        // INVISIBLE keeps the spinner's space reserved in the layout while the image is shown.
        animationView.visibility = View.INVISIBLE
        imageView.setImageResource(icon)
        imageView.visibility = View.VISIBLE
    }
}
