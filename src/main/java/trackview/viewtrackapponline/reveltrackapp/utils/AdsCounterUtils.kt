package trackview.viewtrackapponline.reveltrackapp.utils

import android.content.Context

/**
 * Counts the user's actions in preferences; an interstitial is due once the count reaches LIMIT.
 */
class AdsCounterUtils {
    private val key = "ads_counter"

    fun checkIfCounterCompleted(context: Context): Boolean {
        return prefs(context).getInt(key, 0) >= LIMIT
    }

    fun incrementCounter(context: Context) {
        prefs(context).edit().putInt(key, prefs(context).getInt(key, 0) + 1).apply()
    }

    fun resetCounter(context: Context) {
        prefs(context).edit().putInt(key, 0).apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("ads_counter_prefs", Context.MODE_PRIVATE)

    companion object {
        const val LIMIT = 3
    }
}
