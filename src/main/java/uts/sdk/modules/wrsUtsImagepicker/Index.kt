/*
 * Exposes the image picker to callers, either with a Kotlin function callback or with a
 * UTSCallback coming from JS.
 */
package uts.sdk.modules.wrsUtsImagepicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 图片选择器
 */
fun imagePicker(params: UTSJSONObject, callback: (res: UTSJSONObject) -> Unit) {
	UTSImagePicker.picker(params, callback);
}

/**
 * 图片选择器, 兼容js
 */
fun imagePickerByJs(params: UTSJSONObject, callback: UTSCallback) {
	// Reuses a function already stored in fnJS. Otherwise it stores a wrapper that forwards to
	// invoke, so later calls with the same callback pass the same function object.
	val cb = if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { resp: UTSJSONObject ->
			callback.invoke(resp)
		}
		callback.fnJS
	}
	imagePicker(params, cb as (resp: UTSJSONObject) -> Unit)
}
