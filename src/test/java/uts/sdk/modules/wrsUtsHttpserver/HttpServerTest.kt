/*
 * Tests the HTTP server through its script-facing calls against a live NanoHTTPD on a loopback
 * port. Every test starts with a running server and stops it afterwards. Requests go out through
 * HttpURLConnection, and the arguments passed to script callbacks are collected in one queue. The
 * tests cover starting on a taken port, routes answered through sendResponse and form-data
 * uploads. They also cover folder and asset websites with their content types, device address
 * lookups and the all-files access request.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpServerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = UTSHttpServerByJs()
    /**
     * A free port, released so the server can bind it in startServer.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Shared by every callback() and by route handlers, so tests take answers in the order they
     * arrive.
     */
    private val calls = LinkedBlockingQueue<Any>()

    private fun callback() = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            // A call without arguments, as from stop and the finish callbacks, is recorded as
            // called.
            calls.add(if (args.isEmpty()) "called" else args[0]!!)
        }
    }

    private class Reply(val code: Int, val type: String?, val header: String?, val body: String)

    /**
     * With a body the connection sends a POST, because doOutput turns HttpURLConnection's default
     * GET into POST; without a body it sends a GET.
     */
    private fun request(path: String, body: String? = null, contentType: String = "application/x-www-form-urlencoded"): Reply {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        /**
         * HttpURLConnection throws on inputStream for codes of 400 and above, so those replies are
         * read from errorStream.
         */
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Reply(code, connection.contentType, connection.getHeaderField("X-Plugin"), stream.use { String(it.readBytes()) })
    }

    @Before
    fun startServer() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
        // Loopback only, the same address the requests go to.
        RealUTSHttpServer.hostname = "127.0.0.1"
        server.startByJs(port, callback())
        // take blocks until start calls back, so no test begins before the server listens.
        assertEquals(true, (calls.take() as UTSJSONObject)["success"])
    }

    @After
    fun stopServer() {
        server.stopByJs(null)
    }

    @Test
    fun startIsRunningStopAndPortTaken() {
        assertTrue(server.isRunningByJs())
        val second = UTSHttpServerByJs()
        // The second instance cannot bind the same port and stays not running, while the first
        // keeps serving.
        second.startByJs(port, callback())
        val status = calls.take() as UTSJSONObject
        assertEquals(false, status["success"])
        assertTrue(status["msg"].toString().contains("BindException"))
        assertFalse(second.isRunningByJs())
        server.stopByJs(callback())
        assertEquals("called", calls.take())
        assertFalse(server.isRunningByJs())
    }

    @Test
    fun routesAreAnsweredThroughSendResponse() {
        server.getByJs("/hello", object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val request = args[0] as UTSJSONObject
                val query = request["query"] as UTSJSONObject
                val data = UTSJSONObject()
                data["statusCode"] = 201
                // This Content-Type replaces the server's plain-text default; X-Plugin passes
                // through as an ordinary header.
                data["headers"] = UTSJSONObject().apply { set("X-Plugin", "yes"); set("Content-Type", "application/json") }
                data["body"] = UTSJSONObject().apply { set("name", query["name"]); set("method", request["method"]) }
                server.sendResponseByJs(request["requestId"] as String, data)
            }
        }, callback())
        // The finish callback of getByJs runs during registration.
        assertEquals("called", calls.take())
        server.postByJs("/echo", object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val request = args[0] as UTSJSONObject
                server.sendResponseByJs(request["requestId"] as String, UTSJSONObject().apply { set("body", request["body"]) })
            }
        }, null)

        val hello = request("/hello?name=ann")
        assertEquals(201, hello.code)
        assertEquals("application/json", hello.type)
        assertEquals("yes", hello.header)
        assertEquals("{\"name\":\"ann\",\"method\":\"GET\"}", hello.body)
        // The route is a plain POST, so the form-encoded body comes back raw rather than parsed
        // into fields.
        val echo = request("/echo", "a=1&b=posted text")
        assertEquals(200, echo.code)
        assertEquals("a=1&b=posted text", echo.body)

        // No route for that path or method; an id that no request waits for.
        assertEquals(404, request("/nothing").code)
        // A POST to a path that has only a GET route also gets 404.
        assertEquals(404, request("/hello", "x").code)
        try {
            server.sendResponseByJs("unknown", UTSJSONObject())
            throw AssertionError("sendResponse took an unknown requestId")
        } catch (e: IOException) {
        }
    }

    @Test
    fun formDataUploadIsSavedIntoTheFolder() {
        val saveDir = folder.root.absolutePath + "/uploads"
        server.postFormDataByJs("/upload", saveDir, object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                val request = args[0] as UTSJSONObject
                calls.add(request)
                server.sendResponseByJs(request["requestId"] as String, UTSJSONObject())
            }
        }, null)
        // A hand-built multipart body with boundary XX holds one plain field and two files under
        // the same field name, which exercises the name and name2 lookup of the temporary files.
        val body = "--XX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nnotes\r\n" +
            "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst\r\n" +
            "--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"b.txt\"\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--XX--\r\n"
        // The handler answers with an empty object, so the status is the default 200.
        assertEquals(200, request("/upload", body, "multipart/form-data; boundary=XX").code)
        // The handler records the request itself in calls; the bounded wait makes a missing call
        // fail the test instead of hanging.
        val request = calls.poll(5, TimeUnit.SECONDS) as UTSJSONObject
        assertEquals("notes", (request["fields"] as UTSJSONObject)["title"])
        // Files are saved under their upload names, in upload order, into saveDir, which the
        // server creates.
        assertEquals(listOf("$saveDir/a.txt", "$saveDir/b.txt"), request["files"])
        assertEquals("second", java.io.File("$saveDir/b.txt").readText())
    }

    @Test
    fun websitesServeFilesWithTheirContentType() {
        val site = folder.newFolder("site")
        java.io.File(site, "index.html").writeText("<p>home</p>")
        java.io.File(site, "style.css").writeText("p {}")
        java.io.File(site, "data.json").writeText("{}")
        java.io.File(site, "blob.bin").writeText("?")
        server.addWebsiteByJs("/site", site.absolutePath, null)
        server.addAssetsWebsiteByJs("/assets", "images", null)
        // The common table gives .json and .css, and this server's own table then overrides .css.
        setCommonCustomConentType(UTSJSONObject().apply { set(".json", "application/json"); set(".css", "text/common") })
        server.setCustomConentTypeByJs(UTSJSONObject().apply { set(".css", "text/mine") })

        // The trailing slash gives an empty relative path, answered with the folder's index.html.
        val home = request("/site/")
        assertEquals("text/html; charset=utf-8", home.type)
        assertEquals("<p>home</p>", home.body)
        assertEquals("text/mine", request("/site/style.css").type)
        assertEquals("application/json", request("/site/data.json").type)
        // No table knows .bin, so the fallback type is used.
        assertEquals("application/octet-stream", request("/site/blob.bin").type)
        assertEquals(404, request("/site/missing.html").code)
        // Served from the folder images in the app context's assets.
        val logo = request("/assets/android-logo-mask.png")
        assertEquals(200, logo.code)
        assertEquals("application/x-png", logo.type)
        assertEquals(404, request("/assets/missing.png").code)
    }

    @Test
    fun deviceAddresses() {
        val context = RuntimeEnvironment.getApplication()
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))

        // The int is read lowest byte first: C0 is 192 and A8 is 168, then 01 and 01.
        assertEquals("192.168.1.1", intIP2StringIP(0x0101A8C0))
        assertEquals("192.168.1.23", server.getWIFIIPAddressByJs())
        // With the active network on Wi-Fi, the general address is expected to be the Wi-Fi one.
        assertEquals("192.168.1.23", server.getIPAddressByJs())
        getAllAddressByJs(callback())
        val all = calls.take() as UTSJSONObject
        assertEquals("192.168.1.23", all["ip"])
        assertEquals("192.168.1.23", all["wifiIP"])
        // Mobile and ethernet are not set up here, so the results are compared with what those
        // lookups return on their own.
        assertEquals(getAppMobileIP(), all["mobileIP"])
        assertEquals(getETHERNETIP(), all["ethernetIP"])
    }

    @Test
    fun allFilesAccessIsRequestedFromTheActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.uniActivity = activity
        // The device has shared storage, to which the app has no access yet.
        ShadowEnvironment.addExternalDir("storage")
        // MODE_ERRORED marks all-files access as not granted, so requestManagerPermission has to
        // open the settings screen.
        shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_ERRORED)
        server.requestManagerPermissionByJs()
        // The settings screen is started for a result from the activity set as uniActivity, with
        // the package in the data URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        assertEquals("package:" + activity.packageName, request.intent.dataString)
        assertEquals(1200, request.requestCode)
    }
}
