/*
 * A settings screen for one remote device, named by its fragment arguments, that sends a sound or
 * flash trigger to that device and switches its motion detection on or off over the network.
 * onCreateView reads the device id, token and name, colors the motion switch from a per-device
 * flag in shared preferences and routes the three icon clicks to onClick. onClick passes the sound
 * trigger through an interstitial-ad counter, sends flash straight away, and asks for the opposite
 * of the current motion state. triggerReq and motionReq post a form map through Retrofit. On
 * success triggerReq tints the matching icon green, and motionReq hands the server's status to
 * updateView, which keeps isDetectionOn, the switch color and the stored flag in step.
 */
package trackview.viewtrackapponline.reveltrackapp.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.navigation.findNavController

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.JsonObject

import java.io.IOException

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

class DeviceSettingsFragment : BaseFragment(), View.OnClickListener {

    var nativeAd: NativeAd? = null
    /**
     * Set in onCreateView and reused by the network callbacks and updateView to find icons to
     * recolor, so those callbacks assume the view was created first.
     */
    lateinit var root: View
    /**
     * These three stay empty strings unless the fragment arguments supply dev_id, token and
     * dev_name.
     */
    private var devToken: String = ""
    private var devId: String = ""
    private var devName: String = ""
    /**
     * Mirrors the device's motion detection state and tells onClick which status to request next.
     * It changes only in onCreateView and updateView, never on the click itself.
     */
    private var isDetectionOn: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Inflated first because every findViewById below and every later callback reads from
        // root.
        root = inflater.inflate(R.layout.fragment_dev_setting, container, false)
        loadAdmobInters()

        refreshAd(
            root.findViewById(R.id.include),
            root.findViewById(R.id.advertisementArea),
            false
        )

        // With no arguments bundle the fields keep their empty defaults. A missing key also yields
        // an empty string through the default passed to getString.
        arguments?.let {
            devId = it.getString("dev_id", "")
            devToken = it.getString("token", "")
            devName = it.getString("dev_name", "")
        }

        root.findViewById<TextView>(R.id.device_name).text = devName
        root.findViewById<TextView>(R.id.device_name1).text = devName
        root.findViewById<TextView>(R.id.device_name2).text = devName

