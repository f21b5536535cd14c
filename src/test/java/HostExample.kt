/*
 * Runs the plug-ins inside a Robolectric test as a host app would. It sets the app context and
 * activity, then calls the image picker when a picture folder is given. It also plays the system's
 * answer to a Wi-Fi request, listens for UDP datagrams and serves a few HTTP routes. Finally it
 * keeps running for listen.seconds before stopping the server. Each value comes from a -D system
 * property or its default.
 */
import android.app.Activity
import android.os.Environment
import com.alibaba.fastjson.JSONObject
import com.example.udpbroadcastplugin.UdpBroadcastPluginlmpl
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import uts.sdk.modules.jaggerWifi.ConnectCallback
import uts.sdk.modules.jaggerWifi.ConnectOptionsJSONObject
import uts.sdk.modules.jaggerWifi.connectToWifiByJs
import uts.sdk.modules.jaggerWifi.connectivityManager
import uts.sdk.modules.wrsUtsHttpserver.RealUTSHttpServer
import uts.sdk.modules.wrsUtsHttpserver.UTSHttpServerByJs
import uts.sdk.modules.wrsUtsImagepicker.imagePickerByJs
import java.io.File

/**
 * The start example: plays the host app and its scripts, calling each plug-in as they do.
 * Run it with mvn test -Dtest=HostExample and the settings that README.md names.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Returns the system property of that name, or default when it is not set.
     */
    private fun setting(name: String, default: String) = System.getProperty(name) ?: default

    // A script function that prints what it receives.
    private fun script(name: String, answer: ((request: UTSJSONObject) -> Any?)? = null) = object : UTSCallback() {
        // Printing comes first. With an answer, the first argument must be a route request, which
        // is answered through sendResponse with the answer's result as the body.
        override fun invoke(vararg args: Any?) {
            println(name + ": " + args.joinToString { if (it is String) it else JSON.stringify(it) })
            if (answer != null) {
                val request = args[0] as UTSJSONObject
                server.sendResponseByJs(request["requestId"] as String, UTSJSONObject().apply { set("body", answer(request)) })
            }
        }
    }

    /**
     * Read by script functions only when they are invoked, after construction has finished.
     */
    private val server = UTSHttpServerByJs()

    @Test
    fun run() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
        UTSAndroid.uniActivity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Image picker: the pictures of a folder are put in the device's Pictures folder first.
        val pictures = System.getProperty("picker.from")
        if (pictures != null) {
            val devicePictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // Files of the same name in the device folder are overwritten; when picker.from is not
            // a folder, listFiles gives null and the !! throws.
            File(pictures).listFiles()!!.forEach { it.copyTo(File(devicePictures, it.name), true) }
            imagePickerByJs(UTSJSONObject().apply {
                set("savePath", setting("picker.savePath", File("target/picked").absolutePath))
                set("converHEIC", true)
            }, script("picker"))
        }

        // Wi-Fi: the system reports the requested network available.
        connectToWifiByJs(ConnectOptionsJSONObject(setting("wifi.ssid", "home"), setting("wifi.password", "passphrase"), object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val res = args[0] as ConnectCallback
                println("wifi: errCode " + res.errCode + ", errSubject " + res.errSubject + ", errMsg " + res.errMsg)
            }
        }))
        // Robolectric keeps the callbacks the request registered; calling onAvailable on them
        // plays the system, so the Wi-Fi callback prints errCode 0.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(100)) }

        // UDP listener: it stops after 10 s without a datagram.
        val udpPort = setting("udp.port", "9999").toInt()
        println("udp: listening on port $udpPort")
        UdpBroadcastPluginlmpl().startListening(JSONObject(mapOf<String, Any>("port" to udpPort)), object : UniJSCallback() {
            override fun call(data: Any) = println("udp: $data")
        })

        // HTTP server.
        RealUTSHttpServer.hostname = "127.0.0.1"
        // The server listens on loopback only. Without a name parameter this route answers hello
        // null, because the missing value concatenates as null.
        server.getByJs("/hello", script("GET /hello") { "hello " + (it["query"] as UTSJSONObject)["name"] }, null)
        server.postByJs("/echo", script("POST /echo") { it["body"] }, null)
        server.postFormDataByJs("/upload", setting("http.uploads", File("target/uploads").absolutePath), script("POST /upload") { it["files"] }, null)
        val site = System.getProperty("http.site")
        if (site != null) server.addWebsiteByJs("/site", site, null)
        // The start callback has no answer, so it only prints the status object.
        server.startByJs(setting("http.port", "8080").toInt(), script("http start"))
        println("device IP: " + server.getIPAddressByJs())

        // The routes can be called only while this sleep keeps the test running; stopByJs follows
        // it.
        Thread.sleep(setting("listen.seconds", "30").toLong() * 1000)
        server.stopByJs(null)
    }
}
