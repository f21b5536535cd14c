/*
 * Opens a picture-selector screen configured from a UTSJSONObject and routes its results through
 * one shared listener. picker first needs the current activity. It then resets and fills the
 * shared callbackListener and picks a system gallery, in-app gallery or camera model by openType.
 * The in-app gallery model takes counts, language, style colours, GIF, camera, cropping and
 * preselection settings. Results come back later through the listener, while a missing activity or
 * an unknown openType is reported at once with opt "onError". The listener and image engine are
 * companion fields, so each call replaces the callback of the one before.
 */
package uts.sdk.modules.wrsUtsImagepicker

import android.graphics.Color
import com.luck.picture.lib.basic.PictureSelectionCameraModel
import com.luck.picture.lib.basic.PictureSelectionModel
import com.luck.picture.lib.basic.PictureSelectionSystemModel
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle
import com.wrs.module.uts.imagepicker.MeOnMediaEditInterceptListener
import com.yalantis.ucrop.UCrop
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString_number_nullable
import java.io.File

open class UTSImagePicker {
	companion object {
		/**
		 * One engine instance is shared by every in-app gallery launch.
		 */
		var mImageEngine = UTSGlideEngine()
		/**
		 * This single listener serves all launches, so its callback and save settings always
		 * belong to the latest picker call.
		 */
		var callbackListener = UTSOnResultCallbackListener()
		fun picker(params: UTSJSONObject, callback: (res: UTSJSONObject) -> Unit) {
			val context = UTSAndroid.getUniActivity()
			if (context != null) {
				// Clears savePath and converHEIC left over from the previous call, so a call that
				// omits them does not copy or convert files. The callback is not cleared here; the
				// next line overwrites it.
				callbackListener.reset()
				callbackListener.callback = callback
				// The value is turned into text before it is stored, so a number given as savePath
				// is kept as its decimal text.
				if (params["savePath"] != null) callbackListener.savePath = "" + params["savePath"].toString_number_nullable(10)
				if (params["converHEIC"] != null) callbackListener.converHEIC = params["converHEIC"] as Boolean

				val selector = PictureSelector.create(context)
				// Without chooseMode, all media types can be picked.
				var chooseMode = SelectMimeType.ofAll();
				// The value must read as an integer; text such as "image" makes Integer.parseInt
				// throw.
				if (params["chooseMode"] != null) chooseMode = Integer.parseInt("" + params["chooseMode"].toString_number_nullable(10))
				// A missing openType means "openGallery". Any other unknown value reaches the else
				// branch.
				when ((if (params["openType"] != null) ("" + params["openType"].toString_number_nullable(10)) else "openGallery")) {
					"openSystemGallery" -> {
						val model: PictureSelectionSystemModel = selector.openSystemGallery(chooseMode);
						if (params["allowPickingOriginalPhoto"] != null) model.isOriginalControl(params["allowPickingOriginalPhoto"] as Boolean);
						model.forSystemResultActivity(callbackListener);
					}
					"openGallery" -> {
						val model: PictureSelectionModel = selector.openGallery(chooseMode);
						if (params["allowPickingOriginalPhoto"] != null) model.isOriginalControl(params["allowPickingOriginalPhoto"] as Boolean);
						if (params["language"] != null) model.setLanguage(Integer.parseInt("" + params["language"].toString_number_nullable(10)));
						// maxCount falls back to 9 when absent, and maxVideoCount does the same
						// below. The min counts have no fallback.
						if (params["maxCount"] != null) model.setMaxSelectNum(Integer.parseInt("" + params["maxCount"].toString_number_nullable(10))) else model.setMaxSelectNum(9);
						if (params["minCount"] != null) model.setMinSelectNum(Integer.parseInt("" + params["minCount"].toString_number_nullable(10)));
						if (params["maxVideoCount"] != null) model.setMaxVideoSelectNum(Integer.parseInt("" + params["maxVideoCount"].toString_number_nullable(10))) else model.setMaxVideoSelectNum(9);
						if (params["minVideoCount"] != null) model.setMinVideoSelectNum(Integer.parseInt("" + params["minVideoCount"].toString_number_nullable(10)));
						if (params["minAudioCount"] != null) model.setMinAudioSelectNum(Integer.parseInt("" + params["minAudioCount"].toString_number_nullable(10)));
						// 选择器界面样式
						if (params["style"] != null) {
							val style = params["style"] as UTSJSONObject
							var selectorStyle = PictureSelectorStyle();
							val titleBarObj = style["titleBarStyle"]
							val bottomBarObj = style["bottomBarStyle"]
							val selectMainObj = style["selectMainStyle"]
							if (titleBarObj != null) {
								val titleBarStyle = titleBarObj as UTSJSONObject
								val titleBar = TitleBarStyle()
								// Colours must be strings that Color.parseColor accepts, such as
								// "#FF0000". An unknown colour string throws, and a non-string
								// value fails the cast.
								if (titleBarStyle["titleBackgroundColor"] != null) titleBar.setTitleBackgroundColor(Color.parseColor(titleBarStyle["titleBackgroundColor"] as String))
								if (titleBarStyle["titleTextColor"] != null) titleBar.setTitleTextColor(Color.parseColor(titleBarStyle["titleTextColor"] as String))
								if (titleBarStyle["titleCancelTextColor"] != null) titleBar.setTitleCancelTextColor(Color.parseColor(titleBarStyle["titleCancelTextColor"] as String))
								if (titleBarStyle["isDisplayTitleBarLine"] != null) titleBar.setDisplayTitleBarLine(titleBarStyle["isDisplayTitleBarLine"] as Boolean)
								selectorStyle.setTitleBarStyle(titleBar)
							}
							if (bottomBarObj != null) {
								val bottomBarStyle = bottomBarObj as UTSJSONObject
								val bottomBar = BottomNavBarStyle()
								if (bottomBarStyle["bottomNarBarBackgroundColor"] != null) bottomBar.setBottomNarBarBackgroundColor(Color.parseColor(bottomBarStyle["bottomNarBarBackgroundColor"] as String))
								if (bottomBarStyle["bottomPreviewSelectTextColor"] != null) bottomBar.setBottomPreviewSelectTextColor(Color.parseColor(bottomBarStyle["bottomPreviewSelectTextColor"] as String))
								if (bottomBarStyle["bottomPreviewNormalTextColor"] != null) bottomBar.setBottomPreviewNormalTextColor(Color.parseColor(bottomBarStyle["bottomPreviewNormalTextColor"] as String))
								if (bottomBarStyle["isCompleteCountTips"] != null) bottomBar.setCompleteCountTips(bottomBarStyle["isCompleteCountTips"] as Boolean)
								if (bottomBarStyle["bottomEditorTextColor"] != null) bottomBar.setBottomEditorTextColor(Color.parseColor(bottomBarStyle["bottomEditorTextColor"] as String))
								if (bottomBarStyle["bottomOriginalTextColor"] != null) bottomBar.setBottomOriginalTextColor(Color.parseColor(bottomBarStyle["bottomOriginalTextColor"] as String))
								selectorStyle.setBottomBarStyle(bottomBar)
							}
							if (selectMainObj != null) {
								val selectMainStyle = selectMainObj as UTSJSONObject
								val selectMain = SelectMainStyle()
								if (selectMainStyle["statusBarColor"] != null) selectMain.setStatusBarColor(Color.parseColor(selectMainStyle["statusBarColor"] as String))
								if (selectMainStyle["selectNormalTextColor"] != null) selectMain.setSelectNormalTextColor(Color.parseColor(selectMainStyle["selectNormalTextColor"] as String))
								if (selectMainStyle["selectTextColor"] != null) selectMain.setSelectTextColor(Color.parseColor(selectMainStyle["selectTextColor"] as String))
								if (selectMainStyle["mainListBackgroundColor"] != null) selectMain.setMainListBackgroundColor(Color.parseColor(selectMainStyle["mainListBackgroundColor"] as String))
								selectorStyle.setSelectMainStyle(selectMain)
							}
							model.setSelectorUIStyle(selectorStyle);
						}
						if (params["allowPickingGif"] != null) model.isGif(params["allowPickingGif"] as Boolean);
						if (params["isDisplayCamera"] != null) model.isDisplayCamera(params["isDisplayCamera"] as Boolean);
						// Cropping is only installed when allowCrop is present and true. Each
						// access to sandboxPath checks for the directory and creates it if needed,
						// and each access to buildOption builds new options.
						if (params["allowCrop"] != null &&params["allowCrop"] as Boolean) model.setEditMediaInterceptListener(MeOnMediaEditInterceptListener(sandboxPath, buildOption));
						// Preselects the list saved by the last onResult. On the first use the
						// list is null and nothing is preselected.
						if (params["defaultSelectedBefore"] != null && params["defaultSelectedBefore"] as Boolean) {
							val beforeSelectedList = UTSOnResultCallbackListener.beforeSelectedList;
							if (beforeSelectedList != null) model.setSelectedData(beforeSelectedList);
						}
						// Mixed image and video selection is on unless the caller turns it off.
						if (params["isWithSelectVideoImage"] != null) model.isWithSelectVideoImage(params["isWithSelectVideoImage"] as Boolean) else model.isWithSelectVideoImage(true);
						model.setImageEngine(mImageEngine);
						// The model takes the shared listener, which later receives onResult or
						// onCancel.
						model.forResult(callbackListener);
					}
					"openCamera" -> {
						// 单独拍照
						val model: PictureSelectionCameraModel = selector.openCamera(chooseMode);
						// The camera model only takes language, original control and preselection.
						// No count, style or image engine settings are applied here.
						if (params["language"] != null) model.setLanguage(Integer.parseInt("" + params["language"].toString_number_nullable(10)));
						if (params["allowPickingOriginalPhoto"] != null) model.isOriginalControl(params["allowPickingOriginalPhoto"] as Boolean);
						if (params["defaultSelectedBefore"] != null && params["defaultSelectedBefore"] as Boolean) {
							val beforeSelectedList = UTSOnResultCallbackListener.beforeSelectedList;
							if (beforeSelectedList != null) model.setSelectedData(beforeSelectedList);
						}
						model.forResultActivity(callbackListener);
					}
					else -> {
						// Errors are sent synchronously through the caller's callback and never
						// through callbackListener.
						val result = UTSJSONObject()
						result.set("msg", "openType error")
						result.set("opt", "onError")
						callback(result);
					}
				}
			} else {
				// Only a missing activity leads here.
				val result = UTSJSONObject()
				result.set("msg", "UTSAndroid.getAppContext() is null")
				result.set("opt", "onError")
				callback(result);
			}
		}
		/**
		 * Every read returns a new Options object, so changes made to one result are not kept.
		 */
		val buildOption: UCrop.Options
			get() {
				return UCrop.Options();
			}
		/**
		 * Builds a "Sandbox" directory under the app's external files directory. The !! operators
		 * throw if the app context or that directory is null.
		 */
		val sandboxPath: String
			get() {
				val file = File(
					UTSAndroid.getAppContext()!!.getExternalFilesDir("")!!.getAbsolutePath(),
					"Sandbox"
				)
				if (!file.exists()) {
					file.mkdirs();
				}
				// The path ends with a separator, so a file name can be appended directly.
				return file.getAbsolutePath() + File.separator;
			}
	}
}
