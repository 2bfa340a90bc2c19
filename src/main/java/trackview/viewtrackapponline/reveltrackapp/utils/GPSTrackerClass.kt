package trackview.viewtrackapponline.reveltrackapp.utils

import android.content.Context
import android.location.LocationManager

/**
 * Tells whether this phone can get a location at all: a GPS or network provider is enabled.
 */
class GPSTrackerClass(private val context: Context) {

    fun canGetLocation(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
