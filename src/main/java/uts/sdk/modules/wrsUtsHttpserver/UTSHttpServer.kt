/*
 * Exposes an HTTP server as an open facade around RealUTSHttpServer. Route registration, start and
 * stop, responses and content-type settings forward to the httpServer instance, while the
 * directory, IP-address and permission queries are called on the RealUTSHttpServer type itself and
 * return its results unchanged.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.UTSJSONObject

import java.io.IOException

import org.json.JSONException

open class UTSHttpServer {
    /**
     * Each wrapper builds its own RealUTSHttpServer, and every instance call below goes to this
     * field, so replacing it redirects all of them.
     */
    open var httpServer:RealUTSHttpServer = RealUTSHttpServer();

    open fun getResourceDir():String{
        // Unlike the instance calls, these queries do not touch httpServer, so they give the same
        // result whichever wrapper they are called on.
        return RealUTSHttpServer.getResourceDir()
    }

    open fun getFilesDir():String{
        return RealUTSHttpServer.getFilesDir()
    }

    open fun getIPAddress():String{
        return RealUTSHttpServer.getIPAddress()
    }

    open fun getWIFIIPAddress():String{
        return RealUTSHttpServer.getWIFIIPAddress()
    }

    open fun getMobileIPAddress():String{
        return RealUTSHttpServer.getMobileIPAddress();
    }

    open fun requestManagerPermission(){
        RealUTSHttpServer.requestManagerPermission();
    }

    open fun isRunning(): Boolean {
        return this.httpServer.isRunning()
    }

    /**
     * The nullable addFinishCallback is passed through unchanged, as in the other route methods.
     */
    open fun get (urlPath: String, callback: (request:Any) -> Unit, addFinishCallback: (() -> Unit)?){
        this.httpServer.get(urlPath, callback, addFinishCallback);
    }

    open fun post (urlPath: String, callback: (request:Any) -> Unit, addFinishCallback: (() -> Unit)?){
        this.httpServer.post(urlPath, callback, addFinishCallback);
    }

    open fun postFormData (urlPath: String, saveDir:String, callback: (request:Any) -> Unit, addFinishCallback: (() -> Unit)?){
        this.httpServer.postFormData(urlPath, saveDir, callback, addFinishCallback);
    }

    open fun addAssetsWebsite (urlPath: String, fileDir:String, addFinishCallback: (() -> Unit)?){
        this.httpServer.addAssetsWebsite(urlPath, fileDir, addFinishCallback)
    }

    open fun addWebsite (urlPath: String, fileDir:String,addFinishCallback: (() -> Unit)?){
        this.httpServer.addWebsite(urlPath, fileDir, addFinishCallback);
    }

    open fun start(port: Number, callback: ((status:Any) -> Unit)?){
        this.httpServer.start(port, callback);
    }

    open fun stop(callback: (() -> Unit)?){
        this.httpServer.stop(callback)
    }

    /**
     * Declaring these exceptions lets Java callers catch IOException and JSONException propagating
     * from the delegate.
     */
    @Throws(IOException::class, JSONException::class)
    open fun sendResponse(requestID: String, data: UTSJSONObject){
        this.httpServer.sendResponse(requestID, data);
    }

    open fun setCustomConentType(params:UTSJSONObject){
        this.httpServer.setCustomConentType(params);
    }
}
