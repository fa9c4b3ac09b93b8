/*
 * Sets up Umeng push messaging in two static steps. preInit configures the ACCS connection with
 * the Umeng key and secret from core Constant and pre-initialises the SDK. init completes SDK
 * initialisation, installs the message and click handlers, and registers the device. On successful
 * registration it reads the signed-in user from Weex storage under login_user_info and binds them
 * as a push alias of type uid. Both steps read the channel from the BUGLY_APP_CHANNEL manifest
 * meta-data, and isMainProcess reports whether the current process is the main one.
 */
package com.syneRio.core.helper;

import android.app.Notification;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.Constant;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.BaseAppUtil;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.agoo.TaobaoRegister;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

public class PushHelper {
    private static final String TAG = PushHelper.class.getSimpleName();
    /**
     * Builds an ACCS config with the key prefixed by umeng: and tagged default, initialises the
     * ACCS client, then pre-initialises UMConfigure with the same key and the channel. Any
     * exception is caught and only printed, so a failed pre-init does not stop the caller.
     */
    public static void preInit(Context context){
        try {
            AccsClientConfig.Builder builder = new AccsClientConfig.Builder();
            builder.setAppKey("umeng:" + Constant.UMENG_APP_KEY);
            builder.setAppSecret(Constant.UMENG_PUSH_APP_SECRET);
            builder.setTag("default");
            ACCSClient.init(context, builder.build());
            // Uses the same default tag as the builder above, tying registration to the config
            // just initialised.
            TaobaoRegister.setAccsConfigTag(context, "default");
            String channel = BaseAppUtil.getAppMetaData(context, "BUGLY_APP_CHANNEL");
            UMConfigure.preInit(context, Constant.UMENG_APP_KEY, channel);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Unlike preInit, nothing here is wrapped in try/catch, so SDK exceptions reach the caller.
     */
    public static void init(Context context){
        String channel = BaseAppUtil.getAppMetaData(context, "BUGLY_APP_CHANNEL");
        UMConfigure.init(context, Constant.UMENG_APP_KEY, channel, 1, Constant.UMENG_PUSH_APP_SECRET);
        final PushAgent pushAgent =PushAgent.getInstance(context);
        // The handlers are set on the same PushAgent singleton before registration starts.
        pushAdvancedFunction(context);
        pushAgent.register(new IUmengRegisterCallback() {

            // Runs with the device token on successful registration. It logs the token, requests
            // the stored user to bind an alias, and enables SDK logging whether or not the alias
            // bind succeeds.
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Log.i(TAG, "deviceToken --> " + deviceToken);

                // 绑定别名: the signed-in user's id, as the page screen reports it to analytics
                WeexApplication.wxStorage.getItem("login_user_info", new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> info) {
                        // Only a success result carries user data; any other result skips alias
                        // binding.
                        if (!"success".equals(info.get("result"))) {
                            return;
                        }
                        JSONObject user;
                        try {
                            // Parse failures are reported to Bugly as caught exceptions and skip
                            // binding.
                            user = JSON.parseObject(String.valueOf(info.get("data")));
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                            return;
                        }
                        if (user == null) {
                            return;
                        }
                        // The alias is serviceId_loginId, read from the literal keys
                        // USER.SERVICE_ID and USER.LOGIN_ID, so values S01 and 42 give S01_42. A
                        // missing key yields the text null in that half, as in S01_null.
                        pushAgent.setAlias(user.getString("USER.SERVICE_ID") + "_" + user.getString("USER.LOGIN_ID"), "uid", new UTrack.ICallBack() {

                            @Override
                            public void onMessage(boolean isSuccess, String message) {
                                // isSuccess是刷新成功或者失败，或者一段时间内相同别名多台设备绑定
                                // message会有对应的说明
                                Log.i(TAG, "setAlias " + isSuccess + " msg:" + message);
                            }
                        });
                    }
                });


                // 设置调试模式
                UMConfigure.setLogEnabled(true);
            }
            // Failure is only logged, and no alias is set.
            @Override
            public void onFailure(String code, String desc) {
                //注册失败会返回错误信息
                Log.e(TAG, "register failure：--> code:" + code + ",desc:" + desc);
            }
        });
    }

    /**
     * 是否主进程
     */
    public static boolean isMainProcess(Context context){

        // Delegates to Umeng's utility to check whether the current process is the app's main
        // process.
        return UMUtils.isMainProgress(context);
    }

    /**
     * 进阶用法
     */

    private static void pushAdvancedFunction(Context context){
        // 获取消息推送代理示例
        PushAgent pushAgent = PushAgent.getInstance(context);

        // 通知栏显示条数，0 表示不限制
        pushAgent.setDisplayNotificationNumber(0);
        // 消息到达回调
        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                //调用super，会展示通知，不调用super，则不展示通知。
                super.dealWithNotificationMessage(context, uMessage);
                // getRaw() holds the message JSON, and the whole payload is logged.
                Log.i(TAG, "notification receiver:" + uMessage.getRaw().toString());
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage uMessage) {
                // Custom messages get the SDK's default handling and are then logged; nothing else
                // reads their content here.
                super.dealWithCustomMessage(context, uMessage);
                Log.i(TAG, "custom receiver:" + uMessage.getRaw().toString());

            }

            /**
             * 自定义通知栏样式的回调方法
             */
            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                // Builds the notification with the default style, then plays a bundled sound
                // separately when the message's sound field contains aikuaixiao. The notification
                // itself is returned unchanged.
                Notification notification = super.getNotification(context, uMessage);
                System.out.println("get notifition");
                try {
                    System.out.println("订单推送啊啊"+uMessage.sound);
                    // A sound of aikuaixiao.mp3 matches and default does not. If sound is null,
                    // indexOf throws, the catch reports it to Bugly, and the notification is still
                    // returned.
                    if(uMessage.sound.indexOf("aikuaixiao")>-1){
                        // Plays the raw resource through a Ringtone built from an android.resource
                        // URI for this package.
                        RingtoneManager.getRingtone(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.aikuaixiao)).play();
                    }
                }catch (Exception e){e.printStackTrace();CrashReport.postCatchedException(e);}
                return notification;
            }
        };
        // Installs the handler on the PushAgent singleton, the same instance that init registers.
        pushAgent.setMessageHandler(messageHandler);

        // 通知被用户打开事件处理
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            // Each click callback keeps the SDK's default behaviour through super and only adds a
            // log line.
            @Override
            public void openActivity(Context context, UMessage uMessage) {
                super.openActivity(context, uMessage);
                Log.i(TAG, "click openActivity: " + uMessage.getRaw().toString());
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                super.launchApp(context, uMessage);
                Log.i(TAG, "click launchApp: " + uMessage.getRaw().toString());
            }

            @Override
            public void dismissNotification(Context context, UMessage uMessage) {
                super.dismissNotification(context, uMessage);
                Log.i(TAG, "click dismissNotification: " + uMessage.getRaw().toString());
            }
        };
        // Both handlers must be set on the agent before messages or clicks arrive to take effect.
        pushAgent.setNotificationClickHandler(notificationClickHandler);

    }

}
