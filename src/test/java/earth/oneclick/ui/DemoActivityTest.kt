/*
 * The demo screen as it runs: span, device ids, UA-INFO sample, masks, card gallery, and its two
 * purchase buttons, which end unpaid with the billing answer because no Play Store is present.
 */
package earth.oneclick.ui

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import earth.oneclick.R
import earth.oneclick.util.DeviceUuidFactory
import java.net.URLDecoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoActivityTest {

    private fun start(): DemoActivity {
        val activity = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun DemoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DemoActivity.tap(id: Int) {
        findViewById<Button>(id).performClick()
        idle()
    }

    /** The text shown by the latest toast's custom view (the alert masks and the app's toasts). */
    private fun toastText(): String =
        ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()

    @Test
    fun showsSpanIdsUaSampleMasksAndGallery() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9a1b2c3d4e5f6071")
        val activity = start()

        // A tap on "Android" (characters 2..8) reaches the clickable span.
        val span = activity.findViewById<TextView>(R.id.span_demo)
        val x = span.totalPaddingLeft + span.layout.getPrimaryHorizontal(4) + 0.5f
        val y = span.totalPaddingTop + span.layout.getLineBaseline(0) - 1f
        val now = SystemClock.uptimeMillis()
        span.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        assertEquals("ClickableSpan is clicked", ShadowToast.getTextOfLatestToast())

        val ids = DeviceUuidFactory.getInstance(activity)
        assertEquals("device uuid:${ids.deviceUuid}", activity.text(R.id.device_uuid))
        assertEquals("raw android id:9a1b2c3d4e5f6071", activity.text(R.id.android_id))
        assertEquals("raw wifi mac: ${ids.rawMacAddr}", activity.text(R.id.mac))

        activity.tap(R.id.fake_device_id)
        val sample = activity.findViewById<EditText>(R.id.fake_device_id_out).text.toString()
        assertTrue(sample.startsWith("UA-INFO="))
        val ua = JsonParser.parseString(URLDecoder.decode(sample.removePrefix("UA-INFO="), "UTF-8")).asJsonObject
        assertNotEquals(ids.deviceUuid.toString(), ua["DEVICE-ID"].asString)
        assertEquals("OneClick", ua["PRODUCT"].asString)
        assertEquals("3.0.0", ua["APP-VER"].asString)
        assertEquals("31", ua["APP-BUILD"].asString)
        assertEquals(ids.deviceUuid.toString(), ua["DID"].asJsonObject["UUID"].asString)

        for ((button, message) in listOf(R.id.success_alert to "成功", R.id.error_alert to "失败", R.id.info_alert to "info")) {
            activity.tap(button)
            assertEquals(message, toastText())
        }
        activity.tap(R.id.loading_mask)
        val loading = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(loading.isShowing)
        assertEquals("加载中啊啊啊", loading.findViewById<TextView>(R.id.message).text.toString())

        // The gallery opens on its third card, centred at full height, its neighbours lower.
        val cards = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val third = cards.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(cards.width / 2f, (third.left + third.right) / 2f, 1f)
        assertEquals(1f, third.scaleY)
        for (side in listOf(1, 3)) {
            assertTrue(cards.findViewHolderForAdapterPosition(side)!!.itemView.scaleY < 1f)
        }
    }

    @Test
    fun coffeeAndPizzaEndUnpaidWithTheBillingAnswer() {
        val activity = start()
        for (button in listOf(R.id.coffee, R.id.pizza)) {
            ShadowToast.reset()
            activity.tap(button)
            assertEquals("Not paid: billing is unavailable on this device (3)", toastText())
            assertTrue(!activity.isFinishing)
        }
    }

    @Test
    fun galleryScrolledPastHalfACardSnapsTheNextOneToTheCentre() {
        val cards = start().findViewById<RecyclerView>(R.id.recyclerView)
        // From the centred third card, 0.6 of the list's width is over half a card but short of
        // a whole one: the gallery has to snap the fourth card into the centre.
        cards.smoothScrollBy((cards.width * 0.6).toInt(), 0)
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        val last = cards.findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals(cards.width / 2f, (last.left + last.right) / 2f, 1f)
        assertEquals(1f, last.scaleY)
    }
}
