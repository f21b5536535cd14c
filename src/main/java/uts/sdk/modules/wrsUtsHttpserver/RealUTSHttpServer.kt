/*
 * Serves HTTP on NanoHTTPD. Each request is matched first against the routes by method and exact
 * path. For GET only, it is then matched against the website folders by longest path prefix, and
 * anything else gets 404. A route request becomes a UTSJSONObject, stored under a fresh id in
 * waitingResponses and passed to the handler. NanoHTTPD's worker thread then blocks until
 * sendResponse completes that id or the timeout expires. The maps are concurrent because
 * registration and sendResponse happen on the caller's thread while requests are served on
 * NanoHTTPD's threads.
 */
package uts.sdk.modules.wrsUtsHttpserver

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The server behind UTSHttpServer, on NanoHTTPD. A request for a route reaches its handler as one
 * UTSJSONObject with a requestId, and is answered once sendResponse is called with that id.
 */
open class RealUTSHttpServer {
    companion object {
        // How long a request waits for sendResponse before the client gets an error status.
        const val RESPONSE_TIMEOUT_MS = 30000L

        // The address to listen on; null listens on every interface of the device.
        var hostname: String? = null

        fun getResourceDir(): String {
            return getResourcePath("")
        }

        fun getFilesDir(): String {
            return getFileDir()
        }

        /**
         * The address getters return an empty string where the lookup gives null.
         */
        fun getIPAddress(): String {
            return getIP() ?: ""
        }

        fun getWIFIIPAddress(): String {
            return getWIFIIP() ?: ""
        }

        fun getMobileIPAddress(): String {
            return getAppMobileIP() ?: ""
        }

        fun requestManagerPermission() {
            uts.sdk.modules.wrsUtsHttpserver.requestManagerPermission()
        }
    }

    // saveDir is set for form-data routes, whose uploaded files are saved there.
    private class Route(val handler: (request: Any) -> Unit, val saveDir: String?)

    private class Website(val fileDir: String, val fromAssets: Boolean)

    // Keyed by method and path, as "GET /path".
    private val routes = ConcurrentHashMap<String, Route>()
    /**
     * Keyed by urlPath; adding the same urlPath again replaces the entry, whether it came from a
     * folder or from assets.
     */
    private val websites = ConcurrentHashMap<String, Website>()
    /**
     * One entry per route request still waiting; sendResponse and the timeout both remove it, so
     * each id is answered at most once.
     */
    private val waitingResponses = ConcurrentHashMap<String, CompletableFuture<UTSJSONObject>>()
    /**
     * Maps an extension with its dot, as .css, to a content type; each setCustomConentType call
     * replaces the whole table.
     */
    private var customContentType: UTSJSONObject? = null
    /**
     * Null until a start succeeds, and again after stop.
     */
    private var server: NanoHTTPD? = null

    open fun isRunning(): Boolean {
        return server?.isAlive == true
    }

    open fun get(urlPath: String, callback: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
        addRoute("GET", urlPath, Route(callback, null), addFinishCallback)
    }

    open fun post(urlPath: String, callback: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
        addRoute("POST", urlPath, Route(callback, null), addFinishCallback)
    }

    /**
     * Shares the POST key with post, so a form-data route and a plain POST route on one path
     * replace each other and the latest registration wins.
     */
    open fun postFormData(urlPath: String, saveDir: String, callback: (request: Any) -> Unit, addFinishCallback: (() -> Unit)?) {
        addRoute("POST", urlPath, Route(callback, saveDir), addFinishCallback)
    }

    open fun addWebsite(urlPath: String, fileDir: String, addFinishCallback: (() -> Unit)?) {
        websites[urlPath] = Website(fileDir, false)
        addFinishCallback?.invoke()
    }

    open fun addAssetsWebsite(urlPath: String, fileDir: String, addFinishCallback: (() -> Unit)?) {
        websites[urlPath] = Website(fileDir, true)
        addFinishCallback?.invoke()
    }

