/*
 * Receives the selector's results and turns them into JSON messages for the caller's callback,
 * with the opt values "onCancel", "onSaveFileStart" and "onPickFinish". Each picked item's fields
 * are converted on an io dispatcher. When savePath is set, the file is copied there or re-encoded
 * from HEIC to JPEG. The last result list stays in a companion field so a later picker call can
 * preselect it.
 */
package uts.sdk.modules.wrsUtsImagepicker

import android.graphics.Bitmap
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.split
import java.util.ArrayList

open class UTSOnResultCallbackListener: OnResultCallbackListener<LocalMedia> {
	/**
	 * While this is null, every message is dropped silently.
	 */
	var callback: ((res: UTSJSONObject) -> Unit)? = null
	var savePath: String? = null
	var converHEIC: Boolean = false
	
	/**
	 * Leaves callback and beforeSelectedList untouched.
	 */
	fun reset() {
		this.savePath = null
		this.converHEIC = false
	}
	
	companion object {
		/**
		 * This is shared by all instances and replaced on every result, and picker reads it for
		 * defaultSelectedBefore.
		 */
		var beforeSelectedList: ArrayList<LocalMedia>? = null;
	}

	/**
	 * File copying and HEIC conversion can be slow, so they run on the io dispatcher. The callback
	 * is then invoked from that thread.
	 */
	override fun onResult(result: ArrayList<LocalMedia>) {
		// 放入io线程处理
		val dispatcher = UTSAndroid.getDispatcher("io");
		dispatcher.async({ _ ->
			this.handleResult(result);
		}, null);
	}

	override fun onCancel() {
		val result = UTSJSONObject();
		result.set("opt", "onCancel")
		if (callback != null) callback?.invoke(result);
	}

	fun handleResult(result: ArrayList<LocalMedia>) {
		// 处理任务
		val list = UTSArray<UTSJSONObject>();
		// Saved before any file work starts, holding the same list object the selector returned.
		beforeSelectedList = result;
		for (i in result.indices) {
			val node = result[i];
			val item = UTSJSONObject();
			item.set("id", node.id);
			item.set("originalPath", node.originalPath);
			item.set("compressPath", node.compressPath);
			item.set("cutPath", node.cutPath);
			item.set("watermarkPath", node.watermarkPath);
			item.set("videoThumbnailPath", node.videoThumbnailPath);
			item.set("sandboxPath", node.sandboxPath);
			item.set("duration", node.duration);
			item.set("mimeType", node.mimeType);
			item.set("width", node.width);
			item.set("height", node.height);
			item.set("size", node.size);
			item.set("isOriginal", node.isOriginal);
			item.set("dateAddedTime", node.getDateAddedTime());
			item.set("path", node.path);
			// 默认文件路径为原始文件路径
			var filePath = node.realPath;
			// Copying only happens when savePath is set and the item has a real path. Otherwise
			// filePath stays realPath, or null.
			if (this.savePath != null && filePath != null) {
				// 拿到文件数据进行返回
				val obj = UTSJSONObject();
				obj.set("opt", "onSaveFileStart")
				obj.set("file", item)
				// Sent once per file before its copy. The item does not carry filePath yet.
				if (callback != null) callback?.invoke(obj);
				// Takes the last "/" segment, so "/DCIM/a.heic" becomes "a.heic" and is saved as
				// savePath + "/a.heic".
				val rpArr = filePath.split("/")
				val fileName = rpArr[rpArr.size - 1]
				val saveFile = this.savePath + "/" + fileName
				val extWord = fileName.lowercase()
				// Lowercasing lets ".HEIC" match as well.
				if (this.converHEIC && extWord.endsWith(".heic")) {
					// Keeps the text before the first dot, so "IMG.1.heic" becomes "IMG.jpg". It
					// is re-encoded as JPEG at quality 100.
					val newName = fileName.split(".")[0] + ".jpg"
					val savePath = this.savePath + "/" + newName
					val bitmap = ImageUtils.getBitmap(filePath)
					if (bitmap != null) {
						val result = ImageUtils.save(bitmap, savePath, Bitmap.CompressFormat.JPEG, 100)
						if (result) {
							filePath = savePath;
						}
					} else {
						console.log("Bitmap is null")
					}
				} else {
					// If the copy fails, filePath stays the original realPath.
					val result = FileUtils.copy(filePath, saveFile)
					if (result) {
						filePath = saveFile;
					}
				}
			}
			item.set("filePath", filePath);
			list.push(item);
		}
		val result = UTSJSONObject();
		result.set("opt", "onPickFinish")
		// After all items, one "onPickFinish" is sent, with the array given as a JSON string.
		result.set("fileArray", JSON.stringify(list))
		if (callback != null) callback?.invoke(result);
	}
}
