/*
 * Runs the app's main screen: it picks the start destination of the navigation graph from the
 * location and camera permission state, sets up the toolbar and side drawer, and shows or hides
 * the header bar for each destination. On every resume and stop it sends the device's online
 * status ("1" or "0") to the server, with the user and device ids read from shared preferences.
 * The drawer's settings and logout items and the logout dialog's cancel button can show an
 * interstitial ad first. When they do, the real action runs from the ad's dismiss or failure
 * callback, and the shared mInterstitialAd reference is cleared once that ad has been used. Logout
 * queues a server request, clears the local session, signs out, stops ActiveMotionService and
 * opens SplashActivity.
 */
package trackview.viewtrackapponline.reveltrackapp.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject

import java.io.IOException
import java.util.HashMap
import java.util.TimeZone

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.services.ActiveMotionService
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Listens for navigation destination changes to update the header, and for drawer menu selections,
 * so this activity is passed as both listeners in onCreate and setNavigationDrawer.
 */
class MainActivity : BaseActivity(), NavController.OnDestinationChangedListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate from the NavHostFragment and always used with !!, so any use before onCreate
     * has run would throw.
     */
    var navController: NavController? = null
    var nav: NavigationView? = null
    /**
     * Created in setNavigationDrawer; both it and drawerLayout are dereferenced with !! in the
     * drawer click handlers.
     */
    var toggle: ActionBarDrawerToggle? = null
    var drawerLayout: DrawerLayout? = null
    var isTerms: Boolean = false
    var id: Int? = null

    /**
     * The order matters: the window feature must be requested before setContentView, views exist
     * only after it, and the destination listener is added before setGraph so it also fires for
     * the start destination and sets the header for the first screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the light theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Android requires window features to be requested before content is set; calling this
        // after setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.activity_main)

        loadAdmobInters()

        val logoutButton = findViewById<ImageView>(R.id.logout)
        logoutButton.setOnClickListener {
            showLogoutDialog()
        }


        val navHostFragment =
            this@MainActivity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        val inflater = navController!!.navInflater
        val graph = inflater.inflate(R.navigation.mobile_navigation)
        isTerms = SharedPreferenceUtils.getBooleanData(this@MainActivity, "is_accepted")

        graph.setStartDestination(R.id.policyFragment)
        // Home is the start screen only when both permissions are granted. For example, location
        // granted but camera denied gives policyFragment.
        if (isPermissionsGranted())
            graph.setStartDestination(R.id.navigation_home)
        else
            graph.setStartDestination(R.id.policyFragment)
        navController!!.addOnDestinationChangedListener(this)
        navController!!.setGraph(graph, null)

        setNavigationDrawer()
        updateToken()
    }

    /**
     * Returns true only if fine location and camera are both granted; if either is denied the
     * result is false.
     */
    private fun isPermissionsGranted(): Boolean {
        val locationPermission = ContextCompat.checkSelfPermission(
            this@MainActivity,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )
        val cameraPermission = ContextCompat.checkSelfPermission(
            this@MainActivity,
            android.Manifest.permission.CAMERA
        )
        return locationPermission == PackageManager.PERMISSION_GRANTED && cameraPermission == PackageManager.PERMISSION_GRANTED
    }


    private fun setNavigationDrawer() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        nav = findViewById(R.id.navmenu)
        drawerLayout = findViewById(R.id.drawer)
        // Links the drawer to the toolbar; the two strings are the accessibility descriptions for
        // the open and close actions.
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close)
        // Context.getColor(int) exists from API 23; older devices fall back to the deprecated
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggle!!.drawerArrowDrawable.color = this.getColor(R.color.white)
        } else {
            @Suppress("DEPRECATION")
            toggle!!.drawerArrowDrawable.color = this.resources.getColor(R.color.white)
        }
        drawerLayout!!.addDrawerListener(toggle!!)
        // Makes the indicator match the drawer's current open or closed state.
        toggle!!.syncState()
        nav!!.setNavigationItemSelectedListener(this@MainActivity)
        // With the default indicator off, the toolbar shows the ic_menu drawable set below, and
        // taps on it go to toolbarNavigationClickListener instead of the toggle's own handling.
        toggle!!.isDrawerIndicatorEnabled = false // disable default icon
        val drawable = ResourcesCompat.getDrawable(this.resources, R.drawable.ic_menu, this.theme)
        toggle!!.setHomeAsUpIndicator(drawable)
        // Toggles the drawer by hand: it closes it if any part is visible and opens it otherwise.
        toggle!!.toolbarNavigationClickListener = View.OnClickListener { // Handle your menu button click here
            if (drawerLayout!!.isDrawerVisible(GravityCompat.START))
                drawerLayout!!.closeDrawer(GravityCompat.START)
            else
                drawerLayout!!.openDrawer(GravityCompat.START)
        }
        // The drawer header shows the device brand and model plus the email saved under
        // "user_email".
        val headerView = nav!!.getHeaderView(0)
        val name = headerView.findViewById<TextView>(R.id.name)
        name.text = Build.BRAND + " " + Build.MODEL
        val email = headerView.findViewById<TextView>(R.id.email)
        email.text = SharedPreferenceUtils.getStringData(this@MainActivity, "user_email")
    }


    /**
     * Reports status "1" each time the activity returns to the foreground. The location check runs
     * on API 23+ only when fine location is granted; below API 23 permissions are granted at
     * install, so it always runs.
     */
    override fun onResume() {
        super.onResume()
        updateDevStatus("1")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                isLocationEnable()
            }
        } else {
            isLocationEnable()
        }
    }


    /**
     * Reports status "0" whenever the activity stops being visible, which pairs with the "1" sent
     * in onResume.
     */
    override fun onStop() {
        updateDevStatus("0")
        super.onStop()
    }

    /**
     * Hides the header on the policy, device settings, settings and map screens and shows it on
     * home; any other destination id leaves its visibility as it was.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        val header = findViewById<LinearLayout>(R.id.header)

        when (destination.id) {

            R.id.policyFragment -> {
                header.visibility = View.GONE
            }
            R.id.devSettingFragment -> {
                header.visibility = View.GONE
            }
            R.id.settingFragment -> {
                header.visibility = View.GONE
            }
            R.id.mapsFragment -> {
                header.visibility = View.GONE
            }
            R.id.navigation_home -> {
                header.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Rate and feedback open the same store page. The drawer is closed after any item, and
     * returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rate -> rateUs()
            R.id.feedback -> rateUs()
            R.id.share -> shareWithFriend()

            // Settings shows an ad only when the shared ad counter is complete. In that case the
            // counter is reset and navigation waits for the ad callbacks; otherwise the counter is
            // incremented and navigation happens at once.
            R.id.settings -> {
                if (AdsCounterUtils().checkIfCounterCompleted(this@MainActivity)) {
                    AdsCounterUtils().resetCounter(this@MainActivity)
                    if (mInterstitialAd != null) {
                        mInterstitialAd!!.show(this@MainActivity)
                        // The callback is attached right after show(). Navigation to settings runs
                        // only from inside this callback, not after show() returns.
                        mInterstitialAd!!.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    Log.d("TAG", "The ad was dismissed.")
                                    navController!!.navigate(R.id.settingFragment)
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when ad fails to show.
                                    Log.d("TAG", "The ad failed to show.")
                                    // When the ad fails to show, the reference is dropped and the
                                    // dismiss handler is reused, so the user still reaches
                                    // settings.
                                    mInterstitialAd = null
                                    onAdDismissedFullScreenContent()
                                }

                                // Clearing the reference here means later taps take the else
                                // branches until mInterstitialAd is filled again.
                                override fun onAdShowedFullScreenContent() {
                                    // Called when ad is shown.

                                    mInterstitialAd = null
                                    Log.d("TAG", "The ad was shown.")
                                }
                            }
                    } else {
                        navController!!.navigate(R.id.settingFragment)
                    }
                } else {
                    AdsCounterUtils().incrementCounter(this@MainActivity)
                    navController!!.navigate(R.id.settingFragment)
                }
            }

            // Unlike settings, logout shows a loaded ad on every tap with no counter, and the
            // confirmation dialog opens only after the ad closes or fails.
            R.id.logout -> {
                if (mInterstitialAd != null) {
                    mInterstitialAd!!.show(this@MainActivity)
                    mInterstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d("TAG", "The ad was dismissed.")
                                showLogoutDialog()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                Log.d("TAG", "The ad failed to show.")
                                mInterstitialAd = null
                                onAdDismissedFullScreenContent()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                mInterstitialAd = null
                                Log.d("TAG", "The ad was shown.")
                            }
                        }
                } else {
                    showLogoutDialog()
                }
            }
        }
        drawerLayout!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The dialog is created first and then given the inflated view. Its window background is made
     * transparent so only the layout's own background shows.
     */
    private fun showLogoutDialog() {
        // Inflate dialog layout
        val builder = MaterialAlertDialogBuilder(this)
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.dialog_logout, null)
        val dialog = builder.create()
        dialog.setView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val cancelBtn = view.findViewById<Button>(R.id.cancel)
        val okBtn = view.findViewById<Button>(R.id.ok)

        // Dismisses the dialog before logging out, so it does not outlive this activity when the
        // splash screen starts.
        okBtn.setOnClickListener {
            dialog.dismiss()
            logout()
        }
        cancelBtn.setOnClickListener {
            // The dialog stays open under the ad and is dismissed once the ad is closed or fails to show.
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(this@MainActivity)
                mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        Log.d("TAG", "The ad was dismissed.")
                        dialog.dismiss()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        Log.d("TAG", "The ad failed to show.")
                        mInterstitialAd = null
                        onAdDismissedFullScreenContent()
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        mInterstitialAd = null
                        Log.d("TAG", "The ad was shown.")
                    }
                }
            } else {
                dialog.dismiss()
            }
        }

        dialog.show()
    }

    /**
     * logoutReq builds its request map from the stored user_id and dev_id right away, before
     * SharedPreferenceUtils.logout runs on the next line. The server result is not awaited, so the
     * local sign-out and the move to SplashActivity go ahead whatever the server replies.
     */
    private fun logout() {
        showToastShort("Logged out!")
        logoutReq()
        SharedPreferenceUtils.logout(this)
        auth.signOut()
        mGoogleSignInClient.signOut()
        stopService(Intent(this@MainActivity, ActiveMotionService::class.java))
        startNewActivity(SplashActivity(), this@MainActivity)
    }

    private fun logoutReq() {
        val map = HashMap<String, String>()
        map["user_id"] =
            SharedPreferenceUtils.getStringData(this@MainActivity, "user_id").toString()
        map["dev_id"] =
            SharedPreferenceUtils.getStringData(this@MainActivity, "dev_id").toString()
        // Throws if RetrofitInstance.retrofitInstance is null.
        val service =
            RetrofitInstance.retrofitInstance!!.create(
                DataServiceInterface::class.java
            )
        // Runs asynchronously. The reply is only logged, and nothing in the logout flow depends on
        // it.
        service.logoutReq(map).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(
                call: Call<JsonObject?>,
                response: Response<JsonObject?>
            ) {
                if (response.isSuccessful) {
                    try {
                        if (response.body() != null) {
                            // The Gson body is turned back into JSON text and parsed again with
                            // org.json. optBoolean gives false when "error" is absent, and both
                            // branches only log "message".
                            val jsonObject = JSONObject(response.body().toString())
                            if (jsonObject.optBoolean("error")) {
                                Log.d(
                                    "test",
                                    jsonObject.optString("message")
                                )
                            } else {
                                Log.d("test", jsonObject.optString("message"))
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // A network or conversion failure is only printed; no retry is made and the user is
            // not told.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                t.printStackTrace()
                Log.d("test", Unit.toString())
            }
        })
    }

    /**
     * Opens the system chooser to send a plain-text recommendation with a fixed subject and body.
     */
    private fun shareWithFriend() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val shareSubject = "Track View"
        val shareBody =
            "\nLet me recommend you this application\n\n" + "https://play.google.com/store/apps/details?id=com.google.android.datatransport" + "\n\n"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(shareIntent, "Select"))
    }


    /**
     * Builds the store page URL from this app's own packageName, so it follows the installed
     * application id.
     */
    private fun rateUs() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
        )
    }

    /**
     * Sends user_id, dev_id, the device's default time zone id (for example "Asia/Kolkata") and
     * the given status. onResume passes "1" and onStop passes "0".
     */
    private fun updateDevStatus(status: String) {
        val map = HashMap<String, String>()
        map["user_id"] =
            SharedPreferenceUtils.getStringData(this@MainActivity, "user_id").toString()
        map["dev_id"] =
            SharedPreferenceUtils.getStringData(this@MainActivity, "dev_id").toString()
        map["time_zone"] = TimeZone.getDefault().id
        map["status"] = status

        val service =
            RetrofitInstance.retrofitInstance!!.create(
                DataServiceInterface::class.java
            )
        // Queued asynchronously, so onStop does not wait for the "0" status to reach the server
        // before the activity stops.
        service.updateStatus(map).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(
                call: Call<JsonObject?>,
                response: Response<JsonObject?>
            ) {
                if (response.isSuccessful) {
                    try {
                        if (response.body() != null) {
                            // Same handling as logoutReq: the body is reparsed as JSON, and the
                            // "error" flag only decides which log line prints the message.
                            val jsonObject = JSONObject(response.body().toString())
                            if (jsonObject.optBoolean("error")) {
                                Log.d(
                                    "test",
                                    jsonObject.optString("message")
                                )
                            } else {
                                Log.d("test", jsonObject.optString("message"))
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            // A failed status update is printed and then dropped; the next onResume or onStop
            // sends a new one.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                t.printStackTrace()
                Log.d("test", Unit.toString())
            }
        })
    }


}
