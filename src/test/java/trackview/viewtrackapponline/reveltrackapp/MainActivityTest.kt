/*
 * Robolectric tests of MainActivity that run the real activity and check the fragment it shows,
 * its dialogs, the intents it starts, the preferences it writes and what the server then reports.
 * Each test first signs in locally through signInHere, which registers the device at the server
 * and writes the login preferences, and may grant the two permissions, all before launchMain
 * creates the activity. Server-side effects are read through seenByOther, as a second registered
 * device of the same account would see them. Because server answers come back on OkHttp threads,
 * those checks poll with waitFor instead of asserting once.
 */
package trackview.viewtrackapponline.reveltrackapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.activities.SplashActivity
import trackview.viewtrackapponline.reveltrackapp.fragments.HomeFragment
import trackview.viewtrackapponline.reveltrackapp.fragments.PolicyFragment
import trackview.viewtrackapponline.reveltrackapp.fragments.SettingsFragment
import trackview.viewtrackapponline.reveltrackapp.services.ActiveMotionService
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Preferences and shadow state start fresh for each test, but server state carries over, so the
 * unique e-mail that signInHere picks by default keeps each test's account apart.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Runs the drawer's slide to its end (nothing draws frames in the host). */
    private fun settle(drawer: DrawerLayout) {
        // Each round lets 500 ms of main-looper time pass and then steps the drawer's drag
        // animation by hand. Three rounds are enough for either an open or a close to reach its
        // end.
        repeat(3) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            drawer.computeScroll()
        }
        idle()
    }

    private fun drawerItem(main: MainActivity, id: Int) {
        // performIdentifierAction runs the same handler as tapping the drawer entry, and idle()
        // then runs the fragment change or dialog that the handler posted.
        main.findViewById<NavigationView>(R.id.navmenu).menu.performIdentifierAction(id, 0)
        idle()
    }

    @Test
    fun mainScreenHasToolbarDrawerAndHeaderOnHomeOnly() {
        val me = signInHere()
        grantLocationAndCamera()
        val main = launchMain().get()
        // HomeFragment comes first only because both permissions were granted before launch.
        // policyAcceptOpensHomeOnlyWhenBothPermissionsAreGranted launches without them and gets
        // PolicyFragment.
        assertTrue(main.current is HomeFragment)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.header).visibility)
        val header = main.findViewById<NavigationView>(R.id.navmenu).getHeaderView(0)
        // The header joins brand and model with a space, while the splash sheet's tv_device shows
        // them with none.
        assertEquals(Build.BRAND + " " + Build.MODEL, header.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(me.email, header.findViewById<TextView>(R.id.email).text.toString())

        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The first ImageButton among the toolbar's children is taken as the drawer's menu icon.
        val menuIcon = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        menuIcon.performClick(); settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        menuIcon.performClick(); settle(drawer)
        // isDrawerVisible is used here instead of isDrawerOpen, so the drawer must be fully off
        // screen and not merely closing.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))

        drawerItem(main, R.id.settings)
        assertTrue(main.current is SettingsFragment)
        // The header shows on Home only and is GONE once another fragment is chosen.
        assertEquals(View.GONE, main.findViewById<View>(R.id.header).visibility)
    }

    @Test
    fun policyAcceptOpensHomeOnlyWhenBothPermissionsAreGranted() {
        signInHere()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        val granted = PackageManager.PERMISSION_GRANTED
        // Each answer lists results in the same order as permissions, location then camera. The
        // first round denies camera and the second grants both.
        for (answer in listOf(intArrayOf(granted, PackageManager.PERMISSION_DENIED), intArrayOf(granted, granted))) {
            val main = launchMain().get()
            // Even with is_accepted saved by the first round, the second launch still opens on
            // PolicyFragment, because no permission was ever granted to the app.
            assertTrue(main.current is PolicyFragment)
            assertEquals(View.GONE, main.findViewById<View>(R.id.header).visibility)
            main.findViewById<View>(R.id.btn_accept).performClick()
            assertTrue(SharedPreferenceUtils.getBooleanData(app, "is_accepted"))
            val request = shadowOf(main).lastRequestedPermission
            assertEquals(permissions.toList(), request.requestedPermissions.toList())
            // The shadow only records the request, so the test delivers the answer itself, using
            // the recorded request code.
            main.onRequestPermissionsResult(request.requestCode, permissions, answer)
            idle()
            // Location is granted in both rounds, so only the camera result decides: [granted,
            // denied] gives false and [granted, granted] gives true.
            assertEquals(answer[1] == granted, main.current is HomeFragment)
        }
    }

    @Test
    fun resumeSendsOnlineAndStopSendsOffline() {
        val me = signInHere()
        val controller = launchMain()
        waitFor("online") { seenByOther(me)?.get("status")?.asString == "1" }
        // pause() must come before stop() to keep the lifecycle order; reaching stop is what sends
        // status "0".
        controller.pause().stop()
        waitFor("offline") { seenByOther(me)?.get("status")?.asString == "0" }
    }

    @Test
    fun aNewPushTokenIsSentOnceAndSaved() {
        val me = signInHere()
        launchMain()
        // This polls until the push token has been saved under dev_token. A missing key fails the
        // test through !!.
        waitFor("dev_token") { SharedPreferenceUtils.getStringData(app, "dev_token")!!.isNotEmpty() }
        val token = SharedPreferenceUtils.getStringData(app, "dev_token")!!
        assertEquals(token, seenByOther(me)!!["token"].asString)

        // the same token is not sent again: what the server holds stays as set here
        post("refreshToken.php", "user_id" to me.userId, "dev_id" to me.devId, "token" to "set-elsewhere")
        // The second launch runs in the same process and gets the same push token, which is
        // already saved under dev_token.
        launchMain()
        // Waiting until no request is in flight keeps a late refreshToken call from slipping in
        // after the assertion and going unseen.
        waitForRequests()
        assertEquals("set-elsewhere", seenByOther(me)!!["token"].asString)
    }

    @Test
    fun logoutCancelKeepsTheSessionAndOkClearsItAndOpensSplash() {
        val me = signInHere()
        // The e-mail serves as the ID token, so Firebase has a current user that logout must
        // clear.
        FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(me.email, null))
        grantLocationAndCamera()
        val main = launchMain().get()
        waitFor("online") { seenByOther(me)?.get("status")?.asString == "1" }

        // The logout button in the layout and the logout drawer item both open the same
        // confirmation dialog.
        main.findViewById<View>(R.id.logout).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(SharedPreferenceUtils.getBooleanData(app, "is_login"))

        // With a loaded interstitial set, pressing OK goes through the ad's failed-to-show
        // callback, and the logout must still finish from there.
        main.mInterstitialAd = adThatFailsToShow()
        drawerItem(main, R.id.logout)
        dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ok).performClick()
        assertFalse(SharedPreferenceUtils.getBooleanData(app, "is_login"))
        // user_id is overwritten with an empty string rather than removed.
        assertEquals("", SharedPreferenceUtils.getStringData(app, "user_id"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        val app = shadowOf(main.application)
        // Logout both stops ActiveMotionService and starts SplashActivity, and the server sees the
        // device go offline.
        assertEquals(ActiveMotionService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(SplashActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        waitFor("offline") { seenByOther(me)?.get("status")?.asString == "0" }
    }

    @Test
    fun rateFeedbackAndShare() {
        signInHere()
        grantLocationAndCamera()
        val main = launchMain().get()
        val app = shadowOf(main.application)
        val store = "https://play.google.com/store/apps/details?id=" + main.packageName
        // Rate and feedback both open the same store page for this package.
        for (item in listOf(R.id.rate, R.id.feedback)) {
            drawerItem(main, item)
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(store, intent.dataString)
        }
        drawerItem(main, R.id.share)
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent is wrapped in a chooser and read back from EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details"))
    }

    @Test
    fun backOnHomeAsksAndYesClosesTheApp() {
        signInHere()
        grantLocationAndCamera()
        val main = launchMain().get()
        // The dispatcher is used so that any registered back callback runs, as with a system back
        // press.
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = latestAlertDialog()
        assertTrue(dialog.isShowing)
        // The activity keeps running until the dialog's positive button is pressed.
        assertFalse(main.isFinishing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }
}
