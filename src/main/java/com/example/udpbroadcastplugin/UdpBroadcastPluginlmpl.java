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
    private boolean isListening = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable listenTask;

    @UniJSMethod
    public void startListening(JSONObject options, UniJSCallback callback) {
        port = options.getIntValue("port");
        if (isListening) {
            callback.invoke("Already listening");
            return;
        }

        isListening = true;
        listenTask = () -> {
            try {
                socket = new DatagramSocket(port);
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

                    callback.invoke(result);
                }
            } catch (SocketException e) {
                // stopListening closes the socket, so a receive blocked at that moment ends here.
                // SocketTimeoutException is not a SocketException, so timeouts reach the
                // IOException branch below.
                callback.invoke("Socket exception");
            } catch (IOException e) {
                if (e instanceof SocketTimeoutException) {
                    callback.invoke("Timeout occurred");
                } else {
                    callback.invoke("IO exception");
                }
            } finally {
                closeSocket();
            }
        };

        // Blocking receives run on their own thread, not the main looper.
        new Thread(listenTask).start();
    }

    @UniJSMethod
    public void stopListening(UniJSCallback callback) {
        if (!isListening) {
            callback.invoke("Not listening");
            return;
        }

        isListening = false;
        closeSocket();
        callback.invoke("Stopped listening");
    }

    /**
     * Both stopListening and the listening thread's finally block call this, so an already closed
     * socket is skipped.
     */
    private void closeSocket() {
        DatagramSocket current = socket;
        if (current != null && !current.isClosed()) {
            socket.close();
        }
    }
}
