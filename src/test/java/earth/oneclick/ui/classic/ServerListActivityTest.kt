/*
 * The classic server list as a person uses it: groups under sticky headers, picking a node or
 * Auto, sharing, the group test and deleting a node.
 */
package earth.oneclick.ui.classic

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.ui.ServerListActivity
import earth.oneclick.ui.ServerListRecyclerAdapter
import earth.oneclick.util.AngConfigManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ServerListActivityTest {
    private val configs get() = AngConfigManager.configs

    private fun open() = Robolectric.buildActivity(ServerListActivity::class.java).setup().get()

    private val ServerListActivity.list: RecyclerView get() = findViewById(R.id.recycler_view)

    /** The row at [position], once the list is laid out and drawn, which places the headers. */
    private fun ServerListActivity.row(position: Int) = list.run {
        waitFor { !isLayoutRequested && width > 0 }
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun ServerListActivity.text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    private fun ServerListActivity.header(position: Int) =
        (list.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration).getHeaderView(list, position)
            .findViewById<TextView>(R.id.sub_title).text.toString()

    private fun addSubscription(webSite: String) {
        val url = serve(b64("trojan://pw@127.0.0.1:$openPort?sni=t.test#C"))
        AngConfigManager.addSubItem(SubItemBean(remarks = "Sub A", url = url, webSite = webSite), -1)
        updateSubs()
    }

    @Test
    fun listsGroupsPicksSharesTestsAndDeletes() {
        importLinks(vmess("A", openPort) + "\nsocks://127.0.0.1:$closedPort#B")
        addSubscription("")
        val (a, b, c) = configs.servers

        var screen = open()
        // Manual group: Auto, A, B; the subscription's group: Auto, C; a header for each group.
        assertEquals(listOf("Auto select", "A", "B", "Auto select", "C"), (0..4).map { screen.text(it, R.id.tv_name) })
        val adapter = screen.list.adapter as ServerListRecyclerAdapter
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2))
        assertNotEquals(adapter.getHeaderId(2), adapter.getHeaderId(3))
        assertEquals(listOf("Added manually", "Sub A"), listOf(screen.header(1), screen.header(4)))

        // Share A as a QR code, then as a link.
        screen.row(1).tap(R.id.layout_share)
        latestDialog().tap(R.id.share_method_qr_code)
        val qr = latestDialog().findViewById<ImageView>(R.id.iv_qcode)
        assertTrue((qr.drawable as BitmapDrawable).bitmap.width > 0)
        screen.row(1).tap(R.id.layout_share)
        latestDialog().tap(R.id.share_method_export_to_clipboard)
        val clip = AngApplication.CONTEXT.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(AngConfigManager.shareText(a.guid), clip.getItemAt(0).text.toString())
        assertTrue(clip.getItemAt(0).text.startsWith("vmess://"))

        // The group test: A's port answers, B's refuses.
        screen.menu(R.id.ping_all)
        waitFor { listOf(a, b, c).all { it.testResult != 0 } }
        assertTrue(screen.text(1, R.id.tv_test_result).matches(Regex("\\d+ms")))
        assertEquals("Timeout", screen.text(2, R.id.tv_test_result))

        // Delete B after the confirmation.
        screen.row(2).tap(R.id.layout_remove)
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor()
        assertEquals(listOf(a.guid, c.guid), configs.servers.map { it.guid })
        assertEquals(4, screen.list.adapter!!.itemCount)

        // Picking A selects it in the manual group and closes the list; then Auto in the other.
        screen.row(1).tap(R.id.wrapper)
        assertEquals("" to a.guid, configs.selectedGroup to configs.selected)
        assertTrue(screen.isFinishing)
        screen = open()
        screen.row(2).tap(R.id.wrapper)
        assertEquals(configs.subItem[0].id to "auto", configs.selectedGroup to configs.selected)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tappingTheStickyHeaderOpensTheSubscriptionSite() {
        addSubscription("https://provider.example/")
        val screen = open()
        screen.row(0)
        // A tap on the header drawn over the top of the list.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            screen.list.dispatchTouchEvent(MotionEvent.obtain(0, 50, action, 20f, 10f, 0))
        }
        waitFor()
        val opened = screen.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to "https://provider.example/", opened.action to opened.dataString)
    }
}
