/*
 * Hands the picture the gallery wants edited, read from its real path, to the crop screen, which
 * starts for the fragment's activity with the given request code and options.
 */
package com.wrs.module.uts.imagepicker

import android.app.Fragment
import android.net.Uri
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnMediaEditInterceptListener
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * 图片编辑: starts the crop of the tapped image, its output a new file in outputCropPath.
 */
open class MeOnMediaEditInterceptListener(private val outputCropPath: String, private val options: UCrop.Options) : OnMediaEditInterceptListener {
	override fun onStartMediaEdit(fragment: Fragment, currentLocalMedia: LocalMedia, requestCode: Int) {
		val source = File(currentLocalMedia.realPath)
		// The output keeps the source's extension, so a.png is cropped into CROP_ plus random
		// digits plus .png.
		val output = File.createTempFile("CROP_", "." + source.extension, File(outputCropPath))
		val uCrop = UCrop.of(Uri.fromFile(source), Uri.fromFile(output))
		uCrop.withOptions(options)
		uCrop.start(fragment.getActivity(), fragment, requestCode)
	}
}
