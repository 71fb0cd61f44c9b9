/*
 * The classic server list as a person uses it: groups under sticky headers, picking a node or
 * Auto, sharing, the group test and deleting a node.
 */
package earth.oneclick.ui.classic

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.ui.ServerListActivity
import earth.oneclick.ui.ServerListRecyclerAdapter
import earth.oneclick.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ServerListActivityTest {
    private val configs get() = AngConfigManager.configs

    private fun open(): ServerListActivity =
        Robolectric.buildActivity(ServerListActivity::class.java).setup().get().also { waitFor { true } }

    private val ServerListActivity.list: RecyclerView get() = findViewById(R.id.recycler_view)

    /** The row at [position], laid out and drawn so the sticky headers are placed. */
    private fun ServerListActivity.row(position: Int) = list.run {
        waitFor("layout") { !isLayoutRequested && width > 0 }
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun ServerListActivity.texts(position: Int) =
        row(position).let { it.findViewById<TextView>(R.id.tv_name).text.toString() to it.findViewById<TextView>(R.id.tv_test_result).text.toString() }

    private fun addSubscription(webSite: String): SubItemBean {
        val url = serve(b64("trojan://pw@127.0.0.1:$openPort?sni=t.test#C"))
        AngConfigManager.addSubItem(SubItemBean(remarks = "Sub A", url = url, webSite = webSite), -1)
        updateSubs()
        return configs.subItem.single()
    }

    @Test
    fun listsGroupsPicksSharesTestsAndDeletes() {
        importLinks(vmess("A", openPort) + "\nsocks://127.0.0.1:$closedPort#B")
        val sub = addSubscription("")
        val (a, b, c) = configs.servers

        var screen = open()
        // Manual group: Auto, A, B; then the subscription's group: Auto, C; one header each.
        assertEquals(5, screen.list.adapter!!.itemCount)
        assertEquals("Auto select", screen.texts(0).first)
        assertEquals("A", screen.texts(1).first)
        assertEquals("C", screen.texts(4).first)
        val headers = screen.list.adapter as ServerListRecyclerAdapter
        assertEquals(headers.getHeaderId(0), headers.getHeaderId(2))
        assertTrue(headers.getHeaderId(2) != headers.getHeaderId(3))
        val decor = screen.list.getItemDecorationAt(0) as com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
        assertEquals("Added manually", decor.getHeaderView(screen.list, 1).findViewById<TextView>(R.id.sub_title).text)
        assertEquals("Sub A", decor.getHeaderView(screen.list, 4).findViewById<TextView>(R.id.sub_title).text)

        // Share A as a QR code, then as a link on the clipboard.
        screen.row(1).findViewById<android.view.View>(R.id.layout_share).performClick()
        latestDialog().tap(R.id.share_method_qr_code)
        val qr = (latestDialog() as AlertDialog).findViewById<ImageView>(R.id.iv_qcode)!!
        assertNotNull((qr.drawable as android.graphics.drawable.BitmapDrawable).bitmap)
        screen.row(1).findViewById<android.view.View>(R.id.layout_share).performClick()
        latestDialog().tap(R.id.share_method_export_to_clipboard)
        val clip = AngApplication.CONTEXT.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(AngConfigManager.shareText(a.guid), clip.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(clip.primaryClip!!.getItemAt(0).text.startsWith("vmess://"))

        // The group test: A's port answers, B's refuses.
        screen.menu(R.id.ping_all)
        waitFor("test results") { a.testResult != 0 && b.testResult != 0 && c.testResult != 0 }
        assertTrue(screen.texts(1).second.matches(Regex("\\d+ms")))
        assertEquals("Timeout", screen.texts(2).second)

        // Delete B after the confirmation.
        screen.row(2).findViewById<android.view.View>(R.id.layout_remove).performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals(listOf(a.guid, c.guid), configs.servers.map { it.guid })
        assertEquals(4, screen.list.adapter!!.itemCount)

        // Picking A selects it in the manual group and closes the list.
        screen.row(1).findViewById<android.view.View>(R.id.wrapper).performClick()
        assertEquals("" to a.guid, configs.selectedGroup to configs.selected)
        assertTrue(screen.isFinishing)

        // Auto in the subscription's group.
        screen = open()
        screen.row(2).findViewById<android.view.View>(R.id.wrapper).performClick()
        assertEquals(sub.id to "auto", configs.selectedGroup to configs.selected)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tappingTheStickyHeaderOpensTheSubscriptionSite() {
        addSubscription("https://provider.example/")
        val screen = open()
        screen.row(0)
        val list = screen.list
        val t = SystemClock.uptimeMillis()
        // A tap on the header drawn over the list's top.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t + 50, action, 20f, 10f, 0)
            list.dispatchTouchEvent(e)
            e.recycle()
        }
        waitFor { true }
        val opened = org.robolectric.Shadows.shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        assertEquals("https://provider.example/", opened?.dataString)
    }
}
