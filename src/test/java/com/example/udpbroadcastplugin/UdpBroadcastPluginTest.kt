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
    private val answers = LinkedBlockingQueue<Any>()
    private val callback = UniJSCallback { answers.add(it) }
    private val plugin = UdpBroadcastPluginlmpl()

    private fun start(): Int {
        val port = DatagramSocket(0).use { it.localPort }
        plugin.startListening(JSONObject(mapOf<String, Any>("port" to port)), callback)
        return port
    }

    @Test
    fun datagramReachesTheCallbackWithTheSendersAddress() {
        val port = start()
        DatagramSocket().use { sender ->
            var answer: Any? = null
            // The listener binds on its own thread: send until it hears.
            for (i in 0 until 50) {
                sender.send(DatagramPacket("hi".toByteArray(), 2, InetAddress.getByName("127.0.0.1"), port))
                answer = answers.poll(100, TimeUnit.MILLISECONDS)
                if (answer != null) break
            }
            val result = answer as JSONObject
            assertEquals(1, result["code"])
            assertEquals("hi", result["data"])
            assertEquals("127.0.0.1", result["ipAddress"])
        }
        plugin.stopListening(callback)
        assertEquals("Stopped listening", answers.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun secondStartTimeoutAndStopWhenIdle() {
        plugin.stopListening(callback)
        assertEquals("Not listening", answers.poll())
        start()
        start()
        assertEquals("Already listening", answers.poll())
        assertEquals("Timeout occurred", answers.poll(15, TimeUnit.SECONDS))
        assertNull(answers.poll())
    }
}
