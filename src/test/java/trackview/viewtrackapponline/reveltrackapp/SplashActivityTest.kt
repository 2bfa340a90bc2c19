/*
 * Robolectric tests of SplashActivity: the Start button, the sign-in bottom sheet, the login
 * request and its error toasts, and the ad counter on Start. signInAs plays the whole sign-in:
 * Start opens the sheet, Sign in starts the sign-in intent, and the test answers that intent with
 * chosenAccount, whose KEY_ACCOUNT_NAME GoogleSignIn reads as the account. The login answer comes
 * back on OkHttp threads, so each outcome is polled with waitFor on a toast or on a started
 * activity.
 */
package trackview.viewtrackapponline.reveltrackapp

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.activities.SplashActivity
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** Start -> sheet -> Sign in -> the account chooser answers with [email]. */
    private fun signInAs(email: String): SplashActivity {
        // Each call gives the phone a new ANDROID_ID before the activity is built.
        setAndroidId(unique("android-"))
        val activity = splash()
        activity.findViewById<View>(R.id.btn_start).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.btn_sign_in)!!.performClick()
        // The intent started last is the sign-in request. receiveResult answers it with RESULT_OK,
        // as if the account chooser had returned.
        val signIn = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, chosenAccount(email))
        return activity
    }

    @Test
    fun opensWithStartAndSignInSheetShowsBrandAndModel() {
        val activity = splash()
        assertEquals("Start", activity.findViewById<MaterialButton>(R.id.btn_start).text.toString())
        activity.findViewById<View>(R.id.btn_start).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // Brand and model are joined with no space here, unlike MainActivity's drawer header.
        assertEquals(Build.BRAND + Build.MODEL, sheet.findViewById<TextView>(R.id.tv_device)!!.text.toString())
    }

    @Test
    fun signInSavesTheSessionAndOpensMain() {
        val email = unique("ann") + "@example.com"
        val activity = signInAs(email)
        var next: android.content.Intent? = null
        waitFor("MainActivity") { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The server keeps one user id per e-mail, so registering the same address again returns
        // the id the app saved.
        assertEquals(register(email).userId, SharedPreferenceUtils.getStringData(app, "user_id"))
        assertTrue(SharedPreferenceUtils.getStringData(app, "dev_id")!!.isNotEmpty())
        assertEquals(email, SharedPreferenceUtils.getStringData(app, "user_email"))
        assertTrue(SharedPreferenceUtils.getBooleanData(app, "is_login"))
    }

    @Test
    fun signInErrorsAreToastedAndNothingIsSaved() {
        // the server refuses an account name that is no e-mail address
        val refused = signInAs("not-an-address")
        // "not-an-address" has no "@", so the server answers with an error whose message becomes
        // the toast.
        waitFor("the server's answer") { latestToast() != null }
        assertEquals("A valid e-mail is required", latestToast())
        assertNull(shadowOf(refused).nextStartedActivity)

        // A temporary server answers every request with HTTP 500 and is removed again after the
        // block.
        withServerAnswering(500) {
            val failed = signInAs(unique("cy") + "@example.com")
            waitFor("the failed request") { latestToast() == app.getString(R.string.failed_req) }
            // The latest dialog, the progress one, must be dismissed after the failure.
            assertFalse(progressShowing())
            assertNull(shadowOf(failed).nextStartedActivity)
        }

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the login never reaches the server. The is_login check at the
        // end shows that none of the three attempts saved a session.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = signInAs(unique("bob") + "@example.com")
        waitFor("no internet") { latestToast() == app.getString(R.string.no_internet) }
        assertNull(shadowOf(offline).nextStartedActivity)
        assertFalse(SharedPreferenceUtils.getBooleanData(app, "is_login"))
    }

    @Test
    fun startWhenSignedInOpensMainAndCountsTowardsAnAd() {
        signInHere()
        val first = splash()
        first.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)

        // The first Start counted once, so LIMIT - 1 more increments bring the counter to LIMIT
        // and mark it complete.
        repeat(AdsCounterUtils.LIMIT - 1) { AdsCounterUtils().incrementCounter(app) }
        assertTrue(AdsCounterUtils().checkIfCounterCompleted(app))
        val second = splash()
        second.findViewById<View>(R.id.btn_start).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        // The counter is no longer complete after the second Start, even though no ad loaded and
        // MainActivity opened anyway.
        assertFalse(AdsCounterUtils().checkIfCounterCompleted(app))

        // a loaded ad that fails to show still lets MainActivity open
        repeat(AdsCounterUtils.LIMIT) { AdsCounterUtils().incrementCounter(app) }
        val third = splash()
        // Setting mInterstitialAd by hand gives Start an ad to show, and showing it then fails.
        third.mInterstitialAd = adThatFailsToShow()
        third.findViewById<View>(R.id.btn_start).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(third).nextStartedActivity.component!!.className)
        // The failed ad is dropped after the failure, so it is not shown again.
        assertNull(third.mInterstitialAd)
    }
}
