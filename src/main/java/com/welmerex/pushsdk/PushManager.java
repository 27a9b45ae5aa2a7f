/*
 * Starts the SDK's push service. startPushService accepts only the "TCP" type and takes the server
 * settings from the given extras, or from the app's manifest meta-data when the extras are null.
 * It then starts TcpPushService with those settings as Intent extras. getPushInstance lazily
 * creates one shared PushManager, which keeps no state of its own.
 */
package com.welmerex.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welmerex.pushsdk.tcppush.TcpPushService;
import com.welmerex.pushsdk.utils.Log;

/**
 * SDK自己的push入口
 */
public class PushManager {

    public final static String TAG = "PushManager------";

    private static PushManager sPushManager = null;

    public static PushManager getPushInstance()
    {
        if (sPushManager == null)
        {
            sPushManager = new PushManager();
        }
        return sPushManager;
    }

    /**
     * 启动push服务
     * @param type "TCP"启动tcp push服务
     * @param extras 服务端地址，为null时读取应用manifest里同名的meta-data
     */
    public void startPushService(String type, Context context, Bundle extras){
        // Comparing from the literal means a null type is logged and ignored rather than throwing.
        if(!"TCP".equals(type)){
            Log.e(TAG+"不支持的push类型："+type);
            return;
        }
        if(extras == null){
            try {
                // metaData may itself be null when the manifest has none; both that case and a
                // failed lookup start the service without host or port extras.
                extras = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG+"读取meta-data失败:" + e.getMessage());
            }
        }
        Intent intent = new Intent(context, TcpPushService.class);
        if(extras != null){
            intent.putExtras(extras);
        }
        context.startService(intent);
    }
}
