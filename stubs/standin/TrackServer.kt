// Small working replacement of the app's server (it can't be had here): answers each *.php endpoint
// of DataServiceInterface on 127.0.0.1 with form fields and JSON keys as the app uses them.
// State is kept in memory; every answer is computed from what was sent.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class TrackServer {
    private class Device(val id: String, val userId: String, val macId: String, var name: String) {
        var status = "0"
        var token = ""
        var timeZone = "UTC"
        var motion = "0"
        var watchedBy = ""
        var latitude: String? = null
        var longitude: String? = null
        val triggers = ArrayList<String>()
        val alerts = ArrayList<Map<String, String>>()
    }

    private val users = LinkedHashMap<String, String>()
    private val devices = LinkedHashMap<String, Device>()
    private val gson = Gson()
    private lateinit var server: HttpServer

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(port: Int = 0): TrackServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.contains("=") }
            .associate { pair ->
                val (key, value) = pair.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        val answer = synchronized(this) { answer(exchange.requestURI.path.substringAfterLast('/'), form) }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = mapOf("error" to true, "message" to message)

    private fun ok(message: String, vararg fields: Pair<String, String>) =
        mapOf("error" to false, "message" to message) + fields

    /** The device dev_id of user_id, or null when that user has no such device. */
    private fun own(form: Map<String, String>, key: String = "dev_id") =
        devices[form[key]]?.takeIf { it.userId == form["user_id"] }

    private fun others(device: Device) = devices.values.filter { it.userId == device.userId && it.id != device.id }

    private fun answer(endpoint: String, form: Map<String, String>): Any? = when (endpoint) {
        "loginRequest.php" -> {
            val gmail = form["gmail"]
            if (gmail == null || !gmail.contains("@")) error("A valid e-mail is required")
            else {
                val userId = users.getOrPut(gmail) { (users.size + 1).toString() }
                val macId = form["mac_id"].orEmpty()
                val device = devices.values.find { it.userId == userId && it.macId == macId }
                    ?: Device((devices.size + 1).toString(), userId, macId, "").also { devices[it.id] = it }
                device.name = form["dev_name"].orEmpty()
                ok("Welcome $gmail", "userid" to userId, "devid" to device.id)
            }
        }
        "updateStatusNew.php" -> own(form)?.let {
            it.status = if (form["status"] == "1") "1" else "0"
            it.timeZone = form["time_zone"] ?: it.timeZone
            ok("Status updated", "status" to it.status)
        } ?: error("Unknown device")
        "refreshToken.php" -> own(form)?.let {
            it.token = form["token"].orEmpty()
            ok("Token updated")
        } ?: error("Unknown device")
        "logoutReq.php" -> own(form)?.let {
            it.status = "0"
            ok("Logged out")
        } ?: error("Unknown device")
        "getOnlineDevices.php" -> own(form)?.let { me ->
            others(me).map { mapOf("dev_id" to it.id, "name" to it.name, "token" to it.token, "status" to it.status) }
        } ?: emptyList<Any>()
        "motionStatus.php" -> own(form)?.let {
            it.motion = form["status"].orEmpty()
            ok(if (it.motion == "1") "Motion detection on" else "Motion detection off", "status" to it.motion)
        } ?: error("Unknown device")
        "motionDetectReq.php" -> {
            val by = own(form, "detect_by")
            val to = own(form, "detect_to")
            if (by == null || to == null) error("Unknown device")
            else {
                to.watchedBy = if (form["status"] == "1") by.id else ""
                ok("Request sent to ${to.name}", "status" to form["status"].orEmpty())
            }
        }
        "motionCallback.php" -> devices[form["dev_id"]]?.let { sender ->
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            format.timeZone = TimeZone.getTimeZone(form["time_zone"] ?: sender.timeZone)
            val alert = mapOf(
                "sender_id" to sender.id, "dev_name" to form["dev_name"].orEmpty(),
                "title" to form["title"].orEmpty(), "date_time" to format.format(Date())
            )
            val receivers = others(sender)
            receivers.forEach { it.alerts.add(alert) }
            ok("Alert sent to ${receivers.size} devices")
        } ?: error("Unknown device")
        "fetchAlerts.php" -> devices[form["dev_id"]]?.alerts?.toList() ?: emptyList<Any>()
        "deleteAlerts.php" -> devices[form["dev_id"]]?.let {
            val count = it.alerts.size
            it.alerts.clear()
            ok("$count alerts removed")
        } ?: error("Unknown device")
        "triggerEvent.php" -> {
            val token = form["receiver_token"].orEmpty()
            devices.values.find { token.isNotEmpty() && it.token == token }?.let {
                it.triggers.add(form["trigger"].orEmpty())
                ok("${form["trigger"]} sent to ${it.name}")
            } ?: error("No device has this token")
        }
        "sendLocation.php" -> devices[form["dev_id"]]?.let {
            it.latitude = form["latitude"]
            it.longitude = form["longitude"]
            ok("Location saved")
        } ?: error("Unknown device")
        "reqLocation.php" -> {
            val device = own(form, "receiver_id")
            if (device?.latitude == null || device.longitude == null) error("No location for this device yet")
            else ok("Location of ${device.name}", "latitude" to device.latitude!!, "longitude" to device.longitude!!)
        }
        else -> null
    }
}
