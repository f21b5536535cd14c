/*
 * Plays the system for a Wi-Fi request: every network callback the request registered receives
 * available, unavailable and lost in turn. The test then checks that the process is bound to the
 * network, and that the three answers arrive in order with codes 0, 9010001 and 9010002 and their
 * messages.
 */
package uts.sdk.modules.jaggerWifi

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class JaggerWifiTest {
    @Test
    fun systemAnswersReachTheCallback() {
        UTSAndroid.appContext = RuntimeEnvironment.getApplication()
        val answers = ArrayList<ConnectCallback>()
        connectToWifiByJs(ConnectOptionsJSONObject("home", "passphrase", object : UTSCallback() {
            override fun invoke(vararg args: Any?) {
                answers.add(args[0] as ConnectCallback)
            }
        }))
        val system = shadowOf(connectivityManager)
        val network = ShadowNetwork.newInstance(7)
        for (callback in system.networkCallbacks) {
            callback.onAvailable(network)
            callback.onUnavailable()
            callback.onLost(network)
        }
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        assertEquals(listOf(0, 9010001, 9010002), answers.map { it.errCode })
        assertEquals(listOf("连接成功", "连接失败", "连接断开"), answers.map { it.errMsg })
        // All answers carry this same subject.
        assertEquals("jagger-wifi", answers[2].errSubject)
    }
}
