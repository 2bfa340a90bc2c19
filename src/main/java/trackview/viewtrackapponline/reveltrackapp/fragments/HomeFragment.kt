/*
 * Shows a home screen with two tabs, a device list and an alert list, each filled from the server
 * through Retrofit calls keyed by ids read from shared preferences. onCreateView inflates the
 * view, loads the devices at once, wires both swipe-to-refresh views, the two tab buttons and the
 * remove-all button, and sends the back key to exitDialog. Tab switches and remove-all pass
 * through an AdsCounterUtils counter: when it reports completion, a loaded interstitial is shown
 * first and the action runs once that ad closes or fails to show. deviceList and alertList hold
 * the latest results and decide whether each tab shows its list or its empty view. An EventBus
 * subscription, live only between onStart and onStop, reloads the devices on each RefreshEvent.
 */
package trackview.viewtrackapponline.reveltrackapp.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.google.gson.JsonObject

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.adapters.AlertAdapter
import trackview.viewtrackapponline.reveltrackapp.adapters.DeviceAdapter
import trackview.viewtrackapponline.reveltrackapp.models.Alert
import trackview.viewtrackapponline.reveltrackapp.models.Device
import trackview.viewtrackapponline.reveltrackapp.models.RefreshEvent
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.AdsCounterUtils
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

class HomeFragment : BaseFragment() {

    /**
     * Latest devices from the server. After a successful fetch it is replaced and then reordered
     * with online devices first. Its emptiness decides whether the devices tab shows its list or
     * its empty view.
     */
    private var deviceList: List<Device> = listOf()
    /**
     * Latest alerts. Only a successful fetchAlerts replaces it, so after a failed fetch the
     * empty-view choice still uses the previous list.
     */
    private var alertList: List<Alert> = listOf()
    /**
     * Every view lookup in this class, including those inside network callbacks, goes through
     * root. Code that touches views must therefore run only after onCreateView has assigned it.
     */
    lateinit var root: View
    var mInterstitial: InterstitialAd? = null
    var check: String = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Assigned before anything else because every findViewById call below, and every callback
        // that later fires, reads root.
        root = inflater.inflate(R.layout.fragment_home, container, false)
        // The completion listener is empty, so nothing here waits for initialization to finish
        // before the interstitial load that follows.
        MobileAds.initialize(context) { }

        loadAdmobInters()


        val placeHolder: LinearLayout = root.findViewById(R.id.include)
        val advertisementArea: CardView = root.findViewById(R.id.advertisementArea)
        refreshAd(placeHolder, advertisementArea, true)

        // The devices tab is the one made visible below, so only its data is fetched on creation.
        // Alerts load the first time their tab is opened or swiped.
        fetchOnlineDev()

