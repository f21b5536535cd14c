// Stand-in for the host app's runtime (io.dcloud.uts): only the members that the plug-ins call.
// Whoever plays the host (the start example, the tests) sets appContext and uniActivity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import java.io.File

object UTSAndroid {
    // The property and the function of the same name would clash on the JVM.
    @get:JvmName("appContextValue") @set:JvmName("appContextValue")
    var appContext: Context? = null
    @get:JvmName("uniActivityValue") @set:JvmName("uniActivityValue")
    var uniActivity: Activity? = null

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    // The app's resources lie in the folder "www" of its files folder.
    fun getResourcePath(path: String): String = File(File(appContext!!.filesDir, "www"), path).absolutePath

    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(name)
}

// Runs each task on a thread of its own, away from the main thread.
class UTSTaskDispatcher(val name: String) {
    fun async(task: (param: Any?) -> Unit, param: Any?) {
        Thread({ task(param) }, name).start()
    }
}
