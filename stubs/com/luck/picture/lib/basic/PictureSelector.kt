// Stand-in for the picture-selector library (com.luck.picture.lib): the gallery, the system gallery
// and the camera, with the setters that the image picker calls, which record what they are given.
// Their screens are a plain stand-in for the device's: they offer the files of the Pictures folder
// whose type fits chooseMode, newest first; items given by setSelectedData stay selected, and the
// user takes the others up to the maximum count. The camera's shot is the newest file.
package com.luck.picture.lib.basic

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnMediaEditInterceptListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorStyle
import java.io.File

class PictureSelector private constructor(val activity: Activity) {
    fun openGallery(chooseMode: Int) = PictureSelectionModel(chooseMode)

    fun openSystemGallery(chooseMode: Int) = PictureSelectionSystemModel(chooseMode)

    fun openCamera(chooseMode: Int) = PictureSelectionCameraModel(chooseMode)

    companion object {
        @JvmStatic
        fun create(activity: Activity) = PictureSelector(activity)
    }
}

abstract class SelectionScreen internal constructor(val chooseMode: Int) {
    var original = false
    var languageCode = 0
    var preselected: List<LocalMedia> = emptyList()

    fun isOriginalControl(isOriginalControl: Boolean) {
        original = isOriginalControl
    }

    fun setLanguage(language: Int) {
        languageCode = language
    }

    fun setSelectedData(list: List<LocalMedia>) {
        preselected = list
    }

    internal fun show(
        listener: OnResultCallbackListener<LocalMedia>, maxCount: Int, maxVideoCount: Int = maxCount,
        gif: Boolean = true, editListener: OnMediaEditInterceptListener? = null
    ) {
        val taken = ArrayList(preselected.take(maxCount))
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        for (file in folder.listFiles().orEmpty().sortedByDescending { it.lastModified() }) {
            if (taken.size >= maxCount) break
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: continue
            val video = mimeType.startsWith("video/")
            if (!fits(mimeType) || (!gif && mimeType == "image/gif") || taken.any { it.realPath == file.absolutePath }) continue
            if (video && taken.count { it.mimeType.startsWith("video/") } >= maxVideoCount) continue
            taken.add(media(file, mimeType))
        }
        if (taken.isEmpty()) {
            // With no fitting file, the stub calls onCancel at once, while the library's screen
            // waits for the user to back out.
            listener.onCancel()
            return
        }
        // The user taps edit on each image; the editor's output becomes its cutPath.
        if (editListener != null) for (media in taken.filter { it.mimeType.startsWith("image/") }) {
            editListener.onStartMediaEdit(object : Fragment() {
                @Suppress("DEPRECATION")
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    if (resultCode == Activity.RESULT_OK) media.cutPath = data?.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)?.path
                }
            }, media, REQUEST_EDIT)
        }
        listener.onResult(taken)
    }

    private fun fits(mimeType: String) = when (chooseMode) {
        1 -> mimeType.startsWith("image/")
        2 -> mimeType.startsWith("video/")
        3 -> mimeType.startsWith("audio/")
        else -> mimeType.startsWith("image/") || mimeType.startsWith("video/")
    }

    private fun media(file: File, mimeType: String) = LocalMedia().apply {
        path = file.absolutePath
        realPath = file.absolutePath
        this.mimeType = mimeType
        size = file.length()
        dateAddedTime = file.lastModified() / 1000
        // isOriginalControl(true) marks every item original here, while the library only shows a
        // toggle that the user turns on.
        isOriginal = original
        if (mimeType.startsWith("image/")) {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            width = bounds.outWidth
            height = bounds.outHeight
        }
    }

    companion object {
        const val REQUEST_EDIT = 69
    }
}

class PictureSelectionSystemModel internal constructor(chooseMode: Int) : SelectionScreen(chooseMode) {
    fun forSystemResultActivity(listener: OnResultCallbackListener<LocalMedia>) = show(listener, Int.MAX_VALUE)
}

class PictureSelectionCameraModel internal constructor(chooseMode: Int) : SelectionScreen(chooseMode) {
    fun forResultActivity(listener: OnResultCallbackListener<LocalMedia>) = show(listener, preselected.size + 1)
}

class PictureSelectionModel internal constructor(chooseMode: Int) : SelectionScreen(chooseMode) {
    var maxCount = 1
    /**
     * The minimum counts, style, camera, video-with-image and engine settings are only recorded,
     * and show never reads them; the library checks the minimums when the user confirms.
     */
    var minCount = 0
    var maxVideoCount = 1
    var minVideoCount = 0
    var minAudioCount = 0
    var style: PictureSelectorStyle? = null
    var gif = false
    var displayCamera = true
    var withSelectVideoImage = false
    var editListener: OnMediaEditInterceptListener? = null
    var engine: ImageEngine? = null

    /**
     * These setters return Unit, so they cannot be chained, unlike the library's setters, which
     * return the model.
     */
    fun setMaxSelectNum(count: Int) { maxCount = count }
    fun setMinSelectNum(count: Int) { minCount = count }
    fun setMaxVideoSelectNum(count: Int) { maxVideoCount = count }
    fun setMinVideoSelectNum(count: Int) { minVideoCount = count }
    fun setMinAudioSelectNum(count: Int) { minAudioCount = count }
    fun setSelectorUIStyle(style: PictureSelectorStyle) { this.style = style }
    fun isGif(isGif: Boolean) { gif = isGif }
    fun isDisplayCamera(isDisplayCamera: Boolean) { displayCamera = isDisplayCamera }
    fun isWithSelectVideoImage(isWithSelectVideoImage: Boolean) { withSelectVideoImage = isWithSelectVideoImage }
    fun setEditMediaInterceptListener(listener: OnMediaEditInterceptListener) { editListener = listener }
    fun setImageEngine(engine: ImageEngine) { this.engine = engine }

    fun forResult(listener: OnResultCallbackListener<LocalMedia>) = show(listener, maxCount, maxVideoCount, gif, editListener)
}