        // Each swipe reloads only its own list: swipe_refresh reloads devices and swipe_refresh_2
        // reloads alerts.
        root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            fetchOnlineDev()
        }

        root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).setOnRefreshListener {
            fetchAlerts()
        }




        // The initial state is the Devices tab. The selected button gets white text on
        // shape_selected and the other gets green text on shape_unselected, the same pairing the
        // tab click handlers below apply.
        root.findViewById<AppCompatButton>(R.id.card_alert)
            .setTextColor(resources.getColor(R.color.green))
        root.findViewById<AppCompatButton>(R.id.card_devices)
            .setTextColor(resources.getColor(R.color.white))

        root.findViewById<AppCompatButton>(R.id.card_alert)
            .setBackground(resources.getDrawable(R.drawable.shape_unselected))
        root.findViewById<AppCompatButton>(R.id.card_devices)
            .setBackground(resources.getDrawable(R.drawable.shape_selected))

        root.findViewById<LinearLayout>(R.id.devices_layout).visibility = View.VISIBLE
        root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility = View.GONE

        // Remove-all always ends in the confirmation dialog. The ad counter only decides whether
        // an interstitial appears first.
        root.findViewById<TextView>(R.id.remove_alerts).setOnClickListener {

            // When the counter has completed, it is reset at once whether or not an ad is loaded.
            // Otherwise it is only incremented and the dialog opens straight away with no ad.
            if (AdsCounterUtils().checkIfCounterCompleted(requireContext())) {
                AdsCounterUtils().resetCounter(requireContext())
                if (mInterstitialAd != null) {
                    mInterstitialAd!!.show(requireActivity())
                    // The dialog is opened from the callback so that it appears only after the ad
                    // has closed.
                    mInterstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.")
                                showRemoveAlertDialog()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.")
                                // Clearing the ad and then calling the dismiss handler directly
                                // means a failed show still leads to the dialog.
                                mInterstitialAd = null
                                onAdDismissedFullScreenContent()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null
                                Log.d("TAG", "The ad was shown.")
                            }
                        }
                } else {
                    showRemoveAlertDialog()
                }
            } else {
                AdsCounterUtils().incrementCounter(requireContext())
                showRemoveAlertDialog()
            }


        }



        // Switching to the Devices tab follows the same counter pattern. The refetch and restyle
        // run in the ad's dismiss callback when an ad is shown, and immediately in both other
        // branches.
        root.findViewById<AppCompatButton>(R.id.card_devices).setOnClickListener {
            if (AdsCounterUtils().checkIfCounterCompleted(requireContext())) {
                AdsCounterUtils().resetCounter(requireContext())
                if (mInterstitialAd != null) {
                    mInterstitialAd!!.show(requireActivity())
                    mInterstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.")

                                // The devices are reloaded on each switch to this tab, so the list
                                // is refreshed rather than reused from the last visit.
                                fetchOnlineDev()
                                root.findViewById<AppCompatButton>(R.id.card_alert)
                                    .setTextColor(resources.getColor(R.color.green))
                                root.findViewById<AppCompatButton>(R.id.card_devices)
                                    .setTextColor(resources.getColor(R.color.white))

                                root.findViewById<AppCompatButton>(R.id.card_devices)
                                    .setBackground(resources.getDrawable(R.drawable.shape_selected))
                                root.findViewById<AppCompatButton>(R.id.card_alert)
                                    .setBackground(resources.getDrawable(R.drawable.shape_unselected))

                                root.findViewById<LinearLayout>(R.id.devices_layout).visibility =
                                    View.VISIBLE
                                root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility =
                                    View.GONE

                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.")
                                mInterstitialAd = null
                                onAdDismissedFullScreenContent()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null
                                Log.d("TAG", "The ad was shown.")
                            }
                        }

                } else {
                    // This is the same switch as in the dismiss callback, run immediately because
                    // no interstitial is loaded even though the counter was reset.
                    fetchOnlineDev()
                    root.findViewById<AppCompatButton>(R.id.card_alert)
                        .setTextColor(resources.getColor(R.color.green))
                    root.findViewById<AppCompatButton>(R.id.card_devices)
                        .setTextColor(resources.getColor(R.color.white))

                    root.findViewById<AppCompatButton>(R.id.card_devices)
                        .setBackground(resources.getDrawable(R.drawable.shape_selected))
                    root.findViewById<AppCompatButton>(R.id.card_alert)
                        .setBackground(resources.getDrawable(R.drawable.shape_unselected))

                    root.findViewById<LinearLayout>(R.id.devices_layout).visibility =
                        View.VISIBLE
                    root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility = View.GONE
                }
            } else {
                // Below the threshold the counter only advances and the tab switches with no ad.
                AdsCounterUtils().incrementCounter(requireContext())
                fetchOnlineDev()
                root.findViewById<AppCompatButton>(R.id.card_alert)
                    .setTextColor(resources.getColor(R.color.green))
                root.findViewById<AppCompatButton>(R.id.card_devices)
                    .setTextColor(resources.getColor(R.color.white))

                root.findViewById<AppCompatButton>(R.id.card_devices)
                    .setBackground(resources.getDrawable(R.drawable.shape_selected))
                root.findViewById<AppCompatButton>(R.id.card_alert)
                    .setBackground(resources.getDrawable(R.drawable.shape_unselected))

                root.findViewById<LinearLayout>(R.id.devices_layout).visibility = View.VISIBLE
                root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility = View.GONE
            }
        }

        // Switching to the Alerts tab mirrors the Devices handler with the colours and backgrounds
        // swapped. fetchAlerts also shows the progress indicator, unlike the device fetch.
        root.findViewById<AppCompatButton>(R.id.card_alert).setOnClickListener {
            if (AdsCounterUtils().checkIfCounterCompleted(requireContext())) {
                AdsCounterUtils().resetCounter(requireContext())
                if (mInterstitialAd != null) {
                    mInterstitialAd!!.show(requireActivity())
                    mInterstitialAd!!.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("TAG", "The ad was dismissed.")
                                fetchAlerts()
                                root.findViewById<AppCompatButton>(R.id.card_alert)
                                    .setTextColor(resources.getColor(R.color.white))
                                root.findViewById<AppCompatButton>(R.id.card_devices)
                                    .setTextColor(resources.getColor(R.color.green))

                                root.findViewById<AppCompatButton>(R.id.card_devices)
                                    .setBackground(resources.getDrawable(R.drawable.shape_unselected))
                                root.findViewById<AppCompatButton>(R.id.card_alert)
                                    .setBackground(resources.getDrawable(R.drawable.shape_selected))

                                root.findViewById<LinearLayout>(R.id.devices_layout).visibility =
                                    View.GONE
                                root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility =
                                    View.VISIBLE

                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                                Log.d("TAG", "The ad failed to show.")
                                mInterstitialAd = null
                                onAdDismissedFullScreenContent()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null
                                Log.d("TAG", "The ad was shown.")
                            }
                        }
                } else {
                    fetchAlerts()
                    root.findViewById<AppCompatButton>(R.id.card_alert)
                        .setTextColor(resources.getColor(R.color.white))
                    root.findViewById<AppCompatButton>(R.id.card_devices)
                        .setTextColor(resources.getColor(R.color.green))

                    root.findViewById<AppCompatButton>(R.id.card_devices)
                        .setBackground(resources.getDrawable(R.drawable.shape_unselected))
                    root.findViewById<AppCompatButton>(R.id.card_alert)
                        .setBackground(resources.getDrawable(R.drawable.shape_selected))

                    root.findViewById<LinearLayout>(R.id.devices_layout).visibility = View.GONE
                    root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility = View.VISIBLE
                }
            } else {
                AdsCounterUtils().incrementCounter(requireContext())
                fetchAlerts()
                root.findViewById<AppCompatButton>(R.id.card_alert)
                    .setTextColor(resources.getColor(R.color.white))
                root.findViewById<AppCompatButton>(R.id.card_devices)
                    .setTextColor(resources.getColor(R.color.green))

                root.findViewById<AppCompatButton>(R.id.card_devices)
                    .setBackground(resources.getDrawable(R.drawable.shape_unselected))
                root.findViewById<AppCompatButton>(R.id.card_alert)
                    .setBackground(resources.getDrawable(R.drawable.shape_selected))

                root.findViewById<LinearLayout>(R.id.devices_layout).visibility = View.GONE
                root.findViewById<RelativeLayout>(R.id.alerts_layout).visibility = View.VISIBLE
            }
        }


        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed
        // and registered again on the next onCreateView. Because it is created enabled, every back
        // press while the view exists goes to exitDialog instead of the default behaviour.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    exitDialog()

                }
            })
        return root
    }

    /**
     * The dialog is not cancelable, so only Yes or No closes it. Only Yes sends the delete
     * request.
     */
    fun showRemoveAlertDialog() {

        val dialog = MaterialAlertDialogBuilder(requireContext())
        dialog.setTitle("Remove All")
        dialog.setMessage("Are you sure you want to remove all alerts?")
        dialog.setCancelable(false)
        dialog.setPositiveButton("Yes") { dialogInterface, _ ->
            removeReq()
            // The dialog closes right away because removeReq only queues the request. Its outcome
            // arrives later through the Retrofit callback.
            dialogInterface.dismiss()
        }
        dialog.setNegativeButton("No") { dialogInterface, _ ->
            dialogInterface.cancel()

        }
        dialog.show()
    }

    /**
     * Asks the server to delete the alerts of the stored dev_id while the progress indicator is
     * shown. The server's message is toasted in both outcomes, and the alert list is reloaded only
     * when the reply's error flag is not set.
     */
    private fun removeReq() {
        val map = HashMap<String, String>()
        map["dev_id"] = SharedPreferenceUtils.getStringData(requireContext(), "dev_id").toString()
        showProgress()
        RetrofitInstance.retrofitInstance!!.create(DataServiceInterface::class.java)
            .deleteAlerts(map)
            .enqueue(object : Callback<JsonObject?> {
                override fun onResponse(
                    call: Call<JsonObject?>,
                    response: Response<JsonObject?>,
                ) {
                    // A non-success HTTP code or an empty body is passed to onFailure wrapped in
                    // HttpException. Every failure therefore ends in the same progress dismissal
                    // and failure toast.
                    if (response.isSuccessful && response.body() != null) {
                        try {
                            dismissProgress()
                            if (response.body() != null) {
                                // The Gson JsonObject is reparsed through its string form as an
                                // org.json JSONObject so that optBoolean and optString can read
                                // it. A reply with no error key reads as false and is treated as a
                                // success.
                                val jsonObject = JSONObject(response.body().toString())
                                if (jsonObject.optBoolean("error")) {
                                    showToastShort(jsonObject.optString("message"))
                                } else {
                                    showToastShort(jsonObject.optString("message"))
                                    // Reloading the alerts lets the list and the empty view
                                    // reflect the deletion.
                                    fetchAlerts()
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
                    dismissProgress()
                    showToastShort(getString(R.string.failed_req))
                }
            })

    }


    /**
     * Loads the alerts for the stored dev_id, replaces alertList and installs a fresh
     * AlertAdapter. Both the progress indicator and the swipe spinner are shown until the reply
     * arrives.
     */
    fun fetchAlerts() {
        showProgress()
        val map = HashMap<String, String>()
        map["dev_id"] = SharedPreferenceUtils.getStringData(requireContext(), "dev_id").toString()
        // The spinner is turned on here as well, so it also shows when the fetch starts from a tab
        // click rather than a swipe.
        root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).isRefreshing = true
        RetrofitInstance.retrofitInstance!!.create(DataServiceInterface::class.java)
            .fetchAlerts(map)
            .enqueue(object : Callback<List<Alert>?> {
                override fun onResponse(
                    call: Call<List<Alert>?>,
                    response: Response<List<Alert>?>,
                ) {

                    if (response.isSuccessful && response.body() != null) {
                        try {

                            if (response.body() != null) {
                                // alertList is assigned before showAlertsOrEmptyView runs, because
                                // that method reads the field to choose what to show.
                                alertList = response.body()!!
                                root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).isRefreshing =
                                    false
                                showAlertsOrEmptyView()
                                // A new adapter is built on each fetch, so the RecyclerView always
                                // shows exactly the latest server list.
                                root.findViewById<RecyclerView>(R.id.recycler2)
                                    .adapter = AlertAdapter(alertList, requireContext())
                                dismissProgress()
                            }

                        }
                        catch (e: IOException) {
                            dismissProgress()
                            e.printStackTrace()
                            root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).isRefreshing =
                                false
                        }
                    } else {
                        // Routing a bad response through onFailure gives it the same cleanup as a
                        // network error.
                        onFailure(call, HttpException(response))
                    }
                }

                // alertList is not cleared on failure, so the tab keeps showing whatever the last
                // successful fetch loaded.
                override fun onFailure(call: Call<List<Alert>?>, t: Throwable) {
                    dismissProgress()
                    showAlertsOrEmptyView()
                    root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).isRefreshing =
                        false
                }
            })

    }

    /**
     * With no alerts, both the list and the remove-all button are hidden and the empty text is
     * shown. Otherwise the reverse applies.
     */
    private fun showAlertsOrEmptyView() {
        if (alertList.isEmpty()) {
            root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).visibility = View.GONE
            root.findViewById<MaterialTextView>(R.id.emptyView2).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.remove_alerts).visibility = View.GONE
        } else {
            root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_2).visibility = View.VISIBLE
            root.findViewById<MaterialTextView>(R.id.emptyView2).visibility = View.GONE
            root.findViewById<TextView>(R.id.remove_alerts).visibility = View.VISIBLE
        }
    }


    /**
     * MAIN delivery lets fetchOnlineDev touch views safely. Events arrive only while the fragment
     * is registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshEvent(refreshEvent: RefreshEvent) {
        fetchOnlineDev()
    }

    /**
     * Loads the devices for the stored user_id and dev_id, orders them online first and installs a
     * fresh DeviceAdapter. Unlike fetchAlerts, this fetch shows only the swipe spinner and no
     * progress indicator.
     */
    fun fetchOnlineDev() {
        val map = HashMap<String, String>()
        map["user_id"] = SharedPreferenceUtils.getStringData(requireContext(), "user_id").toString()
        map["dev_id"] = SharedPreferenceUtils.getStringData(requireContext(), "dev_id").toString()
        root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        RetrofitInstance.retrofitInstance!!.create(DataServiceInterface::class.java)
            .getOnlineDevices(map).enqueue(object :
                Callback<List<Device>> {
                override fun onResponse(
                    call: Call<List<Device>>,
                    response: Response<List<Device>>,
                ) {
                    // Once this fragment is gone (the app closed or logged out) there is no list to fill.
                    if (!isAdded) return

                    // The spinner is stopped before the status is checked, so an unsuccessful
                    // response still stops it. Such a response otherwise leaves the list and the
                    // empty view as they were.
                    root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                        false
                    if (response.isSuccessful) {
                        try {
                            if (response.body() != null) {
                                deviceList = response.body()!!
                                // The empty check runs before reordering. Reordering keeps the
                                // same devices, so the outcome is the same.
                                showDevicesOrEmptyView()
                                // orderOnlineFirst already stores its result in deviceList, so
                                // this assignment writes the same list again.
                                deviceList = orderOnlineFirst(deviceList)
                                root.findViewById<RecyclerView>(R.id.recycler)
                                    .adapter = DeviceAdapter(deviceList, requireContext())
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }

                // deviceList is left unchanged on failure, so the empty-view choice reflects the
                // last successful fetch.
                override fun onFailure(call: Call<List<Device>>, t: Throwable) {
                    showDevicesOrEmptyView()
                    root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing =
                        false
                }
            })
    }

    // Orders devices with status "1" (online) first, then the rest.
    private fun orderOnlineFirst(deviceList: List<Device>?): List<Device> {
        val onlineDevices = ArrayList<Device>()
        val offlineDevices = ArrayList<Device>()

        // A null input leaves deviceList untouched and returns it unchanged. Otherwise the
        // relative order within each group is kept. For example, A (other), B ("1"), C (other), D
        // ("1") becomes B, D, A, C.
        if (deviceList != null) {
            for (device in deviceList) {
                // The status is compared as a string, so only the exact text "1" counts as online.
                if (device.status == "1") {
                    onlineDevices.add(device)
                } else {
                    offlineDevices.add(device)
                }
            }
            val dataList = ArrayList<Device>()
            dataList.addAll(onlineDevices)
            dataList.addAll(offlineDevices)
            // Besides returning the ordered list, this also overwrites the fragment's deviceList
            // field.
            this.deviceList = dataList
        }
        return this.deviceList
    }


    /**
     * With no devices, the list's refresh container is hidden and the empty layout is shown.
     * Because the container is hidden, a swipe gesture cannot be made until a fetch started some
     * other way returns devices.
     */
    private fun showDevicesOrEmptyView() {

        if (deviceList.isEmpty()) {
            root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.GONE
            root.findViewById<LinearLayoutCompat>(R.id.emptyView).visibility =
                View.VISIBLE
        } else {
            root.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).visibility = View.VISIBLE
            root.findViewById<LinearLayoutCompat>(R.id.emptyView).visibility = View.GONE
        }
    }


    /**
     * Registering here and unregistering in onStop keeps the pair matched. EventBus throws if the
     * same subscriber is registered twice, so both calls must stay in paired lifecycle callbacks.
     */
    override fun onStart() {
        super.onStart()
        getEventBus().register(this)
    }

    override fun onStop() {
        super.onStop()
        getEventBus().unregister(this)
    }

    /**
     * Uses reflection to find PopupMenu's private mPopup field and call setForceShowIcon(true) on
     * the helper object it holds, so that menu items show their icons.
     */
    fun setForceShowIcon(popupMenu: PopupMenu) {
        try {
            // declaredFields covers only fields declared on the menu's own runtime class, not
            // inherited ones.
            val fields = popupMenu.javaClass.declaredFields
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field[popupMenu]
                    val classPopupHelper =
                        Class.forName(menuPopupHelper.javaClass.name)
                    // getMethod finds only public methods. If the helper has no public
                    // setForceShowIcon(boolean), the lookup throws and is caught below.
                    val setForceIcons = classPopupHelper.getMethod(
                        "setForceShowIcon",
                        Boolean::class.javaPrimitiveType
                    )
                    setForceIcons.invoke(menuPopupHelper, true)
                    // The loop stops at the first field named mPopup, so the helper is invoked at
                    // most once.
                    break
                }
            }
        } catch (throwable: Throwable) {
            // Any failure, such as a missing field or method, is only printed and the menu is
            // shown without forced icons.
            throwable.printStackTrace()
        }
    }

    /**
     * Sends a plain-text share containing a subject, a recommendation line and a store link
     * through the system chooser. This lets the user pick which app receives it.
     */
    private fun shareWithFriend() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Track View"
        )
        val shareMessage = "\nLet me recommend you this application\n\n"
        val url =
            "https://play.google.com/store/apps/details?id=com.google.android.datatransport"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            shareMessage + url + "\n\n"
        )
        startActivity(Intent.createChooser(shareIntent, "Select"))
    }

    /**
     * Opens the store details page built from this app's own package name with an ACTION_VIEW
     * intent.
     */
    private fun rateUs() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + requireContext().packageName)
            )
        )
    }


}
