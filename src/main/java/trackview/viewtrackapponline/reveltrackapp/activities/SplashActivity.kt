/*
 * Decides where a tap on the start button leads: a user whose "is_login" flag is set goes on to
 * MainActivity, and anyone else is offered Google sign-in in a bottom sheet. Sign-in runs as a
 * chain: the activity-result callback takes a Google ID token, firebaseAuthWithGoogle exchanges it
 * for a Firebase user, and backEndRequest registers that user with the backend through Retrofit. A
 * successful backend reply stores the user id, device id, e-mail and the login flag, so the next
 * tap takes the logged-in path. The progress indicator shown once the Google account is obtained
 * is dismissed by the later failure or response handlers.
 */
package trackview.viewtrackapponline.reveltrackapp.activities

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils
import java.io.IOException

class SplashActivity : BaseActivity() {

    var btn_start: MaterialButton? = null
    /**
     * Set to a fresh MainActivity instance only to be handed to showAd.
     */
    var activity: Activity? = null
    var device: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The interstitial load is requested at creation, before the start button can be tapped.
        loadAdmobInters()

        btn_start = findViewById(R.id.btn_start)
        btn_start!!.setOnClickListener {
            // The flag is written true only by backEndRequest, after a successful backend reply
            // that has no error flag.
            if (SharedPreferenceUtils.getBooleanData(this, "is_login")) {
                // When the counter check passes, the ad path is taken; otherwise the counter is
                // incremented and MainActivity opens directly, so ads appear only on some taps.
                if (AdsCounterUtils().checkIfCounterCompleted(this)) {
                    runOnUiThread {
                        activity = MainActivity()
                        showAd(activity!!)
                    }
                } else {
                    AdsCounterUtils().incrementCounter(this)
                    startNewActivity(MainActivity(), this)
                    // Finishing removes the splash from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                }
            } else {
                showSignInDialog()
            }
        }
    }

    private fun showSignInDialog() {
        val bottomSheetDialog =
            BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)
        val view =
            LayoutInflater.from(applicationContext).inflate(R.layout.layout_bottom_sheet, null)

        // Brand and model are joined with no separator here (for example "google" and "Pixel 7"
        // give "googlePixel 7"), unlike dev_name, which adds a space.
        view.findViewById<TextView>(R.id.tv_device).text =
            Build.BRAND + Build.MODEL
        view.findViewById<View>(R.id.btn_sign_in).setOnClickListener { v: View? ->
            bottomSheetDialog.dismiss()
            val signInIntent = mGoogleSignInClient.signInIntent
            startForResult.launch(signInIntent)
        }


        // A transparent window lets only the inflated layout's own background show.
        bottomSheetDialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )

        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * As a property initializer this registration runs while the activity is constructed, before
     * it is started, which AndroidX requires of registerForActivityResult.
     */
    private val startForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val intent = result.data

            // A result other than RESULT_OK, such as a cancelled picker, is ignored; no progress
            // has been shown yet, so nothing needs dismissing.
            if (result.resultCode == RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                try {
                    // getResult rethrows a failed task's ApiException, which the catch below only
                    // logs.
                    val account = task.getResult(
                        ApiException::class.java
                    )!!
                    Log.d("test", "firebaseAuthWithGoogle:" + account.id)
                    showProgress()
                    firebaseAuthWithGoogle(account.idToken!!)
                } catch (e: ApiException) {
                    Log.w("test", "Google sign in failed", e)
                }
            }
        }

    private fun firebaseAuthWithGoogle(idToken: String) {
        // Only the Google ID token is used; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        // Passing the activity scopes the listener to it, so the listener is removed when the
        // activity stops.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    Log.d("test", "signInWithCredential:success")
                    val user = auth.currentUser
                    if (user != null) {
                        backEndRequest(user)
                    }
                } else {
                    // Dismisses the progress shown after the Google account was obtained.
                    dismissProgress()
                    showToastShort(task.exception.toString())
                }
            }
    }

    private fun backEndRequest(user: FirebaseUser) {

        var mail = user.email
        // When offline, no request is made and the progress is dismissed so the user can try
        // again.
        if (!isInternetAvailable(this)) {
            showToastShort(getString(R.string.no_internet))
            dismissProgress()
        } else {

            // Fall back to the e-mail of the last linked provider
            if (mail == null) {
                // Each pass overwrites mail, so a later provider with no e-mail replaces an
                // earlier one's address with null.
                for (profile in user.providerData) {
                    mail = profile.email
                }
            }

            val params: MutableMap<String, String> = java.util.HashMap()

            // String templating turns a null mail into the literal text "null".
            params["gmail"] = "$mail"
            params["dev_name"] = Build.BRAND + " " + Build.MODEL
            params["mac_id"] = getAndroidId()

            val retrofit = RetrofitInstance.retrofitInstance
            val service = retrofit!!.create(DataServiceInterface::class.java)
            val call = service.loginRequest(params)
            // Retrofit on Android delivers these callbacks on the main thread, so the toasts and
            // progress calls can run directly.
            call.enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>
                ) {
                    // A non-2xx status or an empty body is routed to onFailure as an
                    // HttpException, giving the same toast and sign-out.
                    if (response.isSuccessful && response.body() != null) {
                        try {
                            if (response.body() != null) {

                                // The Gson tree is serialized back to JSON text and reparsed with
                                // org.json; optBoolean gives false when "error" is absent, so a
                                // reply without the flag is treated as success.
                                val jsonObject = JSONObject(response.body().toString())

                                // On a reported error the Firebase user stays signed in, because
                                // signOut runs only in onFailure.
                                if (jsonObject.optBoolean("error")) {

                                    dismissProgress()
                                    showToastLong(jsonObject.optString("message"))

                                } else {

                                    dismissProgress()
                                    showToastLong(jsonObject.optString("message"))


                                    val userid = jsonObject.optString("userid")
                                    // optString gives an empty string for a missing key, so an
                                    // empty id can be stored.
                                    SharedPreferenceUtils.saveData(this@SplashActivity, "user_id", userid)
                                    val devid = jsonObject.optString("devid")
                                    SharedPreferenceUtils.saveData(this@SplashActivity, "dev_id", devid)
                                    SharedPreferenceUtils.saveData(this@SplashActivity, "user_email", "${mail}")
                                    SharedPreferenceUtils.saveData(this@SplashActivity, "is_login", true)
                                    startNewActivity(MainActivity(), this@SplashActivity)

                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            dismissProgress()
                        }
                    } else {
                        onFailure(call, HttpException(response))
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    showToastShort(getString(R.string.failed_req))
                    // Clears the Firebase session so a failed registration does not leave a
                    // Firebase user signed in.
                    Firebase.auth.signOut()

                    dismissProgress()
                }
            })
        }
    }
}
