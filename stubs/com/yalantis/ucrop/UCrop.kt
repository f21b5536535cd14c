// Stand-in for the uCrop library (com.yalantis.ucrop): its crop screen is a plain stand-in that
// keeps the whole picture, so the source is copied to the destination, which is the crop's output.
// As the real screen does, it hands the output Uri back to the fragment as an activity result.
package com.yalantis.ucrop

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File

class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    var options: Options? = null
        private set

    class Options

    fun withOptions(options: Options): UCrop {
        this.options = options
        return this
    }

    fun start(context: Context?, fragment: Fragment, requestCode: Int) {
        File(source.path!!).copyTo(File(destination.path!!), true)
        @Suppress("DEPRECATION")
        fragment.onActivityResult(requestCode, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination))
    }

    companion object {
        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)
    }
}
