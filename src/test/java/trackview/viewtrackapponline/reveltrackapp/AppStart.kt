package trackview.viewtrackapponline.reveltrackapp

import android.app.Activity
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.activities.SplashActivity

/** The README's start command: launches the app in Robolectric against the server stand-in,
 *  signs in with the account named by -Daccount and prints each screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val account = System.getProperty("account") ?: "user@example.com"
        setAndroidId("start-" + account)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("SplashActivity shows: " + screenText(splash))
        splash.findViewById<android.view.View>(R.id.btn_start).performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        println("Start opened the sign-in sheet: " + screenText(sheet.window!!.decorView))
        sheet.findViewById<android.view.View>(R.id.btn_sign_in)!!.performClick()
        idle()
        val signIn = shadowOf(splash).nextStartedActivityForResult
        println("Sign in asked for an account; chosen: $account")
        shadowOf(splash).receiveResult(signIn.intent, Activity.RESULT_OK, chosenAccount(account))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: android.content.Intent? = null
        waitFor("the sign-in answer") { ShadowToast.shownToastCount() > 0 }
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        waitFor("MainActivity") { next = app.nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        println("MainActivity shows: " + screenText(main))
        val other = register(account)
        println("The server, asked by another phone of $account: " +
            post("getOnlineDevices.php", "user_id" to other.userId, "dev_id" to other.devId))
    }
}
