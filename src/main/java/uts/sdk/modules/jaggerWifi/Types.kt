package uts.sdk.modules.jaggerWifi

import io.dcloud.uts.UTSCallback

// 连接参数
open class ConnectOptions(
	open var ssid: String,
	open var password: String,
	open var callback: (res: ConnectCallback) -> Unit
)

// 连接结果
open class ConnectCallback(
	open var errCode: Number,
	open var errSubject: String,
	open var errMsg: String
)

// js环境下的连接参数
open class ConnectOptionsJSONObject(
	open var ssid: String,
	open var password: String,
	open var callback: UTSCallback? = null
)
