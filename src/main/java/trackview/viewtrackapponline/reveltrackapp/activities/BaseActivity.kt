/*
 * A base activity that other screens extend to share sign-in setup, connectivity and GPS checks,
 * device identifiers, push-token syncing, progress dialogs, a wake-up alarm and interstitial ads.
 * onCreate builds the Firebase auth and Google sign-in client before any subclass code runs. For
 * token syncing, updateToken fetches the messaging token, compares it with the stored "dev_token"
 * preference, and hands it to refreshTokenCall only when the two differ; refreshTokenCall stores
 * it after a successful reply. For ads, loadAdmobInters fills mInterstitialAd and showAdmobInters
 * uses it and reloads it, so loading must come first for an ad to appear. The two progress-dialog
 * pairs keep separate state: showProgress(message) goes with hideProgress, and showProgress() goes
 * with dismissProgress.
 */
package trackview.viewtrackapponline.reveltrackapp.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject

import java.io.IOException
import java.net.NetworkInterface
import java.util.Collections

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import smsbackup.smsrestore.myapplication.LiveAds
import smsbackup.smsrestore.myapplication.SharedPrefUtils

import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.broadcast.UpdateStamp
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.GPSTrackerClass
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Declared open so subclasses can override the ad methods.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Assigned only by isLocationEnable, so it must run before any other code reads this field.
     */
    lateinit var tracker: GPSTrackerClass
    lateinit var auth: FirebaseAuth
    lateinit var mGoogleSignInClient:GoogleSignInClient
    /**
     * Null means no ad is ready. It is set when a load succeeds and cleared when an ad is shown or
     * fails to show.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds the dialog from the message-based showProgress, which replaces it on each call.
     */
    private var alertDialog:AlertDialog?=null

    /**
     * Set only by the no-argument showProgress, so calling dismissProgress first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressDialog: ProgressDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass is forced into the light theme, whatever the system night setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        auth= Firebase.auth
        // Requests an ID token tied to the web client id from resources, plus the email, for the
        // sign-in client built below.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this@BaseActivity, gso)
        LiveAds.getLiveAds(this@BaseActivity,packageName)
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport. A
     * network with any other transport, or no active network, gives false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            val network = connectivity.activeNetwork ?: return false
            val activeNetwork = connectivity.getNetworkCapabilities(network) ?: return false

            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        }else{
            // The early return covers the case with no active network. On these older APIs only
            // isConnected is checked.
            val networkInfo: NetworkInfo? = connectivity.activeNetworkInfo ?: return false
            return networkInfo?.isConnected == true
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it, so the user must pick Settings or
     * Cancel.
     */
    private fun showSettingsAlert() {
        val builder = MaterialAlertDialogBuilder(this@BaseActivity)
        builder.setTitle("GPS Settings")
        builder.setMessage("GPS is not enabled. Do you want to enable your Location?")
        builder.setCancelable(false)
        builder.setPositiveButton(
            "Settings"
        ) { dialog, which ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startForResult.launch(intent)
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
        builder.show()
    }

    /**
     * The launcher is registered when the property is initialized, because the Activity Result API
     * requires registration before the activity reaches STARTED.
     */
    private val startForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            result.resultCode
        }
    /**
     * Any failure while building or starting the chooser is only printed, and the user sees
     * nothing.
     */
    fun shareApp(){
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.app_name) + "\n\n" + "https://play.google.com/store/apps/details?id=com.google.android.datatransport"
            )
            startActivity(Intent.createChooser(shareIntent, "Choose one"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each call creates a new tracker and shows the settings dialog when it reports that location
     * can't be obtained.
     */
    fun isLocationEnable(){
        tracker= GPSTrackerClass(this@BaseActivity)
        if (!tracker.canGetLocation()){
            showSettingsAlert()
        }
    }

    fun getAndroidId(): String{
        return Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Only the interface named wlan0 is read, with case ignored. The result is "" when that
     * interface is absent, has no hardware address, or when listing the interfaces throws.
     */
    fun getDeviceMac(): String{
        try{
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = nif.hardwareAddress ?: return ""
                val mac = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, and Formatter
                    // treats a Byte as unsigned here. For example, bytes 0x0A and 0xFF give
                    // "0A:FF:" before the trimming below.
                    mac.append(String.format("%02X:", b))
                }
                if (mac.length > 0) {
                    // Drops the trailing colon, so six bytes give 17 characters.
                    mac.deleteCharAt(mac.length - 1)
                }
                return mac.toString()
            }
        }catch (ex: Exception){
            ex.printStackTrace()
        }
        return ""
    }

    fun updateToken() {
        // The token listener runs asynchronously, so this method returns before any server call is
        // made.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("test", "Token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result.toString()
            Log.d("test", token)

            // An empty stored token and a different token both lead to a refresh, and the
            // comparison ignores case.
            if(SharedPreferenceUtils.getStringData(this@BaseActivity,"dev_token").equals("", ignoreCase = true)){
                refreshTokenCall(token)
            }else{
                if(SharedPreferenceUtils.getStringData(this@BaseActivity,"dev_token").equals(token, ignoreCase = true)){
                    //Nothing To do
                }else{
                    refreshTokenCall(token)
                }
            }
        }
    }
    /**
     * Sends the stored user_id and dev_id together with the new token. The token is stored locally
     * only after the server accepts it, so a failed call leaves the old value and the next
     * updateToken tries again.
     */
    fun refreshTokenCall(token:String) {
        val dataMap: MutableMap<String, String> = HashMap()
        dataMap["user_id"] = SharedPreferenceUtils.getStringData(this@BaseActivity,"user_id").toString()
        dataMap["dev_id"] = SharedPreferenceUtils.getStringData(this@BaseActivity,"dev_id").toString()
        dataMap["token"] = token
        val retrofit = RetrofitInstance.retrofitInstance
        // This throws if RetrofitInstance gives null.
        val dataServiceInterface = retrofit!!.create(DataServiceInterface::class.java)
        val responseCall = dataServiceInterface.refreshToken(dataMap)
        responseCall.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    try {
                        // optBoolean returns false when "error" is missing, so a body without that
                        // field also counts as success.
                        if(response.body()!=null && !JSONObject(response.body().toString()).optBoolean("error")){
                            SharedPreferenceUtils.saveData(this@BaseActivity,"dev_token",token)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // Network failures are dropped without logging, and the stored token stays unchanged.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
        })
    }
    fun showProgress(message:String){
        // Dismisses any dialog already showing so that only one appears at a time.
        hideProgress()
        alertDialog=progressDialog(this,message)
        alertDialog?.setCancelable(false)
        // Skips showing while the activity is finishing, since a dialog shown then would have no
        // live window to attach to.
        if(!isFinishing)
            alertDialog?.show()
    }
    fun hideProgress(){
        if (alertDialog?.isShowing == true){
            alertDialog?.dismiss()
        }
    }
    /**
     * Inflates with this activity's layoutInflater and writes the message into the dynamic_text
     * view of the progress_dialog layout.
     */
    private fun progressDialog(context: Context,message:String): AlertDialog {
        val materialAlertDialogBuilder = MaterialAlertDialogBuilder(context)
        materialAlertDialogBuilder.setCancelable(false)
        val dialogView = layoutInflater.inflate(R.layout.progress_dialog, null)
        materialAlertDialogBuilder.setView(dialogView)
        val dynamicText:MaterialTextView=dialogView.findViewById(R.id.dynamic_text)
        dynamicText.text=message
        return materialAlertDialogBuilder.create()
    }
    /**
     * Schedules one UpdateStamp broadcast 5 s (5 * 1000 ms) from now. RTC_WAKEUP wakes the device,
     * and on M and later the alarm is exact and allowed in idle mode.
     */
    fun startReceiver(){
        val intentTime = Intent(this, UpdateStamp::class.java)
        // stopReceiver builds its lookup with this same request code and intent, so its
        // FLAG_NO_CREATE search matches this alarm.
        val pendingIntentTime = PendingIntent.getBroadcast(this, 16, intentTime, 0)
        val alarmManagerTime = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManagerTime.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (5 * 1000),
                pendingIntentTime
            )
        } else {
            alarmManagerTime[AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 1000)] =
                pendingIntentTime
        }
    }

    fun stopReceiver(){
        val intent = Intent(this, UpdateStamp::class.java)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // FLAG_NO_CREATE returns null when no matching broadcast is pending, so the cancel below
        // is skipped.
        val pendingIntent = PendingIntent.getBroadcast(this, 16, intent,
            PendingIntent.FLAG_NO_CREATE
        )
        if (pendingIntent != null && alarmManager != null) {
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * Only the class of activity is used, and a new instance of it is started. fromActivity is
     * finished after the start call.
     */
    fun startNewActivity(activity:Activity,fromActivity:Activity){
        val intent = Intent(applicationContext, activity.javaClass)
        startActivity(intent)
        fromActivity.finish()
    }

    fun showProgress(){
        // The indeterminate dialog's content is replaced with layout_progress_bar, and its window
        // background is made transparent.
        progressDialog = ProgressDialog.show(this, null, null, true)
        progressDialog.setContentView(R.layout.layout_progress_bar)
        progressDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.setCancelable(false)
    }

    fun dismissProgress(){
        progressDialog.dismiss()
    }

    /**
     * Resets the ad counter, starts the ad flow toward activity, and then finishes this activity
     * at once. Passing a null activity throws.
     */
    open fun showAd(activity:Activity?) {
        AdsCounterUtils().resetCounter(this)
        showAdmobInters(this@BaseActivity,activity!!)
        finish()
        return
    }

    open fun loadAdmobInters() {
        val adRequest = AdRequest.Builder().build()
        // The ad unit id comes from the "inters" preference, with a fixed fallback when that key
        // is absent.
        InterstitialAd.load(this,SharedPrefUtils.getStringData(this@BaseActivity,"inters")?:"no", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.i("TAG", adError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    Log.i("TAG", "onAdLoaded");
                }
            })
    }
    /**
     * The target activity starts only after the ad is dismissed or fails to show, or right away
     * when no ad is loaded. Either also starts loading the next ad.
     */
    open fun showAdmobInters(fromActivity: Activity,toActivity: Activity) {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(fromActivity)
            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    loadAdmobInters()
                    startActivity(Intent(applicationContext, toActivity.javaClass))
                }

                // Clears the ad and reuses the dismissal handler, which reloads the ad and starts
                // the target.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    mInterstitialAd = null
                    onAdDismissedFullScreenContent()
                }

                // Clearing the ad here means later calls take the direct-start branch until the
                // next load succeeds.
                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd=null
                    Log.d("TAG", "The ad was shown.")
                }
            }
        } else {
            startActivity(Intent(applicationContext, toActivity.javaClass))
        }
    }

    fun showToastShort(msg:String){
        Toast.makeText(this@BaseActivity,msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The message may be null, and it is passed straight to Toast.makeText.
     */
    fun showToastLong(msg:String?){
        Toast.makeText(this@BaseActivity,msg, Toast.LENGTH_LONG).show()
    }
}
