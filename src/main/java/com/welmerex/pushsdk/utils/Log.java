/*
 * Sends every SDK log line to android.util.Log under the single tag PushSDK.
 */
package com.welmerex.pushsdk.utils;

/**
 * SDK日志，全部写到android.util.Log的同一个tag下
 */
public class Log {

    public final static String TAG = "PushSDK";

    public static void e(String msg){
        android.util.Log.e(TAG, msg);
    }

    public static void i(String msg){
        android.util.Log.i(TAG, msg);
    }
}
