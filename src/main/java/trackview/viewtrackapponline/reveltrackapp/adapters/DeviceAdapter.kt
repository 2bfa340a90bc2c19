/*
 * Lists Device records as rows showing a name and an online/offline status, with one button for
 * the map screen and one for the device-settings screen. Each bind also starts an interstitial ad
 * load and a MobileAds initialization, and a successful load stores the ad in mInterstitialAd.
 * Both buttons navigate only when the parsed status is 1, passing dev_id, dev_name and token in a
 * Bundle; otherwise they show an offline Toast. deviceList must be non-null, and every status must
 * be a decimal integer string.
 */
package trackview.viewtrackapponline.reveltrackapp.adapters

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.button.MaterialButton
import smsbackup.smsrestore.myapplication.SharedPrefUtils
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.models.Device

class DeviceAdapter(
    var deviceList: List<Device>?,

    var context: Context
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    var mInterstitial: InterstitialAd? = null

    var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds the last clicked settings button. It is only assigned in that click listener, so
     * reading it before any click throws.
     */
    lateinit var view: View
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.single_device_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Throws NullPointerException when deviceList is null, rather than reporting zero items.
        return deviceList!!.size
    }

    fun loadAdmobInters() {
        // The ad unit id is read from shared preferences under the key "inters", with a fixed
        // default string when nothing is stored.
        var adsInters = SharedPrefUtils.getStringData(context, "inters") ?: "no"

        var adRequest = AdRequest.Builder().build()

        // The load is asynchronous, so the callback sets mInterstitialAd later; a failed load
        // after a successful one clears the earlier ad.
        InterstitialAd.load(context, adsInters, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd
                Log.i("TAG", "onAdLoaded")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Handle the error
                Log.i("TAG", loadAdError.message)
                mInterstitialAd = null
            }
        })

    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {

        loadAdmobInters()

        MobileAds.initialize(context) {}

        var device = deviceList!![position]

        // parseInt throws NumberFormatException on a non-numeric status. For example, "1" gives 1
        // and takes the online branch, while "0" or "2" render red with the offline label.
        var status = Integer.parseInt(device.status)

        holder.itemView.findViewById<TextView>(R.id.txt_Device_name).text = device.devName
        if (status == 1) {
            holder.itemView.findViewById<TextView>(R.id.txt_device_status)
                .text = context.getString(R.string.online)
            holder.itemView.findViewById<TextView>(R.id.txt_device_status)
                .setTextColor(context.resources.getColor(android.R.color.holo_green_dark))

        } else {
            holder.itemView.findViewById<TextView>(R.id.txt_device_status)
                .text = context.getString(R.string.offline)
            holder.itemView.findViewById<TextView>(R.id.txt_device_status)
                .setTextColor(context.resources.getColor(android.R.color.holo_red_light))
        }

        holder.itemView.findViewById<MaterialButton>(R.id.card_view_map)
            .setOnClickListener {

                if (status == 1) {
                    val bundle = Bundle()
                    bundle.putString("dev_id", device.deviceId)
                    bundle.putString("dev_name", device.devName)
                    bundle.putString("token", device.token)
                    // it is the clicked button, so findNavController resolves the NavController
                    // from the view hierarchy that hosts the button.
                    it.findNavController().navigate(R.id.mapsFragment, bundle)
                } else {
                    Toast.makeText(
                        context,
                        "This device is currently offline!",
                        Toast.LENGTH_SHORT
                    ).show()
                }


            }

        holder.itemView.findViewById<MaterialButton>(R.id.card_Settings)
            .setOnClickListener {
                view = it
                openSetting(status, device, view)
            }

    }

    /**
     * Applies the same status check as the map button, then opens devSettingFragment with the same
     * three keys. view must sit inside a NavHost for findNavController to succeed.
     */
    private fun openSetting(status: Int, device: Device, view: View) {
        if (status == 1) {
            val bundle = Bundle()
            bundle.putString("dev_id", device.deviceId)
            bundle.putString("token", device.token)
            bundle.putString("dev_name", device.devName)


            view.findNavController().navigate(R.id.devSettingFragment, bundle)

        } else {
            Toast.makeText(context, "This device is currently offline!", Toast.LENGTH_SHORT)
                .show()

        }
    }


}
