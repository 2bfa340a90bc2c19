package trackview.viewtrackapponline.reveltrackapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.JsonObject
import java.io.IOException
import java.util.HashMap
import java.util.TimeZone
import kotlin.math.sqrt
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.DataServiceInterface
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Foreground service that reports motion to the server whenever the accelerometer shows repeated
 * sharp increases in acceleration.
 */
class ActiveMotionService : Service(), SensorEventListener {

    lateinit var sensorManager: SensorManager

    private var mAccel = 0f
    private var mAccelCurrent = 0f
    private var mAccelLast = 0f

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registered here and unregistered in onDestroy, so readings arrive for the whole life of
        // the service.
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        // Seeding both magnitudes with gravity makes the first delta about zero for a device at
        // rest, rather than a 9.8 jump from zero.
        mAccel = 0.00f
        mAccelCurrent = SensorManager.GRAVITY_EARTH
        mAccelLast = SensorManager.GRAVITY_EARTH
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On Android O and later, a service started with startForegroundService must call
        // startForeground promptly, or the system stops it.
        startForeground()
        // Sticky restarts may pass a null intent. The intent is unused, so a restart behaves like
        // the first start.
        return Service.START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        mAccelLast = mAccelCurrent
        mAccelCurrent = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        // Delta is signed. If the magnitude jumps from 9.81 to 19.81, delta is +10, so mAccel
        // rises from 0 to 10 and passes the threshold of 8. A drop gives a negative delta that
        // pulls mAccel down.
        val delta = mAccelCurrent - mAccelLast
        // Low-pass filtered acceleration change; two spikes in a row count as motion
        mAccel = mAccel * 0.9f + delta
        // count is reset only after a report, not when mAccel falls back below 8.
        if (mAccel > 8) {
            count++
            if (count >=2){
                motionDetectionReq()
                count = 0
            }
        }

    }

    /**
     * Counts readings above the threshold since the last report.
     */
    var count = 0
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Sends one motion report with the stored device id, the brand and model, the localized title
     * and the time zone id. The reply is not used.
     */
    private fun motionDetectionReq(){
        val params: MutableMap<String, String> = HashMap()
        params["dev_id"] = SharedPreferenceUtils.getStringData(this, "dev_id").toString()
        params["dev_name"] = Build.BRAND + " " + Build.MODEL
        params["title"] = getString(R.string.motion_detected)
        params["time_zone"] =  TimeZone.getDefault().id

        // The getter always builds an instance before returning, so this never throws.
        val retrofitInstance = RetrofitInstance.retrofitInstance!!
        val apiInterface = retrofitInstance.create(DataServiceInterface::class.java)
        // Runs asynchronously, so sensor callbacks never wait on the network. A failure is only
        // logged.
        apiInterface.motionCallback(params).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                if (response.isSuccessful) {
                    try {
                        if (response.body() != null) {
                            val jsonObject =JSONObject(response.body().toString())
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        Log.d("", "onDestroy: ")
    }

    private fun startForeground() {
        var CHANNEL_ID: String = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createNotificationChannel(this)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this intent fire only once.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                111,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT
            )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Motion detection is ON!")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()
        // A foreground notification id must not be 0.
        startForeground(111, notification)
    }

    /**
     * Called on every start command. Creating an existing channel id again does not change its
     * importance.
     */
    fun createNotificationChannel(context: Context): String {
        val CHANNEL_ID = "my_service"
        val CHANNEL_NAME = "My Background Service"
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        )
        channel.lightColor = Color.BLUE
        channel.importance = NotificationManager.IMPORTANCE_NONE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        val notificationService =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationService.createNotificationChannel(channel)
        return CHANNEL_ID
    }

}
