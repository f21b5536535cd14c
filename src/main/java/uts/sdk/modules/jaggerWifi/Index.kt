package uts.sdk.modules.jaggerWifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkSpecifier
import android.net.wifi.WifiNetworkSpecifier

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console

// 错误主题
val UniErrorSubject = "jagger-wifi"
// 通过应用context得到连接管理服务
val connectivityManager = UTSAndroid.appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
var globalOption = ConnectOptions(ssid = "", password = "") { res: ConnectCallback -> } 
val myNetworkCallback = MyNetworkCallback()
// Whether myNetworkCallback is registered by an earlier request
var networkRequested = false

// 错误码映射表
val MyAPIErrors = Map<Number, String>(
	_uA(
		_uA(0, "连接成功"),
		_uA(9010001, "连接失败"),
		_uA(9010002, "连接断开")
	)
)

// 连接指定wifi
fun connectToWifi(options: ConnectOptions) {
	// Each call replaces the previous options, so only the latest request's options are kept here.
	globalOption = options
	// Only WPA2 networks can match, because the passphrase is set as WPA2.
	var specifier: NetworkSpecifier = WifiNetworkSpecifier.Builder().setSsid(options.ssid).setWpa2Passphrase(options.password).build()
	// 得到requst对象
	var request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(specifier).build();
	try {
		// Clears any earlier process binding so traffic falls back to the default network before
		// the new request.
		connectivityManager.bindProcessToNetwork(null)
		// The same callback object is reused on every call, and Android refuses one that is still
		// registered, so the earlier request is released first.
		if (networkRequested) connectivityManager.unregisterNetworkCallback(myNetworkCallback)
		connectivityManager.requestNetwork(request, myNetworkCallback);
		networkRequested = true
	} catch (err: Throwable) {
		console.log("Error connectivityManager:", err);
	}
}

// js环境下的调用macth
fun connectToWifiByJs(options: ConnectOptionsJSONObject) {
	connectToWifi(ConnectOptions(options.ssid, options.password) { res ->
		options.callback?.invoke(res)
	});
}
