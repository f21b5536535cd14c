/*
 * Answers each system network event through the request's callback, and binds the whole process to
 * a network as soon as it becomes available.
 */
package uts.sdk.modules.jaggerWifi

import android.net.ConnectivityManager
import android.net.Network

// 网络请求的回调, 结果交给最近一次请求的callback
open class MyNetworkCallback : ConnectivityManager.NetworkCallback() {
	override fun onAvailable(network: Network) {
		super.onAvailable(network)
		// 绑定进程到该网络
		connectivityManager.bindProcessToNetwork(network)
		answer(0)
	}

	override fun onUnavailable() {
		super.onUnavailable()
		answer(9010001)
	}

	override fun onLost(network: Network) {
		super.onLost(network)
		answer(9010002)
	}

	private fun answer(errCode: Number) {
		// MyAPIErrors must hold a message for every code sent here, or the !! throws.
		globalOption.callback(ConnectCallback(errCode, UniErrorSubject, MyAPIErrors.get(errCode)!!))
	}
}