    /**
     * The callback gets {success: true}, or {success: false, msg} when the port could not be
     * taken.
     */
    open fun start(port: Number, callback: ((status: Any) -> Unit)?) {
        val status = UTSJSONObject()
        try {
            val httpd = object : NanoHTTPD(hostname, port.toInt()) {
                override fun serve(session: IHTTPSession): Response {
                    return this@RealUTSHttpServer.serve(session)
                }
            }
            // The second argument runs NanoHTTPD's threads as daemons. A port already in use fails
            // here with a BindException, which is an IOException, and server is left unchanged.
            httpd.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = httpd
            status["success"] = true
        } catch (e: IOException) {
            status["success"] = false
            status["msg"] = e.toString()
        }
        callback?.invoke(status)
    }

    open fun stop(callback: (() -> Unit)?) {
        // Does nothing when no server runs, but still calls back.
        server?.stop()
        server = null
        callback?.invoke()
    }

    /**
     * data: statusCode (200 when absent), headers and body of the reply.
     */
    @Throws(IOException::class)
    open fun sendResponse(requestID: String, data: UTSJSONObject) {
        // Removing before completing makes a second call with the same id throw, and so does a
        // call after the request timed out.
        val waiting = waitingResponses.remove(requestID) ?: throw IOException("No request waits for a response with id " + requestID)
        waiting.complete(data)
    }

    open fun setCustomConentType(params: UTSJSONObject) {
        customContentType = params
    }

    private fun addRoute(method: String, urlPath: String, route: Route, addFinishCallback: (() -> Unit)?) {
        routes[method + " " + urlPath] = route
        addFinishCallback?.invoke()
    }

    private fun serve(session: IHTTPSession): Response {
        val path = session.uri
        // session.uri holds the path without the query string, so /hello?name=ann matches the
        // route GET /hello.
        val route = routes[session.method.name + " " + path]
        if (route != null) {
            return answer(route, session)
        }
        if (session.method == NanoHTTPD.Method.GET) {
            // The longest matching urlPath serves the request.
            for ((urlPath, website) in websites.entries.sortedByDescending { it.key.length }) {
                // With urlPath /site, the path /site/style.css gives style.css and /site/ gives an
                // empty relative path, which serveFile answers with index.html; /sitemap does not
                // match, because a / must follow the prefix.
                if (path == urlPath || path.startsWith(urlPath.trimEnd('/') + "/")) {
                    return serveFile(website, path.substring(urlPath.length).trim('/'))
                }
            }
        }
        return notFound()
    }

    private fun answer(route: Route, session: IHTTPSession): Response {
        val requestId = UUID.randomUUID().toString()
        val request = UTSJSONObject()
        request["requestId"] = requestId
        request["method"] = session.method.name
        request["path"] = session.uri
        request["headers"] = toJSONObject(session.headers)
        if (route.saveDir == null) {
            // Only the first value of each query parameter is kept.
            request["query"] = toJSONObject(session.parameters.mapValues { it.value[0] })
            if (session.method == NanoHTTPD.Method.POST) {
                // NanoHTTPD stores header names in lower case. Without a content-length the body
                // is read as empty, and readFully blocks until the announced number of bytes has
                // arrived.
                val body = ByteArray(session.headers["content-length"]?.toInt() ?: 0)
                DataInputStream(session.inputStream).readFully(body)
                request["body"] = String(body, Charsets.UTF_8)
            }
        } else {
            val files = HashMap<String, String>()
            // parseBody saves each uploaded file to a temporary file and maps the field name to
            // that path in files; the file field's values in parameters then hold the uploaded
            // file names.
            session.parseBody(files)
            val fields = UTSJSONObject()
            val savedFiles = UTSArray<String>()
            File(route.saveDir).mkdirs()
            for ((name, values) in session.parameters) {
                if (!files.containsKey(name)) {
                    fields[name] = values[0]
                    continue
                }
                // For a file field the values are the uploaded file names; NanoHTTPD keeps the
                // second upload of a field under name2, the third under name3.
                for (i in values.indices) {
                    // Only the last segment of the uploaded name is used, and an upload with the
                    // same name as an existing file overwrites it.
                    val saved = File(route.saveDir, File(values[i]).name)
                    File(files[if (i == 0) name else name + (i + 1)]!!).copyTo(saved, true)
                    savedFiles.push(saved.absolutePath)
                }
            }
            request["fields"] = fields
            request["files"] = savedFiles
        }

        val waiting = CompletableFuture<UTSJSONObject>()
        // Registered before the handler runs, because the handler may call sendResponse before it
        // returns, as the tests do, and an unregistered id makes sendResponse throw.
        waitingResponses[requestId] = waiting
        route.handler(request)
        val data = try {
            // Blocks this NanoHTTPD worker thread for up to RESPONSE_TIMEOUT_MS.
            waiting.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Dropping the entry makes a late sendResponse throw instead of completing a future
            // that nothing reads.
            waitingResponses.remove(requestId)
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "No response")
        }

