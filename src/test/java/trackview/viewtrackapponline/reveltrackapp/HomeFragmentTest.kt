package trackview.viewtrackapponline.reveltrackapp

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import trackview.viewtrackapponline.reveltrackapp.fragments.HomeFragment
import trackview.viewtrackapponline.reveltrackapp.models.RefreshEvent

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private fun home(): View {
        grantLocationAndCamera()
        return (launchMain().get().current as HomeFragment).requireView()
    }

    /** The shown rows of a list, each as its texts. */
    private fun rows(root: View, list: Int): List<List<String>> {
        val recycler = laidOut(root.findViewById(list))
        val count = recycler.adapter?.itemCount ?: 0
        return (0 until count).map { screenText(recycler.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    private fun names(root: View) = rows(root, R.id.recycler).map { it[0] }

    private fun pull(swipe: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun devicesTabListsTheAccountsOtherPhonesOnlineFirstAndRefetches() {
        val me = signInHere()
        phoneOf(me, "0", "Desk phone")
        phoneOf(me, "1", "Pocket phone")
        val root = home()
        waitFor("devices") { names(root).size == 2 }
        val (online, offline) = rows(root, R.id.recycler)
        assertEquals(listOf("Pocket phone", "Online", "Map", "Settings"), online)
        assertEquals(listOf("Desk phone", "Offline", "Map", "Settings"), offline)
        val recycler = root.findViewById<RecyclerView>(R.id.recycler)
        val status = { row: Int -> recycler.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.txt_device_status) }
        assertEquals(app.getColor(android.R.color.holo_green_dark), status(0).currentTextColor)
        assertEquals(app.getColor(android.R.color.holo_red_light), status(1).currentTextColor)

        phoneOf(me, "1", "Car phone")
        EventBus.getDefault().post(RefreshEvent())
        waitFor("the posted refresh") { names(root) == listOf("Pocket phone", "Car phone", "Desk phone") }
        phoneOf(me, "0", "Old phone")
        pull(root.findViewById(R.id.swipe_refresh))
        waitFor("the pulled refresh") { names(root).size == 4 }
    }

    @Test
    fun onlinePhonesComeFirstEachGroupInItsOrder() {
        val me = signInHere()
        listOf("0" to "A", "1" to "B", "0" to "C", "1" to "D").forEach { (status, name) -> phoneOf(me, status, name) }
        val root = home()
        waitFor("devices") { names(root).size == 4 }
        assertEquals(listOf("B", "D", "A", "C"), names(root))
    }

    @Test
    fun noOtherPhonesAndNoAlertsShowTheEmptyViews() {
        signInHere()
        val root = home()
        waitFor("devices") { root.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(View.GONE, root.findViewById<View>(R.id.swipe_refresh).visibility)
        root.findViewById<View>(R.id.card_alert).performClick()
        waitFor("alerts") { root.findViewById<View>(R.id.emptyView2).visibility == View.VISIBLE }
        assertEquals(View.GONE, root.findViewById<View>(R.id.remove_alerts).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.devices_layout).visibility)
    }

    @Test
    fun alertsTabListsThisPhonesAlertsAndRefetches() {
        val me = signInHere()
        val kitchen = phoneOf(me, "1", "Kitchen phone")
        val motion = { post("motionCallback.php", "dev_id" to kitchen.devId, "dev_name" to "Kitchen phone",
            "title" to "Motion detected", "time_zone" to "UTC") }
        motion()
        val root = home()
        root.findViewById<View>(R.id.card_alert).performClick()
        waitFor("alerts") { rows(root, R.id.recycler2).size == 1 }
        val (title, device, time) = rows(root, R.id.recycler2)[0]
        assertEquals(listOf("Motion detected", "Kitchen phone"), listOf(title, device))
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(time))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.remove_alerts).visibility)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.alerts_layout).visibility)

        motion()
        pull(root.findViewById(R.id.swipe_refresh_2))
        waitFor("the pulled refresh") { rows(root, R.id.recycler2).size == 2 }

        withServerAnswering(500) {
            val swipe = root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2)
            pull(swipe)
            waitFor("the failed refresh") { !swipe.isRefreshing }
            assertFalse(progressShowing())
            assertEquals(2, rows(root, R.id.recycler2).size)
        }
    }

    @Test
    fun removeAllAsksAndYesDeletesThemWhileNoKeepsThem() {
        val me = signInHere()
        val kitchen = phoneOf(me, "1", "Kitchen phone")
        post("motionCallback.php", "dev_id" to kitchen.devId, "dev_name" to "Kitchen phone", "title" to "Motion detected", "time_zone" to "UTC")
        val root = home()
        root.findViewById<View>(R.id.card_alert).performClick()
        waitFor("alerts") { rows(root, R.id.recycler2).size == 1 }

        root.findViewById<View>(R.id.remove_alerts).performClick()
        latestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(1, json("fetchAlerts.php", "dev_id" to me.devId).asJsonArray.size())

        withServerAnswering(500) {
            root.findViewById<View>(R.id.remove_alerts).performClick()
            latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the failed request") { latestToast() == app.getString(R.string.failed_req) }
            assertFalse(progressShowing())
        }

        root.findViewById<View>(R.id.remove_alerts).performClick()
        latestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the emptied list") { root.findViewById<View>(R.id.emptyView2).visibility == View.VISIBLE }
        assertEquals("1 alerts removed", latestToast())
        assertEquals(0, json("fetchAlerts.php", "dev_id" to me.devId).asJsonArray.size())
        assertEquals(View.GONE, root.findViewById<View>(R.id.remove_alerts).visibility)
    }
}
