package trackview.viewtrackapponline.reveltrackapp

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackview.viewtrackapponline.reveltrackapp.activities.MainActivity
import trackview.viewtrackapponline.reveltrackapp.retrofitApi.RetrofitInstance
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.sun.net.httpserver.HttpServer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.LockSupport

val app: Context get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds (server answers arrive on OkHttp's threads). */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    idle()
    repeat(500) {
        if (done()) return
        LockSupport.parkNanos(20_000_000)
        idle()
    }
    fail("timed out waiting for $what")
}

/** Waits until the app has no request to its server in flight. */
fun waitForRequests() = waitFor("the app's requests") {
    (RetrofitInstance.retrofitInstance!!.callFactory() as OkHttpClient).dispatcher().runningCallsCount() == 0
}

/**
 * Runs [block] while the app's server answers every request with HTTP [status] and [body], each only
 * once [gate] is open.
 */
fun withServerAnswering(status: Int, body: String = "", gate: CountDownLatch = CountDownLatch(0), block: () -> Unit) {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        gate.await()
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
    val field = RetrofitInstance::class.java.getDeclaredField("retrofit").apply { isAccessible = true }
    val saved = field.get(null)
    field.set(null, Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/")
        .addConverterFactory(GsonConverterFactory.create()).build())
    try {
        block()
    } finally {
        field.set(null, saved)
        server.stop(0)
    }
}

/** A loaded interstitial whose showing fails, as the ad service then reports it. */
fun adThatFailsToShow() = object : InterstitialAd() {
    override var fullScreenContentCallback: FullScreenContentCallback? = null
    override fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "Ad failed to show", "test"))
        }
    }
}

fun progressShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

/** A form POST to the server stand-in, as another phone of the account would send it. */
fun post(endpoint: String, vararg fields: Pair<String, String>): String {
    val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
    val request = Request.Builder().url(System.getProperty("reveltrack.base_url") + endpoint).post(form).build()
    return OkHttpClient().newCall(request).execute().use { it.body()!!.string() }
}

fun json(endpoint: String, vararg fields: Pair<String, String>) = JsonParser.parseString(post(endpoint, *fields))

class Phone(val userId: String, val devId: String, val email: String)

/** Registers a phone of [email] at the server, as loginRequest does. */
fun register(email: String, name: String = unique("Phone ")): Phone {
    val answer = json("loginRequest.php", "gmail" to email, "dev_name" to name, "mac_id" to unique("mac")).asJsonObject
    return Phone(answer["userid"].asString, answer["devid"].asString, email)
}

/** Another phone of [me]'s account, online ("1") or not, with a push token when one is given. */
fun phoneOf(me: Phone, status: String, name: String, token: String = ""): Phone {
    val phone = register(me.email, name)
    post("updateStatusNew.php", "user_id" to phone.userId, "dev_id" to phone.devId, "status" to status, "time_zone" to "UTC")
    if (token.isNotEmpty()) post("refreshToken.php", "user_id" to phone.userId, "dev_id" to phone.devId, "token" to token)
    return phone
}

/** What another phone of [me]'s account sees of [me] at the server. */
fun seenByOther(me: Phone): com.google.gson.JsonObject? {
    val other = register(me.email)
    return json("getOnlineDevices.php", "user_id" to other.userId, "dev_id" to other.devId)
        .asJsonArray.map { it.asJsonObject }.find { it["dev_id"].asString == me.devId }
}

/** Lays a list out on a tall screen, so that every row has its view (nothing draws frames in the host). */
fun laidOut(recycler: RecyclerView): RecyclerView {
    recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    recycler.layout(0, 0, 1080, 4000)
    return recycler
}

/** Signs this phone in locally, as SplashActivity does after a successful login. */
fun signInHere(email: String = unique("me") + "@example.com"): Phone {
    val me = register(email)
    SharedPreferenceUtils.saveData(app, "user_id", me.userId)
    SharedPreferenceUtils.saveData(app, "dev_id", me.devId)
    SharedPreferenceUtils.saveData(app, "user_email", email)
    SharedPreferenceUtils.saveData(app, "is_login", true)
    return me
}

/** The result that the sign-in screen hands back for the chosen account. */
fun chosenAccount(email: String) = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)

fun setAndroidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

/** Every shown text of a view tree, in order. */
fun screenText(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    else -> emptyList()
}

fun screenText(activity: Activity) = screenText(activity.window.decorView)

fun grantLocationAndCamera() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA)

/** MainActivity from its start, resumed, with the first server answers in. */
fun launchMain(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return controller
}

val MainActivity.current: Fragment
    get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun latestAlertDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun tint(colorRes: Int) = PorterDuffColorFilter(app.getColor(colorRes), PorterDuff.Mode.SRC_ATOP)
