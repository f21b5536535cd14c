// Stand-in for the host app's runtime (io.dcloud.uts): a function of the host's scripts.
package io.dcloud.uts

abstract class UTSCallback {
    // Where a plug-in keeps the Kotlin function that it made for this callback.
    open var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?)
}
