/*
 * Exposes an HTTP server to JavaScript by subclassing UTSHttpServer and forwarding each ByJs
 * method to the inherited method of the matching name. Getters and the permission request pass
 * straight through. The route, website, start and stop methods first turn each UTSCallback into a
 * Kotlin function, cache it in the callback's fnJS field, and pass that function on. A missing
 * optional callback becomes a null function.
 */
package uts.sdk.modules.wrsUtsHttpserver

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.IOException
import org.json.JSONException

open class UTSHttpServerByJs : UTSHttpServer() {


	open fun getResourceDirByJs() : String{
		return this.getResourceDir()
	}
	open fun getFilesDirByJs() : String{
		return this.getFilesDir()
	}
	open fun getIPAddressByJs() : String{
		return this.getIPAddress()
	}
	open fun getWIFIIPAddressByJs() : String{
		return this.getWIFIIPAddress()
	}
	open fun getMobileIPAddressByJs() : String{
		return this.getMobileIPAddress()
	}
	open fun requestManagerPermissionByJs(){
		this.requestManagerPermission()
	}
	open fun isRunningByJs() : Boolean {
		return this.isRunning()
	}
	
	
	open fun getByJs(urlPath: String, callback: UTSCallback, addFinishCallback: UTSCallback?){
		// The wrapper is stored on the callback so later calls reuse the same function
		if (callback.fnJS == null) {
			// The request arrives as Any and is handed to the JS callback unchanged. The wrapper
			// only adapts UTSCallback to the (Any) -> Unit type that get takes.
			callback.fnJS = fun(request: Any){
				callback.invoke(request);
			}
		}
		// The cast depends on fnJS holding a one-argument function. The branch above ensures this
		// on first use, but a value already in fnJS is used as it stands.
		val fn = callback.fnJS as (request: Any) -> Unit;
		// When no finish callback is given, get receives null instead of a completion function.
		val finishFun = if (addFinishCallback == null) {
			null;
		} else {
			if (addFinishCallback.fnJS == null) {
				// The finish wrapper takes no arguments and is cached the same way, so passing the
				// same UTSCallback again gives the identical function.
				addFinishCallback.fnJS = fun(){
					addFinishCallback.invoke();
				}
			}
			addFinishCallback.fnJS as () -> Unit
		}
		this.get(urlPath, fn, finishFun);
	}
		

	/**
	 * Wraps callbacks the same way as getByJs, but hands the functions to post.
	 */
	open fun postByJs(urlPath: String, callback: UTSCallback, addFinishCallback: UTSCallback?){
		if (callback.fnJS == null) {
			callback.fnJS = fun(request: Any){
				callback.invoke(request);
			}
		}
		val fn = callback.fnJS as (request: Any) -> Unit;
		val finishFun = if (addFinishCallback == null) {
			null;
		} else {
			if (addFinishCallback.fnJS == null) {
				addFinishCallback.fnJS = fun(){
					addFinishCallback.invoke();
				}
			}
			addFinishCallback.fnJS as () -> Unit
		}
		this.post(urlPath, fn, finishFun);
	}
		

	/**
	 * saveDir is forwarded unchanged, alongside the wrapped handler and finish function.
	 */
	open fun postFormDataByJs(urlPath: String, saveDir: String, callback: UTSCallback, addFinishCallback: UTSCallback?){
		if (callback.fnJS == null) {
			callback.fnJS = fun(request: Any){
				callback.invoke(request);
			}
		}
		val fn = callback.fnJS as (request: Any) -> Unit;
		val finishFun = if (addFinishCallback == null) {
			null;
		} else {
			if (addFinishCallback.fnJS == null) {
				addFinishCallback.fnJS = fun(){
					addFinishCallback.invoke();
				}
			}
			addFinishCallback.fnJS as () -> Unit
		}
		this.postFormData(urlPath, saveDir, fn, finishFun);
	}
		

	/**
	 * Only a finish function is wrapped here, because no request handler is involved.
	 */
	open fun addAssetsWebsiteByJs(urlPath: String, fileDir: String, addFinishCallback: UTSCallback?){
		val finishFun = if (addFinishCallback == null) {
			null;
		} else {
			if (addFinishCallback.fnJS == null) {
				addFinishCallback.fnJS = fun(){
					addFinishCallback.invoke();
				}
			}
			addFinishCallback.fnJS as () -> Unit
		}
		this.addAssetsWebsite(urlPath, fileDir, finishFun);
	}
		

	open fun addWebsiteByJs(urlPath: String, fileDir: String, addFinishCallback: UTSCallback?){
		val finishFun = if (addFinishCallback == null) {
			null;
		} else {
			if (addFinishCallback.fnJS == null) {
				addFinishCallback.fnJS = fun(){
					addFinishCallback.invoke();
				}
			}
			addFinishCallback.fnJS as () -> Unit
		}
		this.addWebsite(urlPath, fileDir, finishFun);
	}
		

	/**
	 * The callback is optional and is wrapped as a one-argument function, so start gets null when
	 * none is given.
	 */
	open fun startByJs(port: Number, callback: UTSCallback?){
		val fn = if(callback == null ){
			null
		} else {
			if (callback.fnJS == null) {
				callback.fnJS = fun(request: Any){
					callback.invoke(request);
				}
			}
			callback.fnJS as (request: Any) -> Unit
		}
		this.start(port, fn);
	}
		

	/**
	 * Unlike the start callback, the stop callback is wrapped as a zero-argument function.
	 */
	open fun stopByJs(callback: UTSCallback?){
		val fn = if(callback == null ){
			null
		} else {
			if (callback.fnJS == null) {
				callback.fnJS = fun(){
					callback.invoke();
				}
			}
			callback.fnJS as () -> Unit
		}
		this.stop(fn);
	}
		

	/**
	 * Nothing is caught here, so any IOException or JSONException raised by sendResponse reaches
	 * the caller.
	 */
	@Throws(IOException::class, JSONException::class)
	open fun sendResponseByJs(requestID: String, data: UTSJSONObject){
		this.sendResponse(requestID, data);
	}
		

	open fun setCustomConentTypeByJs(params: UTSJSONObject){
		this.setCustomConentType(params);
	}
		
}
