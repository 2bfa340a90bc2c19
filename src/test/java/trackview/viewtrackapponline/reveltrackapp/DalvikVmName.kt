package trackview.viewtrackapponline.reveltrackapp

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import standin.TrackServer

/** Before any test: Retrofit posts callbacks to the main looper only when java.vm.name is "Dalvik",
 *  and the app's server stand-in is started on 127.0.0.1 and named as the app's base URL. */
class DalvikVmName : RunListener() {
    override fun testRunStarted(description: Description?) {
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("reveltrack.base_url", TrackServer().start().baseUrl)
    }
}
