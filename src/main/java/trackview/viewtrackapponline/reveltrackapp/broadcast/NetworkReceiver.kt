/*
 * A WorkManager Worker that checks connectivity through Constants.isNetworkAvailable and logs
 * "connected" or "disconnected" under the tag "test".
 */
package trackview.viewtrackapponline.reveltrackapp.broadcast

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import trackview.viewtrackapponline.reveltrackapp.constants.Constants

class NetworkReceiver(
    val context: Context,
    private val workerParams: WorkerParameters
) : Worker(context, workerParams) {


    override fun doWork(): Result {
        // Any Throwable from the check yields Result.failure(); otherwise the work succeeds
        // whatever the connection state.
        return try {
            if (Constants.isNetworkAvailable(context)) {
                Log.d("test", "connected")
            } else {
                Log.d("test", "disconnected")
            }
            Result.success()
        } catch (e: Throwable) {
            Result.failure()
        }



    }


}
