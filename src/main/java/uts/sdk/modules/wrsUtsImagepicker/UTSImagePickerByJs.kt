/*
 * Gives JS callers a class entry point that wraps the UTSCallback the same way imagePickerByJs
 * does, then delegates to UTSImagePicker.picker.
 */
package uts.sdk.modules.wrsUtsImagepicker

import com.yalantis.ucrop.UCrop
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 图片选择器
 */
open class UTSImagePickerByJs: UTSImagePicker() {
	companion object {
		/**
		 * Both references are copied when this companion initialises. Reassigning UTSImagePicker's
		 * fields later does not update them.
		 */
		var mImageEngine = UTSImagePicker.mImageEngine
		var callbackListener = UTSImagePicker.callbackListener
		val buildOptionByJs: UCrop.Options
			get() = UTSImagePicker.buildOption
		val sandboxPathByJs: String
			get() = UTSImagePicker.sandboxPath
		fun pickerByJs(params: UTSJSONObject, callback: UTSCallback) {
			val cb = if (callback.fnJS != null) {
				callback.fnJS
			} else {
				callback.fnJS = { resp: UTSJSONObject ->
					callback.invoke(resp)
				}
				callback.fnJS
			}
			UTSImagePicker.picker(params, cb as (resp: UTSJSONObject) -> Unit)
		}
	}
}
