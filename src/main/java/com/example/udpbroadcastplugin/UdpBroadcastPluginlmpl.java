package com.example.udpbroadcastplugin;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UdpBroadcastPluginlmpl extends UniModule {
    private DatagramSocket socket;
    private int port;
    private volatile boolean isListening = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable listenTask;
    // The thread of the current session; stopListening clears it.
    private Thread listenThread;

    @UniJSMethod
    public synchronized void startListening(JSONObject options, UniJSCallback callback) {
        port = options.getIntValue("port");
        if (isListening) {
            callback.invoke("Already listening");
            return;
        }

        isListening = true;
        listenTask = () -> {
            // This thread's own socket; the field holds the current session's, which stopListening closes.
            DatagramSocket socket = null;
            try {
                synchronized (this) {
                    // A stop that came before the socket was made ends this thread unbound.
                    if (listenThread != Thread.currentThread()) return;
                    socket = this.socket = new DatagramSocket(port);
                }
                // After 10 seconds with no datagram, receive throws SocketTimeoutException, which
                // ends the loop and closes the socket.
                socket.setSoTimeout(10000); // 设置超时时间

                // Datagrams longer than 1024 bytes are cut to 1024.
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (isListening) {
                    socket.receive(packet);
                    String data = new String(packet.getData(), 0, packet.getLength());
                    String ipAddress = packet.getAddress().getHostAddress(); // 获取发送方的 IP 地址

                    JSONObject result = new JSONObject();
                    result.put("code", 1);
                    result.put("data", data);
                    result.put("ipAddress", ipAddress); // 将发送方的 IP 地址传递给 JS

                    callback.invokeAndKeepAlive(result);
                }
            } catch (SocketException e) {
                // stopListening closes the socket, so a receive blocked at that moment ends here.
                // SocketTimeoutException is not a SocketException, so timeouts reach the
                // IOException branch below.
                endListening(socket);
                callback.invoke("Socket exception");
            } catch (IOException e) {
                endListening(socket);
                if (e instanceof SocketTimeoutException) {
                    callback.invoke("Timeout occurred");
                } else {
                    callback.invoke("IO exception");
                }
            } finally {
                closeSocket(socket);
            }
        };

        // Blocking receives run on their own thread, not the main looper.
        listenThread = new Thread(listenTask);
        listenThread.start();
    }

    @UniJSMethod
    public synchronized void stopListening(UniJSCallback callback) {
        if (!isListening) {
            callback.invoke("Not listening");
            return;
        }

        isListening = false;
        listenThread = null;
        closeSocket(socket);
        callback.invoke("Stopped listening");
    }

    /**
     * A timeout or an error ends the thread's session before the script hears of it, so its next
     * start listens again on the same port. A thread that a stop already ended only closes its socket.
     */
    private synchronized void endListening(DatagramSocket current) {
        closeSocket(current);
        if (listenThread == Thread.currentThread()) {
            isListening = false;
            listenThread = null;
        }
    }

    /**
     * stopListening, endListening and the listening thread's finally block call this, so an already
     * closed socket is skipped.
     */
    private void closeSocket(DatagramSocket current) {
        if (current != null && !current.isClosed()) {
            current.close();
        }
    }
}