        val code = (data["statusCode"] as Number?)?.toInt() ?: 200
        // Status.lookup gives null for a code outside NanoHTTPD's list, such as 299, which is then
        // sent with the description "299 ".
        val status = Response.Status.lookup(code) ?: object : Response.IStatus {
            override fun getDescription(): String = "" + code + " "
            override fun getRequestStatus(): Int = code
        }
        val body = data["body"]
        // A Content-Type in the reply headers, in any letter case, replaces this default; every
        // other header is added to the response as given.
        var mimeType = "text/plain; charset=utf-8"
        val headers = HashMap<String, String>()
        (data["headers"] as UTSJSONObject?)?.forEach { (name, value) ->
            if (name.equals("Content-Type", true)) mimeType = "" + value else headers[name] = "" + value
        }
        // A null body is sent as empty and a string as it is; anything else is sent as JSON, so a
        // UTSJSONObject body with name ann arrives as {"name":"ann"}.
        val response = NanoHTTPD.newFixedLengthResponse(status, mimeType, if (body == null || body is String) (body ?: "") as String else JSON.stringify(body))
        headers.forEach { (name, value) -> response.addHeader(name, value) }
        return response
    }

    // A folder answers with its index.html.
    private fun serveFile(website: Website, relativePath: String): Response {
        val name: String
        val input: InputStream
        try {
            if (website.fromAssets) {
                val assets = UTSAndroid.getAppContext()!!.assets
                // Slashes are trimmed around the joined path, so fileDir images with relativePath
                // a.png opens images/a.png.
                val assetPath = (website.fileDir.trim('/') + "/" + relativePath).trim('/')
                // An empty relativePath, or a folder, which is the only case where assets.list is
                // non-empty, is answered with index.html inside it; a missing asset makes open
                // throw, and the request gets 404.
                name = if (relativePath.isEmpty() || !assets.list(assetPath).isNullOrEmpty()) "$assetPath/index.html" else assetPath
                input = assets.open(name)
            } else {
                var file = File(website.fileDir, relativePath)
                // A missing file or index.html makes FileInputStream throw FileNotFoundException,
                // an IOException, which becomes 404.
                if (file.isDirectory) {
                    file = File(file, "index.html")
                }
                name = file.name
                input = FileInputStream(file)
            }
        } catch (e: IOException) {
            return notFound()
        }
        // Chunked, since the stream's length is never looked up.
        return NanoHTTPD.newChunkedResponse(Response.Status.OK, contentTypeOf(name), input)
    }

    // This server's custom types first, then the common ones and the known list.
    private fun contentTypeOf(name: String): String {
        // A name without a dot keeps the whole name after the dot, so a file named README looks up
        // .readme.
        val ext = "." + name.substringAfterLast('.').lowercase()
        val custom = customContentType?.get(ext)
        return if (custom != null) "" + custom else getContentTypeByResourceName(name) ?: "application/octet-stream"
    }

    private fun toJSONObject(map: Map<String, String>): UTSJSONObject {
        val result = UTSJSONObject()
        result.putAll(map)
        return result
    }

    private fun notFound(): Response {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found")
    }
}
