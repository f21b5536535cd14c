// Stand-in for the utilcodex helpers (com.blankj.utilcode.util) that the image picker calls.
package com.blankj.utilcode.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {
    // null when the file can't be decoded.
    @JvmStatic
    fun getBitmap(filePath: String): Bitmap? = BitmapFactory.decodeFile(filePath)

    // Compresses the bitmap into the file, making its folders; false when it fails.
    @JvmStatic
    fun save(src: Bitmap, filePath: String, format: Bitmap.CompressFormat, quality: Int): Boolean = try {
        File(filePath).parentFile?.mkdirs()
        FileOutputStream(filePath).use { src.compress(format, quality, it) }
    } catch (e: IOException) {
        false
    }
}
