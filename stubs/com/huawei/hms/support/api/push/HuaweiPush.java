/*
 * Stand-in for HMS Core's push API (HMS Core is a host program, not served here). A token request
 * is accepted (code 0) only while the client is connected; the push state is only requested, as
 * its result would come through the push service's own callbacks.
 */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public class HuaweiPush {

    public final static String PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            return new PendingResult<TokenResult>(new TokenResult(client.isConnected() ? 0 : -1));
        }

        public static void deleteToken(HuaweiApiClient client, String token) throws PushException {
            if (!client.isConnected()) {
                throw new PushException("HuaweiApiClient not connected");
            }
        }

        public static void getPushState(HuaweiApiClient client) {
        }
    }
}
