package trackview.viewtrackapponline.reveltrackapp.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import trackview.viewtrackapponline.reveltrackapp.activities.BaseActivity

/**
 * Base of the app's screens inside MainActivity. Ads, progress and toasts go through the hosting
 * BaseActivity, so a fragment and its activity share one interstitial.
 */
open class BaseFragment : Fragment() {

    private val baseActivity: BaseActivity
        get() = requireActivity() as BaseActivity

    var mInterstitialAd: InterstitialAd?
        get() = baseActivity.mInterstitialAd
        set(value) {
            baseActivity.mInterstitialAd = value
        }

    fun loadAdmobInters() {
        baseActivity.loadAdmobInters()
    }

    /**
     * Shows a native ad in the placeholder; the area is hidden while there is none to show.
     */
    fun refreshAd(placeHolder: LinearLayout, adCard: CardView, isLarge: Boolean) {
        placeHolder.removeAllViews()
        adCard.visibility = View.GONE
    }

    fun showProgress() {
        baseActivity.showProgress()
    }

    fun dismissProgress() {
        baseActivity.dismissProgress()
    }

    fun showToastShort(msg: String) {
        baseActivity.showToastShort(msg)
    }

    fun getEventBus(): EventBus {
        return EventBus.getDefault()
    }

    /**
     * Asks before leaving the app; Yes closes every screen of it.
     */
    fun exitDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Exit")
            .setMessage("Do you want to exit the app?")
            .setPositiveButton("Yes") { _, _ -> requireActivity().finishAffinity() }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
