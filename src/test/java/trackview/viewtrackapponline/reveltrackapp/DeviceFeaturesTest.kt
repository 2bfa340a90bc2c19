package trackview.viewtrackapponline.reveltrackapp

import android.app.AlarmManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.activities.SplashActivity
import trackview.viewtrackapponline.reveltrackapp.broadcast.NetworkReceiver
import trackview.viewtrackapponline.reveltrackapp.fragments.DeviceSettingsFragment
import trackview.viewtrackapponline.reveltrackapp.fragments.MapsFragment
import trackview.viewtrackapponline.reveltrackapp.fragments.SettingsFragment
import trackview.viewtrackapponline.reveltrackapp.services.ActiveMotionService
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DeviceFeaturesTest {

    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private fun addAccelerometer() = shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

    private fun home(): MainActivity {
        grantLocationAndCamera()
        return launchMain().get()
    }

    /** Taps [button] on the device list's row [row] once the list has [rows] rows. */
    private fun tapRow(main: MainActivity, rows: Int, row: Int, button: Int) {
        val recycler = main.current.requireView().findViewById<RecyclerView>(R.id.recycler)
        waitFor("devices") { recycler.adapter?.itemCount == rows }
        laidOut(recycler).findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(button).performClick()
        idle()
    }

    private fun deviceSettings(phone: Phone, name: String, token: String): View {
        val main = home()
        main.findNavController(R.id.nav_host_fragment).navigate(R.id.devSettingFragment,
            bundleOf("dev_id" to phone.devId, "token" to token, "dev_name" to name))
        idle()
        return (main.current as DeviceSettingsFragment).requireView()
    }

    @Test
    fun mapShowsTheDevicesLastPositionOrWhyNot() {
        val me = signInHere()
        val pocket = phoneOf(me, "1", "Pocket phone")
        phoneOf(me, "1", "Tablet")
        phoneOf(me, "0", "Desk phone")
        post("sendLocation.php", "dev_id" to pocket.devId, "latitude" to "48.8584", "longitude" to "2.2945")
        val main = home()
        tapRow(main, 3, 0, R.id.card_view_map)
        val map = main.current as MapsFragment
        val location = map.requireView().findViewById<TextView>(R.id.location)
        waitFor("the location") { location.text.isNotEmpty() }
        assertEquals("Pocket phone", map.requireView().findViewById<TextView>(R.id.device_name).text.toString())
        assertEquals("Latitude: 48.8584\nLongitude: 2.2945", location.text.toString())

        main.findNavController(R.id.nav_host_fragment).popBackStack(); idle()
        tapRow(main, 3, 1, R.id.card_view_map)
        val none = (main.current as MapsFragment).requireView().findViewById<TextView>(R.id.location)
        waitFor("the server's answer") { none.text.isNotEmpty() }
        assertEquals("No location for this device yet", none.text.toString())

        main.findNavController(R.id.nav_host_fragment).popBackStack(); idle()
        tapRow(main, 3, 2, R.id.card_view_map)
        assertEquals("This device is currently offline!", latestToast())
    }

    @Test
    fun settingsOpensForAnOnlineRowOnly() {
        val me = signInHere()
        phoneOf(me, "1", "Pocket phone")
        phoneOf(me, "0", "Desk phone")
        val main = home()
        tapRow(main, 2, 1, R.id.card_Settings)
        assertEquals("This device is currently offline!", latestToast())
        tapRow(main, 2, 0, R.id.card_Settings)
        val root = (main.current as DeviceSettingsFragment).requireView()
        for (id in listOf(R.id.device_name, R.id.device_name1, R.id.device_name2)) {
            assertEquals("Pocket phone", root.findViewById<TextView>(id).text.toString())
        }
    }

    @Test
    fun ringAndFlashReachTheDeviceByItsTokenAndTintTheIcon() {
        val me = signInHere()
        val pocket = phoneOf(me, "1", "Pocket phone", token = "pocket-token")
        val root = deviceSettings(pocket, "Pocket phone", "pocket-token")
        root.findViewById<View>(R.id.play_sound).performClick()
        waitFor("the ring answer") { latestToast() == "sound sent to Pocket phone" }
        assertEquals(tint(R.color.green), root.findViewById<ImageView>(R.id.play_sound).colorFilter)
        root.findViewById<View>(R.id.trigger_flash).performClick()
        waitFor("the flash answer") { latestToast() == "flash sent to Pocket phone" }
        assertEquals(tint(R.color.green), root.findViewById<ImageView>(R.id.trigger_flash).colorFilter)

        val unknown = deviceSettings(pocket, "Pocket phone", "no-such-token")
        unknown.findViewById<View>(R.id.play_sound).performClick()
        waitFor("the error") { latestToast() == "No device has this token" }
        assertNull(unknown.findViewById<ImageView>(R.id.play_sound).colorFilter)

        withServerAnswering(500) {
            root.findViewById<View>(R.id.trigger_flash).performClick()
            waitFor("the failed request") { latestToast() == app.getString(R.string.failed_req) }
            assertFalse(progressShowing())
        }
    }

    @Test
    fun motionSwitchAsksTheDeviceToWatchAndRemembersItPerDevice() {
        val me = signInHere()
        val pocket = phoneOf(me, "1", "Pocket phone")
        val root = deviceSettings(pocket, "Pocket phone", "")
        root.findViewById<View>(R.id.motion_switch).performClick()
        waitFor("on") { latestToast() == "Detection Turn On" }
        assertTrue(SharedPreferenceUtils.getBooleanData(app, "dev_motion${pocket.devId}"))
        val again = deviceSettings(pocket, "Pocket phone", "")
        assertEquals(tint(R.color.green), again.findViewById<ImageView>(R.id.motion_switch).colorFilter)
        again.findViewById<View>(R.id.motion_switch).performClick()
        waitFor("off") { latestToast() == "Detection Turn Off" }
        assertEquals(tint(R.color.black_shade), again.findViewById<ImageView>(R.id.motion_switch).colorFilter)
        assertEquals(false, SharedPreferenceUtils.getBooleanData(app, "dev_motion${pocket.devId}"))

        withServerAnswering(204) {
            again.findViewById<View>(R.id.motion_switch).performClick()
            waitFor("the empty answer") { latestToast() == app.getString(R.string.failed_req) }
            assertFalse(progressShowing())
        }
    }

    private fun settings(main: MainActivity = home()): View {
        main.findViewById<NavigationView>(R.id.navmenu).menu.performIdentifierAction(R.id.settings, 0)
        idle()
        return (main.current as SettingsFragment).requireView()
    }

    @Test
    fun thisPhonesMotionSwitchStartsAndStopsTheService() {
        signInHere()
        val noSensor = settings()
        noSensor.findViewById<View>(R.id.motion_switch).performClick()
        assertEquals("This device does not support this feature.", latestToast())
        assertNull(shadowOf(app as android.app.Application).nextStartedService)

        addAccelerometer()
        val root = settings()
        val shadowApp = shadowOf(app as android.app.Application)
        root.findViewById<View>(R.id.motion_switch).performClick()
        waitFor("on") { latestToast() == "Start Detection.." }
        assertEquals(ActiveMotionService::class.java.name, shadowApp.nextStartedService.component!!.className)
        assertTrue(SharedPreferenceUtils.getBooleanData(app, "dev_motion"))
        assertEquals(tint(R.color.green), root.findViewById<ImageView>(R.id.motion_switch).colorFilter)
        root.findViewById<View>(R.id.motion_switch).performClick()
        waitFor("off") { latestToast() == "Stop Detection.." }
        assertEquals(ActiveMotionService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        assertEquals(false, SharedPreferenceUtils.getBooleanData(app, "dev_motion"))

        withServerAnswering(500) {
            root.findViewById<View>(R.id.motion_switch).performClick()
            waitFor("the failed request") { latestToast() == app.getString(R.string.failed_req) }
            assertFalse(progressShowing())
            assertEquals(false, SharedPreferenceUtils.getBooleanData(app, "dev_motion"))
        }
    }

    @Test
    fun answersArrivingAfterTheAppClosedAreDropped() {
        signInHere()
        addAccelerometer()
        grantLocationAndCamera()
        val gate = CountDownLatch(1)
        withServerAnswering(200, "[]", gate) {
            val controller = launchMain()
            settings(controller.get()).findViewById<View>(R.id.motion_switch).performClick()
            controller.pause().stop().destroy()
            gate.countDown()
            waitForRequests()
            idle()
        }
    }

    @Test
    fun twoSpikesReportMotionOnceAndOneSpikeNothing() {
        val me = signInHere()
        val watcher = phoneOf(me, "1", "Pocket phone")
        addAccelerometer()
        val service = Robolectric.buildService(ActiveMotionService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("Motion detection is ON!", shadowOf(notification).contentText.toString())
        val alerts = { json("fetchAlerts.php", "dev_id" to watcher.devId).asJsonArray }
        val reading = { z: Float ->
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(floatArrayOf(0f, 0f, z)).build())
            idle()
        }
        reading(30f); reading(9.81f)
        waitForRequests()
        assertEquals(0, alerts().size())
        reading(30f)
        waitFor("the report") { alerts().size() == 1 }
        val alert = alerts()[0].asJsonObject
        assertEquals("Motion detected", alert["title"].asString)
        assertEquals(me.devId, alert["sender_id"].asString)
    }

    @Test
    fun statusStampAlarmIsSetCancelledAndStampsOnline() {
        val me = signInHere()
        post("updateStatusNew.php", "user_id" to me.userId, "dev_id" to me.devId, "status" to "0", "time_zone" to "UTC")
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        activity.startReceiver()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(5000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 1000.0)
        alarms.fireAlarm(alarm)
        waitFor("the stamp") { seenByOther(me)!!["status"].asString == "1" }

        activity.startReceiver()
        activity.stopReceiver()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun networkWorkerLogsTheStateAndSucceeds() {
        val executor = Executors.newSingleThreadExecutor()
        WorkManager.initialize(app, Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build())
        val request = OneTimeWorkRequest.Builder(NetworkReceiver::class.java).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request).result.get()
        waitFor("the worker") { work.getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(request.id).get().state)
        assertTrue(ShadowLog.getLogsForTag("test").any { it.type == Log.DEBUG && it.msg == "connected" })
    }
}
