/*
 * Keeps one shared HuaweiApiClient tied to an Activity, connects it to the HMS push API and, once
 * connected, requests a push token on a worker thread. creatConnect builds and connects the
 * client, and the client then calls back into this object: onConnected requests the token, and
 * onConnectionSuspended reconnects while the Activity is alive. onConnectionFailed either shows
 * the HMS resolution UI on the main thread or logs a message for the code and starts PushManager's
 * "TCP" push service. Two codes rebuild the client through reConnect instead. Every method reads
 * the shared client and mActivity fields, so creatConnect must run before getTokenSync, reConnect
 * or the connection callbacks can do anything useful.
 */
package com.welmerex.pushsdk.hwpush;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.welmerex.pushsdk.PushManager;
import com.welmerex.pushsdk.utils.Log;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.PushException;
import com.huawei.hms.support.api.push.TokenResult;

/**
 * 华为push一些方法
 */
public class HWPushControler implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener{
    
    /**
     * Prefix put in front of every log message written by this class.
     */
    public final static String TAG =  "HWPushControler------";

    public final static String EXTRA_RESULT = "intent.extra.RESULT";
    /**
     * Replaced by a newly built client whenever a new connection is needed, and each build
     * registers this object for both connection callbacks.
     */
    private HuaweiApiClient client;
    /**
     * Activity the current client was built with; reConnect, onConnectionSuspended and the TCP
     * fallback all depend on it, and it stays null until creatConnect runs.
     */
    private Activity mActivity;
    
    private static HWPushControler sPushControler = null;
    /**
     * Created on the first call and returned on every later call, so all callers share the same
     * client and Activity.
     */
    public static HWPushControler getPushInstance()
    {
        if (sPushControler == null)
        {
            sPushControler = new HWPushControler();
        }
        return sPushControler;
    }



    
    /**
     * 建立与华为push服务端连接
     * 
     */
    public void creatConnect(Activity activity){
        // Three cases: no client yet; a client that is neither connected nor connecting, which is
        // replaced; or a live client, which is rebuilt only for a different Activity. For example,
        // calling with A twice while connecting does nothing, but then calling with B disconnects
        // A's client and connects a new one for B.
        if(client==null){//之前没创建过
            // The Activity is stored before connecting because the callbacks read mActivity.
            this.mActivity = activity;
            client = new HuaweiApiClient.Builder(activity).addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            client.connect(activity);
        }else if(!client.isConnected()&&!client.isConnecting()){
            this.mActivity = activity;
            client = new HuaweiApiClient.Builder(activity).addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            client.connect(activity);
        }else {
            //此处先判断已经存在client那么先检查对应的activity变量
            //如果是已经存在的client的与当前activity一致那么即不用处理
            //如果不一致那么先把client销毁并为当前activity建立连接器
            if(!this.mActivity.equals(activity)){
                this.mActivity = activity;
                // The old client is disconnected before the field is overwritten, since afterwards
                // this object no longer holds a reference to it.
                client.disconnect();
                client = new HuaweiApiClient.Builder(activity).addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
                client.connect(activity);
            }
        }


    }
    
    /**
     * 删除token
     * @param token
     */
    private void deleteToken(final String token){
        // When not connected, this only starts a connection; the token is not deleted and no retry
        // is queued, so the caller must call again after connecting.
        if(!client.isConnected()){
            Log.e(TAG+"注销token失败，原因：HuaweiApiClient未连接" );
            client.connect(mActivity);
        }else{            
            // Deletion runs on its own thread; an empty or null token is skipped, and a
            // PushException is only logged.
            new Thread(){
                @Override
                public void run() {
                    Log.i(TAG+"删除Token："+token);
                    if (!TextUtils.isEmpty(token))
                    {
                        try
                        {
                            HuaweiPush.HuaweiPushApi.deleteToken(client, token);
                        }
                        catch (PushException e)
                        {
                            Log.e(TAG+"删除Token失败:" + e.getMessage());
                        }
                        
                    }
                }
            }.start();
        }
    }

