/*
 * Runs the settings screen: it shows the device brand and model, fills an ad area and drives a
 * motion-detection switch. Tapping the switch counts taps through AdsCounterUtils, and when the
 * counter reports it is complete, shows an interstitial first if one is loaded. It then checks for
 * an accelerometer and asks the server, through serviceStatusReq, for the opposite of the current
 * state. The server's returned status goes to updateView, which recolours the switch, stores
 * "dev_motion" and starts or stops ActiveMotionService. isDetectionOn is shared by the click
 * handler, the ad callback and updateView, and the switch state changes only after the server
 * answers.
 */
package trackview.viewtrackapponline.reveltrackapp.fragments

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.gson.JsonObject

import java.io.IOException
import java.util.HashMap

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.services.ActiveMotionService
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

class SettingsFragment : BaseFragment() {
    lateinit var root: View
    /**
     * Mirrors what the switch shows. The click handler reads it to pick the request: on sends "0",
     * off sends "1".
     */
    var isDetectionOn = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_settings, container, false)
        val deviceName = root.findViewById<TextView>(R.id.device_name)
        // Brand and model are joined with no separator, so brand "Foo" and model "X1" show as
        // "FooX1".
        val name = "${Build.BRAND}${Build.MODEL}"
        deviceName.text = name
        val placeHolder = root.findViewById<LinearLayout>(R.id.include)
        val adCardView=root.findViewById<CardView>(R.id.advertisementArea)
        refreshAd(placeHolder,adCardView,false)
        loadAdmobInters()
        val mSensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // The starting state comes from the "dev_motion" flag that updateView writes. Green means
        // on and black_shade means off.
        if (SharedPreferenceUtils.getBooleanData(requireContext(),"dev_motion")){
            isDetectionOn=true
            root.findViewById<ImageView>(R.id.motion_switch)
                .setColorFilter(ContextCompat.getColor(requireContext(), R.color.green))

        }else{
            isDetectionOn=false
            root.findViewById<ImageView>(R.id.motion_switch)
                .setColorFilter(ContextCompat.getColor(requireContext(), R.color.black_shade))
        }
        root.findViewById<ImageView>(R.id.image_setting_back).setOnClickListener {
            root.findNavController().popBackStack()

        }
        // There are three paths: the counter is complete and an ad is loaded, the counter is
        // complete with no ad, or the counter is not complete. All three end in the same
        // accelerometer check and request, and only the first waits for the ad to close.
        root.findViewById<ImageView>(R.id.motion_switch).setOnClickListener {
           // A completed counter is reset before the ad path is tried. Otherwise the counter is
           // incremented, so only some taps reach the interstitial.
           if (AdsCounterUtils().checkIfCounterCompleted(requireContext())){
               AdsCounterUtils().resetCounter(requireContext())
               if (mInterstitialAd!=null){
                   mInterstitialAd?.show(requireActivity())
                   // The callback is attached after show() and the status request is made only
                   // from onAdDismissedFullScreenContent, so with an ad the toggle takes effect
                   // once the user closes it (or at once when the ad fails to show).
                   mInterstitialAd!!.fullScreenContentCallback = object: FullScreenContentCallback() {
                       override fun onAdShowedFullScreenContent() {
                           // Called when ad is shown.
                           mInterstitialAd = null
                           Log.d("TAG", "The ad was shown.")
                       }
                       override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                           // Called when ad fails to show.
                           Log.d("TAG", "The ad failed to show.")
                           mInterstitialAd = null
                           // A failure to show reuses the dismissal path, so the tap still toggles
                           // detection instead of being lost.
                           onAdDismissedFullScreenContent()
                       }
                       override fun onAdDismissedFullScreenContent() {
                           // Called when ad is dismissed.
                           Log.d("TAG", "The ad was dismissed.")

                           // With no accelerometer no request is sent and the switch is drawn off.
                           // The stored "dev_motion" flag and the service are left untouched.
                           if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                               // No accelerometer.
                               showToastShort("This device does not support this feature.")
                               this@SettingsFragment.isDetectionOn = false
                               root.findViewById<ImageView>(R.id.motion_switch)
                                   .setColorFilter(
                                       ContextCompat.getColor(
                                           requireContext(),
                                           R.color.black_shade
                                       )
                                   )

                           } else {
                               // There's an accelerometer.
                               if (isDetectionOn) {
                                   // isDetectionOn is not flipped here. It changes only in
                                   // updateView once the server confirms.
                                   serviceStatusReq("0")


                               } else
                                   serviceStatusReq("1")

                           }
                       }
                   }

               }
               else{
                   if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                       // No accelerometer.
                       showToastShort("This device does not support this feature.")
                       this@SettingsFragment.isDetectionOn = false
                       root.findViewById<ImageView>(R.id.motion_switch)
                           .setColorFilter(
                               ContextCompat.getColor(
                                   requireContext(),
                                   R.color.black_shade
                               )
                           )

                   } else {
                       // There's an accelerometer.
                       if (isDetectionOn) {
                           serviceStatusReq("0")


                       } else
                           serviceStatusReq("1")

                   }

               }
           }
           else{
               AdsCounterUtils().incrementCounter(requireContext())
               if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                   // No accelerometer.
                   showToastShort("This device does not support this feature.")
                   this@SettingsFragment.isDetectionOn = false
                   root.findViewById<ImageView>(R.id.motion_switch)
                       .setColorFilter(
                           ContextCompat.getColor(
                               requireContext(),
                               R.color.black_shade
                           )
                       )

               } else {
                   // There's an accelerometer.
                   if (isDetectionOn) {
                       serviceStatusReq("0")


                   } else
                       serviceStatusReq("1")

               }

           }
        }
        return root
    }




    /**
     * Builds a form map from the stored "user_id" and "dev_id" plus the requested status, and
     * sends it with motionStatus. The progress indicator shown first is dismissed on every path:
     * error message, success or failure.
     */
    fun serviceStatusReq(status: String) {
        showProgress()
        val data = HashMap<String, String>()
        data["user_id"] = SharedPreferenceUtils.getStringData(
                requireContext(),
                "user_id"
            )
                .toString()
        data["dev_id"] =
            SharedPreferenceUtils.getStringData(requireContext(), "dev_id")
                .toString()
        data["status"] = status
        val retrofitInstance = RetrofitInstance.retrofitInstance
        val service = retrofitInstance!!.create(DataServiceInterface::class.java)
        val call = service.motionStatus(data)
        // enqueue is asynchronous. Retrofit on Android delivers these callbacks on the main
        // thread, so the views can be touched directly.
        call.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // Once this screen is gone (its activity destroyed) the answer has nothing to update.
                if (!isAdded) return
                if (response.isSuccessful && response.body() != null) {
                    try {
                        if (response.body() != null) {
                            // The Gson body is turned back into JSON text and parsed with org.json
                            // to use optBoolean and optString. A missing "error" reads as false,
                            // so {"error":false,"status":"1"} leads to updateView(1).
                            val jsonObj = JSONObject(response.body().toString())
                            if (jsonObj.optBoolean("error")) {
                                dismissProgress()
                                showToastShort(jsonObj.optString("message"))
                            } else {
                                dismissProgress()
                                updateView(jsonObj.optString("status").toInt())
                            }
                        }
                    } catch (e: IOException) {
                        dismissProgress()
                        e.printStackTrace()
                    }
                } else {
                    // A non-2xx code or an empty body is wrapped in HttpException and handled like
                    // a network failure, with the same toast and dismissal.
                    onFailure(call, HttpException(response))
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (!isAdded) return
                // A failed request leaves the detection state as it was.
                showToastShort(getString(R.string.failed_req))
                dismissProgress()
            }
        })
    }

    /**
     * Only status 1 means on. Any other number, for example 0 or 2, takes the off branch.
     */
    private fun updateView(status: Int) {
        val serviceIntent = Intent(requireContext(), ActiveMotionService::class.java)
       if (status==1){
           isDetectionOn=true

           root.findViewById<ImageView>(R.id.motion_switch)
               .setColorFilter(ContextCompat.getColor(requireContext(), R.color.green))
           // The flag persisted here is what onCreateView reads to draw the switch the next time
           // the screen opens.
           SharedPreferenceUtils.saveData(
                   requireContext(),
                   "dev_motion",
                    true
               )
           // From API 26, a service started while the app may be in the background has to go
           // through startForegroundService. The service must then call startForeground soon
           // after, or the system stops the app.
           if (Build.VERSION.SDK_INT >= 26) {
               requireActivity().startForegroundService(serviceIntent)
           } else {
               requireActivity().startService(serviceIntent)
           }
           showToastShort("Start Detection..")
       }
        else{
           isDetectionOn = false
           root.findViewById<ImageView>(R.id.motion_switch)
               .setColorFilter(ContextCompat.getColor(requireContext(), R.color.black_shade))
           SharedPreferenceUtils.saveData(requireContext(),"dev_motion", false)
           // This stops the service by its class. If it is not running, the call has no effect.
           requireActivity().stopService(serviceIntent)
           showToastShort("Stop Detection..")
       }
    }
}
