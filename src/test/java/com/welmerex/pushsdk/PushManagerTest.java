/*
 * Robolectric tests of the TCP push path, each starting TcpPushService through PushManager. The
 * tests drive the Intent that PushManager recorded through a ServiceController. One test has a
 * loopback PushServer send two lines and checks that both arrive, in order, as broadcasts over a
 * single connection. One points at a closed port and waits for the failure log. One checks the
 * fallback to manifest meta-data.
 */
package com.welmerex.pushsdk;

import static com.welmerex.pushsdk.hwpush.HWPushControlerTest.awaitLog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.welmerex.pushsdk.tcppush.TcpPushService;
import com.welmerex.pushserver.PushServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tcpPushHandsEachMessageToTheAppOverOneConnection() throws Exception {
        final List<String> messages = new ArrayList<>();
        // Registered before the service starts so that no broadcast is missed; NOT_EXPORTED
        // suffices because the service sets this app's package on its broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(TcpPushService.EXTRA_MESSAGE));
            }
        }, new IntentFilter(TcpPushService.ACTION_MESSAGE), Context.RECEIVER_NOT_EXPORTED);

        // Port 0 lets the OS pick a free port; try-with-resources closes the server and its client
        // sockets at the end.
        try (PushServer server = new PushServer(0)) {
            ServiceController<TcpPushService> service = start(settings(server.getPort()));
            assertTrue(server.awaitClients(1, 5000));
            server.send("第一条");
            server.send("second");
            // Broadcasts are delivered on the main looper, which Robolectric runs only when idled.
            // The loop idles it every 10 ms, up to about 5 s, until two messages are in.
            for (int i = 0; i < 500 && messages.size() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("第一条", "second"), messages);

            // A second start, with startId 2, arrives while the reader thread is alive. Waiting
            // 300 ms for a second client then proves no second connection was opened.
            service.startCommand(0, 2);
            assertFalse(server.awaitClients(2, 300));
            // Closes the service's socket so its reader thread ends before the server shuts down.
            service.destroy();
        }
    }

    @Test
    public void refusedConnectIsLogged() throws Exception {
        int port;
        // Binding and then closing a server socket yields a port that nothing listens on, so the
        // service's connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start(settings(port));
        // Polled, because the failure is logged from the service's own thread.
        awaitLog("push服务端连接失败");
    }

    @Test
    public void withoutExtrasTheSettingsComeFromTheManifestMetaData() {
        // Placed in Robolectric's package info so that getApplicationInfo with GET_META_DATA
        // returns this bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = settings(5222);
        PushManager.getPushInstance().startPushService("TCP", app, null);
        // The service is not created here; only the Intent that was started is checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("127.0.0.1", started.getStringExtra(TcpPushService.EXTRA_HOST));
        assertEquals(5222, started.getIntExtra(TcpPushService.EXTRA_PORT, 0));
    }

    private ServiceController<TcpPushService> start(Bundle settings) {
        PushManager.getPushInstance().startPushService("TCP", app, settings);
        // Builds the service from the recorded Intent, then runs create and onStartCommand with
        // startId 1.
        return Robolectric.buildService(TcpPushService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static Bundle settings(int port) {
        Bundle settings = new Bundle();
        settings.putString(TcpPushService.EXTRA_HOST, "127.0.0.1");
        settings.putInt(TcpPushService.EXTRA_PORT, port);
        return settings;
    }
}
