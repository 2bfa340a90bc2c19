package trackview.viewtrackapponline.reveltrackapp.constants

import android.content.Context
import android.net.ConnectivityManager

object Constants {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivity.activeNetworkInfo?.isConnected == true
    }
}
