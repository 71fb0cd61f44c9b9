/*
 * Demo screen that wires up several UI samples: a tappable green span whose clicks are resolved by
 * hand from touch coordinates, device identifier readouts, a random-UUID header string generator,
 * the base activity's success, fail, info and loading masks, two billing purchase buttons and a
 * horizontal card gallery. Each billing button queries one SKU through Pay and launches its
 * purchase, and any failure hides the loading mask and goes to Pay.handleResponseCode. Purchase
 * results arrive as PayResultEvent over the default EventBus. The activity joins the bus in
 * onCreate and leaves it in onDestroy, so the handler runs only between those two calls.
 */
package earth.oneclick.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.R
import earth.oneclick.event.PayResultEvent
import earth.oneclick.extension.toast
import earth.oneclick.net.header.HeaderManager
import earth.oneclick.pay.Pay
import earth.oneclick.util.DeviceUuidFactory
import earth.oneclick.widget.cardgallery.CardScaleHelper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.net.URLEncoder
import java.util.UUID

class DemoActivity : BaseActivity() {
     /**
      * Unregisters from the default EventBus to pair with the register call in onCreate, so
      * PayResultEvent is no longer delivered here after destruction.
      */
     override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread. The mask is hidden for every result, and
     * the activity closes only when event.success is true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PayResultEvent) {
        hideLoadingMask()
        if (event.success) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo)

        // Subscribes for PayResultEvent before any purchase button can be pressed.
        EventBus.getDefault().register(this)

        val ss = SpannableString("我是Android开发aaaaaaaaaaaaaaaaaa")
        // Colours and underlines characters 2 to 8, the word Android in this string, because end
        // offset 9 is exclusive. A click on it shows a toast, and the flags are passed as 0.
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Toast.makeText(this@DemoActivity, "ClickableSpan is clicked", Toast.LENGTH_SHORT).show()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.GREEN
                ds.isUnderlineText = true
            }
        }, 2, 9, 0)
        findViewById<TextView>(R.id.span_demo).text = ss
        findViewById<TextView>(R.id.span_demo).setOnClickListener {
            Log.d("javaClass", "span_demo click")
        }
        // Finds the span under a lifted finger by hand: the touch point is moved into layout
        // coordinates, mapped to a character offset, and the first ClickableSpan at that offset is
        // invoked.
        findViewById<TextView>(R.id.span_demo).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val action = event!!.action
                val mText = findViewById<TextView>(R.id.span_demo).text

                // Spans are looked up only when the stored text is a SpannedString. For any other
                // text type the event is still consumed, but nothing is clicked.
                if (mText is SpannedString) {
                    when (action) {
                        MotionEvent.ACTION_UP -> {
                            var x = event.x.toInt()
                            var y = event.y.toInt()
                            // Touch coordinates are relative to the view, so subtracting total
                            // padding and adding scroll gives layout coordinates. For example,
                            // x=120 with totalPaddingLeft 20 and scrollX 0 becomes 100.
                            x -= findViewById<TextView>(R.id.span_demo).totalPaddingLeft
                            y -= findViewById<TextView>(R.id.span_demo).totalPaddingTop
                            x += findViewById<TextView>(R.id.span_demo).scrollX
                            y += findViewById<TextView>(R.id.span_demo).scrollY

                            val layout = findViewById<TextView>(R.id.span_demo).layout
                            val line = layout.getLineForVertical(y)
                            val off = layout.getOffsetForHorizontal(line, x.toFloat())

                            // A zero-length range returns the spans that cover that offset. When
                            // several overlap, only the first is clicked.
                            val links = mText.getSpans(off, off, ClickableSpan::class.java)
                            if (links.isNotEmpty()) {
                                links[0].onClick(findViewById<TextView>(R.id.span_demo))
                            }
                        }
                    }
                }
                // Returning true consumes every touch event this view gets, including ACTION_DOWN
                // and moves.
                return true
            }
        })

        // Each line asks the instance from DeviceUuidFactory.getInstance for one identifier and
        // shows it after a label.
        findViewById<TextView>(R.id.device_uuid).text = "device uuid:" + DeviceUuidFactory.getInstance(this@DemoActivity).deviceUuid
        findViewById<TextView>(R.id.android_id).text = "raw android id:" + DeviceUuidFactory.getInstance(this@DemoActivity).getRawAndroidId(this@DemoActivity)
        findViewById<TextView>(R.id.mac).text = "raw wifi mac: " + DeviceUuidFactory.getInstance(this@DemoActivity).rawMacAddr


        findViewById<Button>(R.id.logcat).setOnClickListener {
            startActivity(Intent(this@DemoActivity, LogcatActivity::class.java))
        }

        // Each click makes a new random UUID and passes it to HeaderManager.getUaInfoString. The
        // result is URL-encoded, prefixed with UA-INFO=, logged and put in the output field.
        findViewById<Button>(R.id.fake_device_id).setOnClickListener {
            val fakeDeviceId = UUID.randomUUID().toString()
            val uaStr = "UA-INFO=" + URLEncoder.encode(HeaderManager.getUaInfoString(fakeDeviceId))
            Log.d(DemoActivity::class.java.simpleName, uaStr)
            findViewById<EditText>(R.id.fake_device_id_out).setText(uaStr)
        }

        findViewById<Button>(R.id.success_alert).setOnClickListener {
            showSuccMask("成功")
        }

        findViewById<Button>(R.id.error_alert).setOnClickListener {
            showFailMask("失败")
        }

        findViewById<Button>(R.id.info_alert).setOnClickListener {
            showAlertMask("info")
        }

        findViewById<Button>(R.id.loading_mask).setOnClickListener {
            showLoadingMask("加载中啊啊啊")
        }

        findViewById<Button>(R.id.coffee).setOnClickListener {
            // Queries the single cup_of_coffee SKU. On a non-OK code or a null or empty list, the
            // mask is hidden and the code is handed to Pay.handleResponseCode. Otherwise the first
            // SKU is launched, and an OK launch result does nothing further here.
            Pay.querySkuDetails(listOf("cup_of_coffee"), object : SkuDetailsResponseListener{
                override fun onSkuDetailsResponse(p0: BillingResult, result: MutableList<SkuDetails>?) {
                    if (p0.responseCode != BillingClient.BillingResponseCode.OK || result.isNullOrEmpty()
                    ) {
                        hideLoadingMask()
                        Pay.handleResponseCode(p0)
                    } else {
                        val code = Pay.pay(this@DemoActivity, result[0])
                        if (code.responseCode != BillingClient.BillingResponseCode.OK) {
                            hideLoadingMask()
                            Pay.handleResponseCode(code)
                        }
                    }
                }
            })
        }

        // Same flow as the coffee button for the a_pizza SKU, except that an OK launch result also
        // shows the donate_success_purchase toast.
        findViewById<Button>(R.id.pizza).setOnClickListener {
            Pay.querySkuDetails(listOf("a_pizza"), object : SkuDetailsResponseListener{
                override fun onSkuDetailsResponse(p0: BillingResult, result: MutableList<SkuDetails>?) {
                    if (p0.responseCode != BillingClient.BillingResponseCode.OK || result.isNullOrEmpty()
                    ) {
                        hideLoadingMask()
                        Pay.handleResponseCode(p0)
                    } else {
                        val code = Pay.pay(this@DemoActivity, result[0])
                        if (code.responseCode == BillingClient.BillingResponseCode.OK) {
                            toast(R.string.donate_success_purchase)
                        } else {
                            hideLoadingMask()
                            Pay.handleResponseCode(code)
                        }
                    }
                }
            })
        }

        // Horizontal card gallery over the four DemoCardAdapter items. CardScaleHelper gets
        // currentItemPos 2, the third card, set inside apply before attachToRecyclerView.
        val mRecyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.adapter = DemoCardAdapter();
        CardScaleHelper().apply {
            currentItemPos = 2
        }.attachToRecyclerView(mRecyclerView);
    }
}
