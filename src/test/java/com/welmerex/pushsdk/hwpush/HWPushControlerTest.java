/*
 * Robolectric tests of HWPushControler's connection handling. Results are read through its private
 * client field, its log lines under Log.TAG, and the activities and services it starts. Before
 * each test, creatConnect runs on a new activity and the main looper is idled. HuaweiApiClient
 * finishes a connect only when the main looper runs, so tests call idle() between steps that
 * depend on that. logged and awaitLog are public and static so that PushManagerTest can reuse
 * them.
 */
package com.welmerex.pushsdk.hwpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.welmerex.pushsdk.tcppush.TcpPushService;
import com.welmerex.pushsdk.utils.Log;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HWPushControlerTest {

    /**
     * Log text that the tests treat as the sign that a token request was accepted.
     */
    private static final String TOKEN_REQUESTED = "获取push token 成功，等待广播";

    private final HWPushControler controler = HWPushControler.getPushInstance();
    private Activity activity;

    @Before
    public void connect() {
        activity = Robolectric.setupActivity(Activity.class);
        controler.creatConnect(activity);
        // Lets the posted connect complete, so each test starts with a connected client.
        idle();
    }

    @Test
    public void creatConnectConnectsAndRequestsTheToken() throws Exception {
        assertTrue(client(controler).isConnected());
        awaitLog(TOKEN_REQUESTED);
    }

    @Test
    public void creatConnectKeepsTheClientOfTheSameActivityAndReplacesAnother() throws Exception {
        HuaweiApiClient first = client(controler);
        // Calling again with the same activity must keep the client. Another activity must
        // disconnect the old client and leave a new one connecting until the looper is idled.
        controler.creatConnect(activity);
        assertSame(first, client(controler));

        controler.creatConnect(Robolectric.setupActivity(Activity.class));
        assertFalse(first.isConnected());
        assertTrue(client(controler).isConnecting());
    }

    @Test
    public void getTokenSyncWhileNotConnectedConnectsAndThenRequestsTheToken() throws Exception {
        awaitLog(TOKEN_REQUESTED);
        controler.disconnect();
        // Clears earlier log lines so that the count below reflects only this call.
        ShadowLog.reset();
        controler.getTokenSync();
        assertEquals(1, logged("获取token失败，原因：HuaweiApiClient未连接"));
        // Idling completes the reconnect that getTokenSync started, after which the token request
        // is logged again.
        idle();
        awaitLog(TOKEN_REQUESTED);
    }

    @Test
    public void reConnectReplacesTheClientOnlyAfterCreatConnect() throws Exception {
        HuaweiApiClient old = client(controler);
        controler.reConnect();
        assertFalse(old.isConnected());
        assertTrue(client(controler).isConnecting());

        // A controller that never had creatConnect has no client, and reConnect must not create
        // one.
        HWPushControler fresh = new HWPushControler();
        fresh.reConnect();
        assertNull(client(fresh));
    }

    @Test
    public void disconnectLeavesTheClientIdle() throws Exception {
        controler.disconnect();
        assertFalse(client(controler).isConnected());
        assertFalse(client(controler).isConnecting());
    }

    @Test
    public void connectionSuspendedReconnectsUnlessTheActivityIsFinishing() throws Exception {
        controler.onConnectionSuspended(1);
        assertTrue(client(controler).isConnecting());
        idle();
        // Once the activity is finishing, a suspension must not start a new connect.
        activity.finish();
        controler.onConnectionSuspended(1);
        assertFalse(client(controler).isConnecting());
    }

    @Test
    public void resolvableFailureResolvesOnTheMainThreadUnlessTheActivityIsFinishing() {
        ShadowActivity shadow = shadowOf(activity);
        // Code 6 is user-resolvable for HuaweiApiAvailability. The resolution is posted to the
        // main thread, so nothing is started until the looper is idled.
        controler.onConnectionFailed(new ConnectionResult(6));
        assertNull(shadow.getNextStartedActivityForResult());
        idle();
        assertEquals(1000, shadow.getNextStartedActivityForResult().requestCode);

        // Code 2 is also resolvable, but the activity finishes before the posted work runs.
        // Neither a resolution nor the TCP fallback may then start.
        controler.onConnectionFailed(new ConnectionResult(2));
        activity.finish();
        idle();
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void invalidClientFailureReconnectsWithoutTcpPush() throws Exception {
        // This code must be logged with its own message and lead to a reconnect, not to TCP push.
        controler.onConnectionFailed(new ConnectionResult(907135003));
        assertEquals(1, logged("ApiClient对象无效"));
        assertTrue(client(controler).isConnecting());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void otherFailureStartsTheTcpPushService() throws Exception {
        // A non-resolvable code outside the reconnect case must not reconnect; it must fall back
        // to starting TcpPushService.
        controler.onConnectionFailed(new ConnectionResult(6004));
        assertEquals(1, logged("接口鉴权：权限不存在，未在联盟上申请"));
        assertFalse(client(controler).isConnecting());
        assertEquals(TcpPushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
    }

    private static HuaweiApiClient client(HWPushControler controler) throws Exception {
        // Looked up by name, so renaming the controller's field breaks these tests.
        Field client = HWPushControler.class.getDeclaredField("client");
        client.setAccessible(true);
        return (HuaweiApiClient) client.get(controler);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int logged(String text) {
        int count = 0;
        // Substring match over every entry under the SDK tag, so one entry containing the text
        // twice still counts once.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Log.TAG)) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** Waits for a line that a thread of the SDK logs. */
    public static void awaitLog(String text) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 s); the assertion message is the searched
        // text.
        for (int i = 0; i < 500 && logged(text) == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(text, logged(text) > 0);
    }
}
