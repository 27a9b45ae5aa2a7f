/*
 * Keeps one TCP connection to the push server while the service runs. onStartCommand reads host
 * and port from the Intent and opens the socket on a background thread. That thread reads UTF-8
 * lines and broadcasts each line as ACTION_MESSAGE, carrying the line in EXTRA_MESSAGE. mSocket
 * and mThread are shared by the start call, the reader thread and onDestroy. Closing the socket in
 * onDestroy makes the blocked read throw, so the thread logs and ends through its finally.
 */
package com.welmerex.pushsdk.tcppush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welmerex.pushsdk.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * tcp push服务：连接push服务端，每收到一行消息就以广播发给本应用
 */
public class TcpPushService extends Service {

    public final static String TAG = "TcpPushService------";

    /** 服务端地址，来自startPushService的extras或应用manifest的meta-data */
    public final static String EXTRA_HOST = "com.welmerex.pushsdk.PUSH_HOST";
    /**
     * Read as an int extra, so a port stored as a string is not found and falls back to 0.
     */
    public final static String EXTRA_PORT = "com.welmerex.pushsdk.PUSH_PORT";

    /** 收到消息时发出的广播，消息内容在EXTRA_MESSAGE里 */
    public final static String ACTION_MESSAGE = "com.welmerex.pushsdk.action.MESSAGE";
    public final static String EXTRA_MESSAGE = "com.welmerex.pushsdk.extra.MESSAGE";

    private Socket mSocket;
    private Thread mThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The thread lives as long as its connection, so a start while it runs opens no second one.
        if(mThread != null && mThread.isAlive()){
            // Returning the same flag as a fresh start keeps the redelivery behaviour for this
            // intent too.
            return START_REDELIVER_INTENT;
        }
        final String host = intent.getStringExtra(EXTRA_HOST);
        // A missing host reads as null and a missing port as 0. InetSocketAddress rejects a null
        // host or a port outside 0..65535 with IllegalArgumentException, which is why the catch
        // also takes that type.
        final int port = intent.getIntExtra(EXTRA_PORT, 0);
        // The socket is created and stored here, before the thread runs, so onDestroy can close it
        // even while connect is still blocking.
        final Socket socket = new Socket();
        mSocket = socket;
        //网络操作不能在主线程
        mThread = new Thread(){
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port));
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // readLine returns null when the server closes the stream; the loop then ends
                    // and finally closes the socket.
                    while((line = reader.readLine()) != null){
                        // setPackage limits delivery to receivers in this app.
                        sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(getPackageName())
                                .putExtra(EXTRA_MESSAGE, line));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.e(TAG+"push服务端连接失败："+host+":"+port+" "+e.getMessage());
                } finally {
                    close(socket);
                }
            }
        };
        mThread.start();
        // If the process is killed, the system restarts the service with the last Intent, so host
        // and port arrive again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        close(mSocket);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Accepts null, for an onDestroy with no prior start, and swallows close errors, since the
     * socket is being discarded either way.
     */
    private static void close(Socket socket){
        if(socket != null){
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
