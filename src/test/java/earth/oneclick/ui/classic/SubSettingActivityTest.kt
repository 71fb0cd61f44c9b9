/*
 * The classic subscription list: the empty state, one row a subscription, and the editor for one
 * of them or for a new one.
 */
package earth.oneclick.ui.classic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import earth.oneclick.R
import earth.oneclick.dto.AngConfig.SubItemBean
import earth.oneclick.ui.SubEditActivity
import earth.oneclick.ui.SubSettingActivity
import earth.oneclick.util.AngConfigManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubSettingActivityTest {

    private fun SubSettingActivity.openedPosition(): Int {
        val intent = nextStarted()!!
        assertEquals(SubEditActivity::class.java.name, intent.component!!.className)
        return intent.getIntExtra("position", -2)
    }

    @Test
    fun listsSubscriptionsAndOpensTheEditor() {
        val controller = Robolectric.buildActivity(SubSettingActivity::class.java).setup()
        val screen = controller.get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_wrapper).visibility)
        screen.tap(R.id.empty_button)
        assertEquals(-1, screen.openedPosition())

        // Back from the editor with two subscriptions saved.
        AngConfigManager.addSubItem(SubItemBean(remarks = "First", url = "https://a.example/sub"), -1)
        AngConfigManager.addSubItem(SubItemBean(remarks = "Second", url = "https://b.example/sub"), -1)
        controller.pause().resume()
        waitFor { true }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.empty_wrapper).visibility)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("rows") { list.findViewHolderForAdapterPosition(1) != null }
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Second", second.findViewById<TextView>(R.id.tv_name).text)
        second.findViewById<View>(R.id.wrapper).performClick()
        assertEquals(1, screen.openedPosition())

        screen.menu(R.id.add_config)
        assertEquals(-1, screen.openedPosition())
    }
}