        // The key joins a fixed prefix with the device id, so devId "42" reads "dev_motion42".
        // updateView writes the same key, so the last confirmed state shows again when the screen
        // is reopened. Green marks on and black_shade marks off.
        if (SharedPreferenceUtils.getBooleanData(requireContext(), "dev_motion$devId")) {
            isDetectionOn = true
            root.findViewById<ImageView>(R.id.motion_switch).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.green
                )
            )
        } else {
            isDetectionOn = false
            root.findViewById<ImageView>(R.id.motion_switch).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_shade
                )
            )
        }

        // The sound, flash and motion icons share this fragment's onClick, while the back icon
        // navigates home through its own lambda.
        root.findViewById<ImageView>(R.id.play_sound).setOnClickListener(this@DeviceSettingsFragment)
        root.findViewById<ImageView>(R.id.trigger_flash)
            .setOnClickListener(this@DeviceSettingsFragment)
        root.findViewById<ImageView>(R.id.motion_switch)
            .setOnClickListener(this@DeviceSettingsFragment)
        root.findViewById<ImageView>(R.id.image_setting_back)
            .setOnClickListener { it.findNavController().navigate(R.id.navigation_home) }

        return root
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.play_sound -> {

                // Once the counter reports completion it is reset, and the sound request then
                // waits for the ad to close if an ad is loaded. Below the threshold the counter is
                // bumped and the request goes out at once, so each click sends exactly one sound
                // request.
                if (AdsCounterUtils().checkIfCounterCompleted(requireContext())) {
                    AdsCounterUtils().resetCounter(requireContext())
                    if (mInterstitialAd != null) {
                        mInterstitialAd!!.show(requireActivity())

                        mInterstitialAd!!.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    Log.d("TAG", "The ad was dismissed.")

                                    // The sound trigger is deferred until here so the request and
                                    // its toast come after the ad has closed.
                                    triggerReq(getString(R.string.sound))

                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when fullscreen content failed to show.
                                    Log.d("TAG", "The ad failed to show.")
                                    // The ad is dropped and the dismissal handler is reused, so a
                                    // failed ad still sends the sound trigger.
                                    mInterstitialAd = null
                                    onAdDismissedFullScreenContent()
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    mInterstitialAd = null;
                                    Log.d("TAG", "The ad was shown.")

                                }
                            }
                    } else {
                        // The counter was already reset above, so with no ad loaded the click only
                        // sends the request.
                        triggerReq(getString(R.string.sound))
                    }
                } else {
                    // Increment the counter
                    AdsCounterUtils().incrementCounter(requireContext())
                    triggerReq(getString(R.string.sound))
                }



            }
            R.id.trigger_flash -> {
                triggerReq(getString(R.string.flash))
            }
            // The opposite state is requested, "0" when detection is on and "1" when it is off.
            // The switch itself changes only after the server answers.
            R.id.motion_switch -> {

                if (isDetectionOn) {
                    motionReq("0")
                } else {
                    motionReq("1")
                }

            }
        }
    }

    /**
     * event is the localized text of R.string.sound or R.string.flash, sent as trigger together
     * with this device's token as receiver_token. On success the icon to tint is chosen by
     * comparing event with the sound string, so any other value tints the flash icon.
     */
    private fun triggerReq(event: String) {
        showProgress()
        val data: MutableMap<String, String> = HashMap()
        data["receiver_token"] = devToken
        data["trigger"] = event

        val apiService = RetrofitInstance.retrofitInstance!!.create(
            DataServiceInterface::class.java
        )
        apiService.triggerEvent(data).enqueue(
            object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    // A non-2xx status or an empty body is sent through onFailure as an
                    // HttpException, so every failure ends in the same toast and the progress
                    // indicator is dismissed.
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body() != null) {

                            try {
                                // The Gson body is turned into text and parsed again with
                                // org.json. optBoolean gives false when "error" is absent, so a
                                // reply without that field counts as success.
                                val jsonObject = JSONObject(response.body().toString())

                                val error = jsonObject.optBoolean("error")
                                if (error) {
                                    dismissProgress()
                                    showToastShort(jsonObject.optString("message"))
                                } else {
                                    dismissProgress()
                                    // The server's message is shown whether or not the request
                                    // failed, and only success also recolors the icon.
                                    showToastShort(jsonObject.optString("message"))
                                    if (event == getString(R.string.sound)) {
                                        root.findViewById<ImageView>(R.id.play_sound)
                                            .setColorFilter(
                                                ContextCompat.getColor(
                                                    requireContext(),
                                                    R.color.green
                                                )
                                            )
                                    } else {
                                        root.findViewById<ImageView>(R.id.trigger_flash)
                                            .setColorFilter(
                                                ContextCompat.getColor(
                                                    requireContext(),
                                                    R.color.green
                                                )
                                            )
                                    }
                                }

                            } catch (e: IOException) {
                                dismissProgress()
                                e.printStackTrace()
                            }
                        }
                    } else {
                        onFailure(call, HttpException(response))
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    // The server's reply is not shown here, only the generic failed-request text.
                    showToastShort(getString(R.string.failed_req))
                    dismissProgress()
                }
            })

    }

    /**
     * detect_by is the dev_id stored in preferences and detect_to is the device shown on this
     * screen, so the request names both ends of the detection link along with the stored user_id.
     */
    private fun motionReq(status: String) {
        showProgress()
        val data: MutableMap<String, String> = HashMap()
        data["user_id"] = SharedPreferenceUtils.getStringData(requireContext(), "user_id").toString()
        data["detect_by"] = SharedPreferenceUtils.getStringData(requireContext(), "dev_id").toString()
        data["detect_to"] = devId
        data["status"] = status

        val apiService = RetrofitInstance.retrofitInstance!!.create(
            DataServiceInterface::class.java
        )
        apiService.motionDetectReq(data).enqueue(
            object : Callback<JsonObject?> {
                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body() != null) {
                            try {
                                val jsonObject = JSONObject(response.body().toString())

                                val error = jsonObject.optBoolean("error")
                                if (error) {
                                    dismissProgress()
                                    showToastShort(jsonObject.optString("message"))
                                } else {
                                    dismissProgress()
                                    // The status echoed by the server, not the one requested,
                                    // decides the new state, so the switch follows whatever the
                                    // server reports. For example "1" turns it on and "0" turns it
                                    // off.
                                    updateView(jsonObject.optString("status").toInt())
                                }

                            } catch (e: IOException) {
                                dismissProgress()
                                e.printStackTrace()
                            }
                        }
                    } else {
                        onFailure(call, HttpException(response))
                    }
                }

                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    showToastShort(getString(R.string.failed_req))
                    dismissProgress()
                }
            })

    }

    /**
     * Only 1 counts as on, and every other value takes the off branch. Each branch updates the
     * field, the switch color and the preference key read in onCreateView together, so the three
     * do not drift apart.
     */
    private fun updateView(status: Int) {
        if (status == 1) {
            isDetectionOn = true
            root.findViewById<ImageView>(R.id.motion_switch).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.green
                )
            )
            SharedPreferenceUtils.saveData(
                requireContext(),
                "dev_motion$devId",
                true
            )
            // This toast follows the motion reply because the success path of motionReq shows no
            // server message of its own.
            showToastShort("Detection Turn On")
        } else {
            isDetectionOn = false
            root.findViewById<ImageView>(R.id.motion_switch).setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black_shade
                )
            )
            SharedPreferenceUtils.saveData(
                requireContext(),
                "dev_motion$devId",
                false
            )
            showToastShort("Detection Turn Off")
        }
    }


}
