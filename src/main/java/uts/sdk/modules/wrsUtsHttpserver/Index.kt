/*
 * Collects device-side helpers for a local HTTP server module: it finds the device's IPv4
 * addresses, maps file names to HTTP content types, resolves app file and resource paths, and
 * opens the all-files-access settings page. getIP checks the active connection's type and calls
 * one of the WiFi, mobile or Ethernet lookups, while getAllAddress_ runs all of them and hands
 * back the results in one object. The customContentType field, filled by
 * setCommonCustomConentType, is checked before the built-in table in getContentTypeByResourceName.
 * The address, directory, permission and resource-path functions come in layers: an underscore
 * version holding the logic, a plain wrapper, and a ByJs wrapper that adapts UTSCallback objects
 * or simply forwards.
 */
package uts.sdk.modules.wrsUtsHttpserver

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.minus
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString

import java.net.NetworkInterface
import java.net.SocketException

/**
 * 辅助方法，获取设备IP
 * @return 返回当前App前台设备的IP
 **/
fun getIP(): String? {
    // Stays null unless a connected network of a handled type yields an address, and the Throwable
    // catch means a failing system call also leaves it null.
    var ipString: String? = null
    if (UTSAndroid.appContext != null) {
        try {
            val manager =
                (UTSAndroid.appContext as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            if (info != null && info.isConnected) {
                val type = info.type
                // Only mobile, WiFi and Ethernet are handled; for example a Bluetooth or VPN
                // active network returns null even if some interface has an address.
                ipString = if( type == ConnectivityManager.TYPE_MOBILE ){
                    // 移动网络
                    getAppMobileIP()
                }else if( type == ConnectivityManager.TYPE_WIFI ){
                    // WiFi
                    getWIFIIP()
                } else if( type == ConnectivityManager.TYPE_ETHERNET ){
                    // 有线网
                    getETHERNETIP()
                } else {
                    // 蓝牙
                    // VPN
                    // 其它类型
                    null
                }
            }
        } catch (e: Throwable) {
            // 获取失败时返回null
        }
    }
    // 此时在前台的网络的IP
    return ipString
}
/**
 * 获取当前wifi的ip地址
 */
fun getWIFIIP(): String? {
    if (UTSAndroid.appContext != null) {
        val wifiManager = (UTSAndroid.appContext as Context).getSystemService(Context.WIFI_SERVICE) as WifiManager
        // getIpAddress packs the IPv4 address into an int with the first octet in the low byte,
        // which intIP2StringIP unpacks.
        return intIP2StringIP(wifiManager.getConnectionInfo()!!.getIpAddress())
    }
    return null
}
// IP转int是内存里的值大头在最后面然后对255取整本质是对0x000RR取整
// 所以int转IP本质是ip&0x000RR得到最后一个
// >> 倒数第二个8位
// 在>> 8 即公式
/**
 * 获取当前移动网络的ip地址
 */
fun getAppMobileIP (): String? {
    try {
        // Walks every interface and returns the first non-loopback IPv4 address in enumeration
        // order; the interface itself is not checked to be cellular.
        val en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            val intf = en.nextElement()!!; // 得到每一个网络接口绑定的所有ip
            val enumIpAddr = intf.getInetAddresses()!!;
            while (enumIpAddr.hasMoreElements()) {
                val inetAddress = enumIpAddr.nextElement()!!;
                // Inet6Address always inherit from InetAddress
                if ((!inetAddress.isLoopbackAddress) && inetAddress.javaClass.toString().contains("java.net.Inet4Address")) {
                    // 找非回环地址且非ipv6的地址
                    return inetAddress.getHostAddress();
                }
            }
        }
    } catch (e: SocketException) {
        // A SocketException from the enumeration ends the search and falls through to null.
        e.printStackTrace();
    }
    return null;
}
/**
 * 获取当前有线网络的ip地址
 */
