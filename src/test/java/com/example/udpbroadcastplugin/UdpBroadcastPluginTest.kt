/*
 * Tests the UDP listener plug-in over loopback. Each test starts a session with its own callback
 * queue and sends datagrams until the session reports them. It then checks the plug-in's answers
 * to start and stop, and the end of a session after its idle timeout.
 */
package com.example.udpbroadcastplugin

import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UdpBroadcastPluginTest {
    private val plugin = UdpBroadcastPluginlmpl()
    /**
     * A free port from the system, released at once so the plug-in can bind it.
     */
    private val port = DatagramSocket(0).use { it.localPort }

    // Calls the plug-in with a new script function, as the host does; returns what reaches it.
    private fun call(method: (UniJSCallback) -> Unit): LinkedBlockingQueue<Any> {
        val answers = LinkedBlockingQueue<Any>()
        method(object : UniJSCallback() {
            override fun call(data: Any) { answers.add(data) }
        })
        return answers
    }

    private fun start() = call { plugin.startListening(JSONObject(mapOf<String, Any>("port" to port)), it) }

    /**
     * Polls without waiting, so the stop answer must reach the callback before stopListening
     * returns.
     */
    private fun stop() = call { plugin.stopListening(it) }.poll()

    // The listener binds on its own thread: send until the session's function hears.
    private fun hear(session: LinkedBlockingQueue<Any>, text: String): Any? {
        // Up to 50 sends 100 ms apart, about 5 s in all before giving up with null; repeating
        // covers datagrams sent before the listener is bound.
        DatagramSocket().use { sender ->
            for (i in 0 until 50) {
                sender.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getByName("127.0.0.1"), port))
                val answer = session.poll(100, TimeUnit.MILLISECONDS)
                if (answer != null) return answer
            }
        }
        return null
    }

    @Test
    fun datagramsReachTheCallbackWithTheSendersAddress() {
        val session = start()
        val result = hear(session, "one") as JSONObject
        // Each datagram arrives as a JSONObject with code 1, its text and the sender's address.
        assertEquals(1, result["code"])
        assertEquals("one", result["data"])
        assertEquals("127.0.0.1", result["ipAddress"])
        assertEquals("two", (hear(session, "two") as JSONObject)["data"])
        assertEquals("Stopped listening", stop())
    }

    @Test
    fun secondStartTimeoutAndStopWhenIdle() {
        assertEquals("Not listening", stop())
        val session = start()
        // The second start answers at once on its own callback, and the first session keeps
        // listening.
        assertEquals("Already listening", start().poll())
        assertEquals("one", (hear(session, "one") as JSONObject)["data"])
        // Waits longer than the listener's idle time; the session then ends with the timeout
        // message and nothing after it.
        assertEquals("Timeout occurred", session.poll(15, TimeUnit.SECONDS))
        assertNull(session.poll())
        // The timeout ended the session, so a new start listens again on the same port.
        assertEquals("again", (hear(start(), "again") as JSONObject)["data"])
        assertEquals("Stopped listening", stop())
    }

    @Test
    fun startRightAfterStopListensOnce() {
        start()
        assertEquals("Stopped listening", stop())
        // The first session's callback is never read; only the new session must hear the datagram.
        val session = start()
        assertEquals("two", (hear(session, "two") as JSONObject)["data"])
        assertEquals("Stopped listening", stop())
    }
}
