// Stand-in for the utilcodex helpers (com.blankj.utilcode.util) that the image picker calls.
package com.blankj.utilcode.util

import java.io.File
import java.io.IOException

object FileUtils {
    // Copies a file, making the destination's folders; false when it fails.
    @JvmStatic
    fun copy(srcPath: String, destPath: String): Boolean = try {
        File(srcPath).copyTo(File(destPath), true)
        true
    } catch (e: IOException) {
        false
    }
}
