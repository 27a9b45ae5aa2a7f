/*
 * Stand-in for HMS Core's HuaweiApiClient. HMS Core is a host program on the device and is not
 * served here; this holds only what the SDK calls. connect() leaves the client connecting until the
 * main looper runs, then connected, and calls onConnected(); it never fails on its own.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
        }

        public Builder addApi(String api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped here, so failures are never reported to it; the real client
         * calls it when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(callbacks);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            isConnecting = false;
            isConnected = true;
            callbacks.onConnected();
        }
    };
    private final ConnectionCallbacks callbacks;
    private volatile boolean isConnected;
    private volatile boolean isConnecting;

    private HuaweiApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect(Activity activity) {
        handler.removeCallbacks(connected);
        isConnected = false;
        isConnecting = true;
        handler.post(connected);
    }

    public void disconnect() {
        handler.removeCallbacks(connected);
        isConnected = false;
        isConnecting = false;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isConnecting() {
        return isConnecting;
    }
}