fun getETHERNETIP (): String? {
    try {
        val en = NetworkInterface.getNetworkInterfaces();
        while (en.hasMoreElements()) {
            val intf = en.nextElement()!!; // 得到每一个网络接口绑定的所有ip
            // 网络被配置到“eth0”接口
            val displayName = intf.getDisplayName()
            // Substring match, so any interface whose display name contains "eth0" qualifies, and
            // interfaces with other names are skipped even if they carry addresses.
            if(displayName.contains("eth0")) {
                val enumIpAddr = intf.getInetAddresses()!!;
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()!!;
                    // Inet6Address always inherit from InetAddress
                    if ((!inetAddress.isLoopbackAddress) && inetAddress.javaClass.toString().contains("java.net.Inet4Address")) {
                        // 找非回环地址且非ipv6的地址
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace();
    }
    return null;
}
/**
 *  将得到的int类型的IP转换为String类型
 */
fun intIP2StringIP(ip: Int): String {
    return (ip and 0xFF).toString() + "." +
        (ip shr 8 and 0xFF) + "." +
        (ip shr 16 and 0xFF) + "." +
        (ip shr 24 and 0xFF)
}
/**
 * 注册自定义ContentType
 * @param {UTSJSONObject} params 对应扩展名:ContentType
 */
var customContentType: UTSJSONObject? = null
/**
 * Replaces the whole map rather than merging, so earlier registrations are dropped; keys need the
 * leading dot, such as ".json", because lookups are built that way.
 */
fun setCommonCustomConentType(params: UTSJSONObject) {
    customContentType = params
}

fun getContentTypeByResourceName(resourceName: String): String? {
    val name = resourceName.toLowerCase()

    // 优先判断用户设置的自定义contentType
    if (customContentType != null) {
        val nameExts = name.split(".")
        // The extension is the text after the last dot with a dot prepended: "Photo.JPG" becomes
        // ".jpg", and a name without a dot, such as "readme", becomes ".readme".
        val ext = "." + nameExts[nameExts.length - 1]
        // The lookup uses the lowercased name, so custom keys containing uppercase letters are
        // never matched.
        val contentType = customContentType!!.get(ext)
        if (contentType != null) {
            return "" + contentType.toString(10)
        }
    }

    //CSS Files
    if (name.endsWith(".css"))
        return "text/css;charset=utf-8"
    //HTML Files
    if (name.endsWith(".html") || name.endsWith(".htm"))
        return "text/html; charset=utf-8"
    //Javascript
    if (name.endsWith(".js"))
        return "application/javascript"
    //SWF Files
    if (name.endsWith(".swf"))
        return "application/octet-stream"
    //PNG
    if (name.endsWith(".png"))
        return "application/x-png"
    //WOFF
    if (name.endsWith(".woff"))
        return "application/x-font-woff"
    //TTF
    if (name.endsWith(".ttf"))
        return "application/x-font-truetype"
    //SVG
    if (name.endsWith(".svg"))
        return "image/svg+xml"
    //EOT
    if (name.endsWith(".eot"))
        return "image/vnd.ms-fontobject"
    //MP3
    if (name.endsWith(".mp3"))
        return "audio/mp3"
    //Mp4
    if (name.endsWith(".mp4"))
        return "video/mpeg4"
    //Live Stream(HLS)
    if (name.endsWith(".m3u8"))
        return "audio/x-mpegurl"
    //Live Stream
    if (name.endsWith(".ts"))
        return "application/x-linguist"

    return null
}
// 获取当前应用内部文件存储目录
fun getFileDir_(): String {
   // Falls back to an empty string when no application context is available.
   return (if (UTSAndroid.appContext != null) {
        UTSAndroid.appContext!!.applicationContext!!.filesDir?.absolutePath
   } else {
        ""
   }) as String
}
fun getAllAddress_(callback: (res: UTSJSONObject) -> Unit): Unit {
   // Each lookup runs independently and synchronously, a missing address is stored as null under
   // its key, and the callback is invoked once on the calling thread.
   val result = UTSJSONObject()
   result.set("ip", getIP())
   result.set("wifiIP", getWIFIIP())
   result.set("mobileIP", getAppMobileIP())
   result.set("ethernetIP", getETHERNETIP())
   return callback(result)
}
fun getResourcePath_(path: String): String {
   return UTSAndroid.getResourcePath(path)
}
fun requestManagerPermission_(): Unit {
   // Android 11及以上未获得所有文件访问权限时跳转到授权页面
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Acts only on Android 11 and later when the app lacks all-files access and an activity
      // exists; otherwise returns without doing anything.
      if (!android.os.Environment.isExternalStorageManager()) {
         if (UTSAndroid.uniActivity != null) {
            val androidActivity = UTSAndroid.uniActivity!!
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            // The package URI points the settings screen at this app's own entry.
            intent.setData(Uri.parse("package:" + androidActivity.getPackageName()))
            androidActivity.startActivityForResult(intent, 1200)
         }
      }
   }
}
fun getMobileIP_(callback: (res: UTSJSONObject) -> Unit): Unit {
   val result = UTSJSONObject()
   result.set("ip", getAppMobileIP())
   return callback(result)
}
fun getFileDir(): String {
   return getFileDir_()
}
fun getAllAddress(callback: (res: UTSJSONObject) -> Unit): Unit {
   return getAllAddress_(callback)
}
fun getMobileIP(callback: (res: UTSJSONObject) -> Unit): Unit {
   return getMobileIP_(callback)
}
fun requestManagerPermission(): Unit {
   return requestManagerPermission_()
}
fun getResourcePath(path: String): String {
   return getResourcePath_(path)
}
fun getFileDirByJs(): String {
   return getFileDir()
}
fun getAllAddressByJs(callback: UTSCallback) {
   // The adapted Kotlin function is cached in callback.fnJS, so later calls with the same
   // UTSCallback reuse it instead of building a new one; it forwards the result object to
   // callback.invoke.
   getAllAddress((callback.fnJS ?: run {
      callback.fnJS = fun(res: UTSJSONObject): Unit {
         callback.invoke(res)
      };
      callback.fnJS;
   }) as (res: UTSJSONObject) -> Unit)
}
fun getMobileIPByJs(callback: UTSCallback) {
   // Same caching of the adapter in fnJS as in getAllAddressByJs.
   getMobileIP((callback.fnJS ?: run {
      callback.fnJS = fun(res: UTSJSONObject): Unit {
         callback.invoke(res)
      };
      callback.fnJS;
   }) as (res: UTSJSONObject) -> Unit)
}
fun requestManagerPermissionByJs(): Unit {
   return requestManagerPermission()
}
fun getResourcePathByJs(path: String): String {
   return getResourcePath(path)
}