    /**
     * Does nothing if creatConnect was never called; otherwise it discards the current client,
     * even a connected one, and connects a fresh one for the last Activity.
     */
    public void reConnect(){
        if(mActivity!=null){
            if(client!=null){
                client.disconnect();
            }
            client = new HuaweiApiClient.Builder(mActivity).addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            client.connect(mActivity);
        }
    }
    /**
     * The null check lets this run before creatConnect; after a disconnect, creatConnect sees a
     * client that is neither connected nor connecting and rebuilds it.
     */
    public void disconnect(){
       if(client != null){
        client.disconnect();
       }
    }

    @Override
    public void onConnected() {
        //获取token
        Log.e(TAG+"HuaweiApiClient 连接成功");
        // Connection success leads straight into the token request.
        getTokenSync();
        
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG+"HuaweiApiClient 连接断开");
        // A reconnect is attempted only while the Activity is alive; otherwise the client stays
        // down until creatConnect is called again.
        if(mActivity!=null&&!mActivity.isFinishing()){
            client.connect(mActivity);
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG+"HuaweiApiClient连接失败，错误码："+result.getErrorCode());
        // Copied into a final local so the posted Runnable can use it.
        final int errorCode = result.getErrorCode();
        getPushInstance().disconnect();
        if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())){
            Log.e(TAG+"isUserResolvableError");
            if(mActivity!=null){
                // 同意授权移到UI线程上运行
                new Handler(mActivity.getMainLooper()).post(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        // Checked again because the Activity may finish between posting and
                        // running.
                        if(mActivity!=null&&!mActivity.isFinishing()){
                            HuaweiApiAvailability.getInstance().resolveError(mActivity, errorCode, 1000);
                        }
                    }
                });
            }
        }else{
            Log.e(TAG+"otherError");
            // Starts empty, so a code without a case logs only the TAG before the fallback runs.
            String showmessage = "";
            //其他错误码请参见开发指南或者API文档
            switch(errorCode){
            case 3:
                showmessage = "华为移动服务被禁用了，请到设备系统设置中启用";
                break;
            case 8:
                showmessage = "内部接口出现异常，请联系华为方支持人员";
                break;
            case 9:
                showmessage = "设备上安装的华为移动服务应用有伪造嫌疑，请确认华为移动服务应用来源是否正确";
                break;
                
            case 10:
                showmessage = "aidl连接成功但是获取不到aidl句柄，一般是开发配置错误导致";
                break;
            case 13:
                showmessage = "华为移动服务版本过低时，弹出升级对话框，此时用户取消了升级";
                break;

            case 14:
                showmessage = "华为移动服务版本过低时，弹出升级引导，在下载升级包时超时了";
                break;
            case 21:
                showmessage = "设备版本太低，HMS支持的android最低版本为Android4.0.3";
                break;
            case 907135000:
                showmessage = "传入的参数错误";
                break;
            case 907135001:
                showmessage = "内部错误，表示内部出现异常且无法恢复，请联系华为方支持人员";
                break;
            case 907135002:
                showmessage = "服务不存在，调用的接口不存在,请检查构建HuaweiApiClient时设置的API是否正确";
                break;
            case 907135003:
                //出现此error说明需要重新创建Client.
                showmessage = "ApiClient对象无效";
                Log.e(TAG+showmessage);
                // Returning here skips the TCP fallback; the client is rebuilt for the same
                // Activity instead.
                reConnect();
                return;
            case 907135004:
                showmessage = "调用AIDL超时,此错误码只出现在开发者直接调用await接口时，请尝试将超时时间参数加大。如果觉得已经影响业务，请联系华为方支持人员";
                break;
            case 907135005:
                showmessage = "当前区域不支持此业务";
                break;
            case 907135006:
                //出现此error说明需要重新创建Client.
                showmessage = "AIDL连接session无效";
                Log.e(TAG+showmessage);
                // Same handling as the invalid-client case above: rebuild and skip the fallback.
                reConnect();
                return;
            case 6002:
                showmessage = "应用的鉴权信息不存在";
                break;
            case 6003:
                showmessage = "证书指纹校验：证书指纹错误\n" +
                        "1、检查是否在华为开发者联盟上配置了正确的证书指纹。登录开发者联盟，点击“管理中心”，在“我的产品”点击需要检查证书指纹应用的服务，在“产品服务列表”界面检查“SHA256证书指纹”配置的信息是否和获取的指纹证书一致，如果不一致请修改，修改后请等待10分钟后清理华为移动服务缓存。\n" +
                        "2、如果检查都正确，请联系华为方支持人员。";
                break;
            case 6004:
                showmessage = "接口鉴权：权限不存在，未在联盟上申请";
                break;
            case 6005:
                showmessage = "接口鉴权：未授权";
                break;
            case 6006:
                showmessage = "接口鉴权：授权过期";
                break;
            case 907135700:
                showmessage = "调用网关查询应用scope失败,请检查当前应用是否在华为开发者联盟创建并申请相关服务。如果检查都正确，请联系华为方支持人员";
                break;
            case 907135701:
                showmessage = "OpenGW没有配置scope,请检查当前应用是否在华为开发者联盟创建并申请相关服务。如果检查都正确，请联系华为方支持人员";
                break;
            case 907135702: 
                showmessage = "OpenGW没有配置指纹证书,\n" +
                        "1、请检查手机网络是否可以正常访问互联网。\n" +
                        "2、检查是否在华为开发者联盟上配置了正确的证书指纹。登录开发者联盟，点击“管理中心”，在“我的产品”点击需要检查证书指纹应用的服务，在“产品服务列表”界面检查“SHA256证书指纹”配置的信息是否和获取的指纹证书一致，如果不一致请修改，修改后请等待10分钟左右生效。\n" +
                        "3、如果检查都正确，请联系华为方支持人员。";
                break;
            case 907135703: 
                showmessage = "OpenGW没有配置Permission,请检查当前应用是否在华为开发者联盟创建并申请相关服务。如果检查都正确，请联系华为方支持人员";
                break;
            default:
                break;
            }
            Log.e(TAG+showmessage);
            if(mActivity!=null){
                // 启动tcp服务
                PushManager.getPushInstance().startPushService("TCP", mActivity.getApplicationContext(),null);
            }else{
                Log.e(TAG+"启动的页面不存在");
            }
        }

    }
    
    public void getTokenSync(){
        // When not connected, this starts a connection, and onConnected then calls this method
        // again, so the token request follows the connection.
        if(!client.isConnected()){
            Log.e(TAG+"获取token失败，原因：HuaweiApiClient未连接");
            client.connect(mActivity);
        }else{//如果client已经连接，那么就可以开始异步线程去获取token
            //这个要异步调用 否则会阻塞
            new Thread() {
                @Override
                public void run() {
                    Log.e(TAG+"同步接口获取push token" );
                    PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                    // await blocks, which is why the call is made on this worker thread rather
                    // than the caller's.
                    TokenResult res =  tokenResult.await();
                    // A return code of 0 means the request was accepted; the token itself is not
                    // read here, and the log says it arrives later by broadcast.
                    if(res.getTokenRes().getRetCode() == 0){
                        Log.e(TAG+"获取push token 成功，等待广播");
                    }else{
                        Log.e(TAG+"获取push token 失败，code = "+res.getTokenRes().getRetCode());
                    }
                }
                
            }.start();
        }
    }
    private void getPushStatus() {
        
        // Follows the same pattern as getTokenSync, but a connection started here leads
        // onConnected to request a token, not to repeat this status query.
        if(!client.isConnected()){
            Log.e(TAG+"获取PUSH连接状态失败，原因：HuaweiApiClient未连接");
            client.connect(mActivity);
        }else{
            //这个要异步调用 否则会阻塞
            new Thread() {
                @Override
                public void run() {
                    Log.e(TAG+"开始获取PUSH连接状态" );
                    HuaweiPush.HuaweiPushApi.getPushState(client);
                }
            }.start();
        }
    }
    
}
