/*
 * Exposes native operations to Weex JavaScript pages: printing, status bar and orientation
 * control, page navigation and stack trimming, device and app info, dialing, QR scanning, and a
 * small key-value config store. The print methods and the device, scan and keyboard callbacks pass
 * data to other code through ENV storage namespaces rather than intent extras, so each value is
 * written before the receiving side is started or asked to read it. Many methods act on static
 * fields of PageActivity and MainActivity, so they affect whichever activity those fields
 * currently hold. The scan flow runs from openURL through showCameraPermissionRationale to
 * onRequestPermissionsResult, linked by one request code.
 */
package com.syneRio.core.module;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.syneRio.core.Constant;
import com.syneRio.core.ENV;
import com.syneRio.core.MainActivity;
import com.syneRio.core.PageActivity;
import com.syneRio.core.base.PageCacheManager;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.ActivityPoolManager;
import com.syneRio.core.common.BaseAppUtil;
import com.syneRio.core.common.SpeechUtils;
import com.syneRio.core.hmsScan.ScanQrActivity;
import com.syneRio.core.printer.PrinterActivity;
import com.syneRio.core.printer.PrinterBySunmiActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.appfram.storage.IWXStorageAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.bugly.beta.Beta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCenterModule extends WXModule {
    /**
     * Used by both permission requests and matched in onRequestPermissionsResult. Changing it in
     * only one place would stop the scanner from opening after the user grants access.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 9;
    /**
     * Static, so values set through putConfig persist across module instances and pages for the
     * life of the process. getConfig returns "exist" for the two preset listener keys and null for
     * any key never put.
     */
    private static Map<String, String> configMap = new HashMap<String, String>() {{
        put("imPushListener", "exist");
        put("backListener", "exist");
    }};

    @JSMethod(uiThread = true)
    public void goPrint(List orders,boolean isNeedPrintTitle) {
        // Ignores both arguments and only shows a long toast asking the user to contact support to
        // upgrade.
        ToastCompat.makeText(mWXSDKInstance.getContext(), "请联系客服升级版本！", ToastCompat.LENGTH_LONG).show();
    }

    @JSMethod(uiThread = true)
    public void printWithConfig(List orders,Map printConfig)
    {
        System.out.println(JSON.toJSONString(printConfig));
        // The printer activity reads the Weex instance from this static field, so it must be set
        // before startActivity; each later call overwrites it.
        PrinterActivity.mInstance = mWXSDKInstance;
        Intent intent = new Intent(mWXSDKInstance.getContext(), PrinterActivity.class);
        // Written under the "printWithConfig" namespace before the activity starts so it can read
        // them. printType "text" separates this path from printImageWithConfig's "image".
        ENV.putStorage("printWithConfig", "printList", JSON.toJSONString(orders));
        ENV.putStorage("printWithConfig", "printType", "text");
        ENV.putStorage("printWithConfig", "printConfig", JSON.toJSONString(printConfig));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod(uiThread = true)
    public void printImageWithConfig(List orders,int paperLength,Map printConfig) {
        PrinterActivity.mInstance = mWXSDKInstance;
        Intent intent = new Intent(mWXSDKInstance.getContext(), PrinterActivity.class);
        ENV.putStorage("printWithConfig", "printList", JSON.toJSONString(orders));
        // paperLength is passed as an int, unlike the other values in this namespace, which are
        // JSON or plain strings.
        ENV.putStorage("printWithConfig", "paperLength", paperLength);
        ENV.putStorage("printWithConfig", "printType", "image");
        ENV.putStorage("printWithConfig", "printConfig", JSON.toJSONString(printConfig));
        mWXSDKInstance.getContext().startActivity(intent);
    }

    @JSMethod(uiThread = true)
    public void printWithConfigByPDA(String pdaType,List orders,Map printConfig)
    {
        // Assigned before the type check, so the field is updated even when the PDA type is
        // rejected.
        PrinterActivity.mInstance = mWXSDKInstance;
        // Only one exact, case-sensitive pdaType value starts the PDA printer. Any other value
        // shows a toast and stores nothing. A null pdaType throws here.
        if(pdaType.equals("SUNMI"))
        {
            Intent intent = new Intent(mWXSDKInstance.getContext(), PrinterBySunmiActivity.class);
            ENV.putStorage("printWithConfig", "printList", JSON.toJSONString(orders));
            ENV.putStorage("printWithConfig", "printType", "text");
            ENV.putStorage("printWithConfig", "printConfig", JSON.toJSONString(printConfig));
            mWXSDKInstance.getContext().startActivity(intent);
        }
        else{
            ToastCompat.s("暂不支持该PDA,请等待后续接入，或更新APP后尝试");
        }
    }



    @JSMethod(uiThread = true)
    public void setLocalDic(Map data){
        // Only the "splashImg" entry of data is saved. The cast throws if that value is not a
        // String, and the empty listener means the outcome is never reported back to JavaScript.
        WeexApplication.wxStorage.setItem("splashImg", (String)data.get("splashImg"),
                new IWXStorageAdapter.OnResultReceivedListener() {
                    @Override
                    public void onReceived(Map<String, Object> data) {
                    }
                });
    }

    @JSMethod(uiThread = true)
    public void getDeviceId(String callbackId){
        // Both ids are stored before MainActivity.getDeviceId_2 is called, so whatever reads the
        // "device-event" namespace can route the result to this page and callback.
        ENV.putStorage("device-event", "callbackId", callbackId);
        ENV.putStorage("device-event", "instanceId", mWXSDKInstance.getInstanceId());
        MainActivity.getDeviceId_2();
    }

    @JSMethod(uiThread = true)
    public void setStyle(boolean isFullScreen,boolean isDark,String nativeBarColor,JSCallback callback){
        // Full screen selects LAYOUT_FULLSCREEN, which lays content out behind the status bar.
        // Otherwise it selects FULLSCREEN, which hides the bar. The flag is applied to
        // MainActivity's root only when no PageActivity root layout exists.
        int options;
        if (isFullScreen) {
            options = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            options = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (PageActivity.rootLayout == null) {
            MainActivity.rootLayout.setSystemUiVisibility(options);
        }


        if(PageActivity.wxPageActivityInstance!=null){
            // LIGHT_STATUS_BAR, which gives dark status bar icons, is added only when isDark is
            // true. Both branches require API 23, where that flag was introduced. Below API 23
            // nothing changes here. Each call replaces the previous visibility flags.
            if(!isDark){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PageActivity.wxPageActivityInstance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PageActivity.wxPageActivityInstance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            |  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        if(PageActivity.wxPageActivityInstance!=null){
            try{
                // Color.parseColor throws on an unsupported colour string. The catch logs the
                // error and leaves the bar colour unchanged, so the callback below is still
                // reached.
                setAppStatusBarColor( PageActivity.wxPageActivityInstance,Color.parseColor(nativeBarColor));
            }catch(Exception ex){
                System.err.println(ex);
            }

        }

        // Invoked with 0 on every path that returns normally. A null callback would throw here.
        callback.invoke(0);
    }

    @JSMethod(uiThread = true)
    public void getHeight(int height,JSCallback callback){
        // Only -1 selects FULLSCREEN; any other height selects LAYOUT_FULLSCREEN, and the value is
        // used for nothing else. The page activity always gets the same fixed flags, including the
        // light status bar.
        int options = height==-1?View.SYSTEM_UI_FLAG_FULLSCREEN:View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (PageActivity.rootLayout == null) {
            MainActivity.rootLayout.setSystemUiVisibility(options);
        }

        if(PageActivity.wxPageActivityInstance!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PageActivity.wxPageActivityInstance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        callback.invoke(0);
    }

    @JSMethod(uiThread = true)
    public void setOrientation(int orientation){
        if(PageActivity.wxPageActivityInstance!=null){
            // 0 requests landscape and any other value requests portrait. A request is made only
            // when the current orientation differs. For example, passing 0 while already landscape
            // does nothing.
            if(orientation==0){
                if(PageActivity.wxPageActivityInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    PageActivity.wxPageActivityInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
                }
            }else{
                if(PageActivity.wxPageActivityInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    PageActivity.wxPageActivityInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
                }
            }
        }
    }

    /**
     * Public and static so setStyle can apply a parsed colour. Below Lollipop it does nothing.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
     */
    public static void setAppStatusBarColor(Activity activity, int statusColor) {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(statusColor);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @JSMethod(uiThread = true)
    public Map getSystemVersionInfo(JSCallback callback){
        // The same map is both passed to the callback and returned. Build.VERSION.SDK is the API
        // level as a string.
        Map phoneMap = new HashMap();
        phoneMap.put("PHONE_BAND", Build.MODEL);
        phoneMap.put("SDK_VERSION", Build.VERSION.SDK);
        phoneMap.put("SYSTEM_VERSION", Build.VERSION.RELEASE);
        System.err.println(" in getSystemVersionInfo ");
        PackageManager manager = mWXSDKInstance.getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                // A null versionName becomes the string "null". If the package lookup fails, the
                // APP_* keys are missing but the callback is still invoked with the device fields.
                String version = info.versionName == null ? "null" : info.versionName;
                String versionCode = info.versionCode + "";
                phoneMap.put("APP_VERSION", version);
                phoneMap.put("APP_CODE", versionCode);
                // Read from the manifest meta-data key "BUGLY_APP_CHANNEL" through the application
                // context.
                phoneMap.put("APP_CHANNEL", BaseAppUtil.getAppMetaData(WeexApplication.context, "BUGLY_APP_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        callback.invoke(phoneMap);
        System.err.println(" in BUGLY_APP_CHANNEL "+ JSON.toJSONString(phoneMap));
        return phoneMap;
    }

    @JSMethod(uiThread = true)
    public void call(final String phoneNum){
        // ACTION_DIAL only opens the dialer with the number filled in and places no call. An empty
        // string is skipped; a null one throws. NEW_TASK lets the start work when the context is
        // not an Activity.
        if(phoneNum.length()>0){
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mWXSDKInstance.getContext().startActivity(intent);
        }
    }

    @JSMethod(uiThread = true)
    public void checkUpdate() {
        // Asks the Bugly Beta SDK to check for an app upgrade.
        Beta.checkUpgrade();
    }

    /**
     * Time of the last accepted newView call, per module instance. It starts at 0, so the first
     * call always passes.
     */
    long lastTime = 0;

    @JSMethod(uiThread = true)
    public void newView(){
        long  currentTime = System.currentTimeMillis();
        // Calls within 2000 ms of the last accepted one are ignored. For example, accepted at
        // 10000, then 11500 is dropped and 12100 is accepted. The timestamp changes only on
        // accepted calls.
        if( (currentTime-lastTime) > 2000){
            Intent intent = new Intent(mWXSDKInstance.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mWXSDKInstance.getContext().startActivity(intent);

            // Called after startActivity, so the new main activity is requested before the other
            // activities are cleared.
            ActivityPoolManager.clearOthers();

            lastTime = System.currentTimeMillis();
        }
    }

    @JSMethod(uiThread = true)
    public void setHttpMode(){
        // Global flag, so it affects every later reader of Constant.HTTPS_STATUS, not only this
        // page.
        Constant.HTTPS_STATUS = false;
    }

    @JSMethod(uiThread = true)
    public void setHttpsMode(){
        Constant.HTTPS_STATUS = true;
    }

    @JSMethod(uiThread = true)
    public void deletePage(String pageUrl){
        PageCacheManager.deletePageCache(pageUrl);
    }

    @JSMethod(uiThread = true)
    public void clearPage(){
        PageCacheManager.clearPageCache();
    }

    @JSMethod(uiThread = true)
    public void closeApp(){
        ActivityPoolManager.exitClient();
    }

    @JSMethod(uiThread = true)
    public void openURL(String url) {
        // Null or empty URLs are ignored without any feedback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String scheme = Uri.parse(url).getScheme();
        StringBuilder sb = new StringBuilder();
        // Exact string match only. With the permission, the scanner opens directly. Otherwise
        // either the rationale dialog is shown or permission is requested, and
        // onRequestPermissionsResult opens the scanner after a grant. The casts throw if the
        // context is not an Activity.
        if ("weex://go/scan".equals(url)) {
            // 自定义扫描，需要相机权限
            int permission = ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA);


            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), Manifest.permission.CAMERA)) {
                    showCameraPermissionRationale();
                } else {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
                }
            } else {
                mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), ScanQrActivity.class));
            }
            return;
        }

        if (!TextUtils.equals("http", scheme) && !TextUtils.equals("https", scheme) && !TextUtils.equals("file", scheme)) {
            sb.append("http:");
            sb.append(url);
        } else {
            sb.append(url);
        }
        Uri uri = Uri.parse(sb.toString());
        // The page activity receives the URL as the intent data with ACTION_VIEW, plus the Weex
        // category.
        Intent intent = new Intent(mWXSDKInstance.getContext(), PageActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        intent.addCategory(Constant.WEEX_CATEGORY);
        mWXSDKInstance.getContext().startActivity(intent);


        // Fires "event" with fixed param values after navigation, and only if JavaScript
        // registered a listener for it on this module.
        if (mWXSDKInstance.checkModuleEventRegistered("event", this)) {
            Map<String, Object> params = new HashMap();
            params.put("param1", "param1");
            params.put("param2", "param2");
            params.put("param3", "param3");
            mWXSDKInstance.fireModuleEvent("event", this, params);
        }
    }

    private void showCameraPermissionRationale() {
        // The dialog is shown only for an AppCompatActivity context. For any other context nothing
        // is shown and no permission is requested.
        if (mWXSDKInstance.getContext() instanceof AppCompatActivity) {
            AlertDialog.Builder builder = new AlertDialog.Builder((AppCompatActivity) mWXSDKInstance.getContext());
            builder.setMessage("Weex playground need the camera permission to scan QR code");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                            new String[] { Manifest.permission.CAMERA },
                            CAMERA_PERMISSION_REQUEST_CODE);
                }
            });
            builder.create().show();
        }
    }

    @JSMethod
    public void getScanCode(String callbackId){
        // Only records where to send a scan result. Unlike most methods here it runs off the UI
        // thread, and delivery depends on whatever reads the "scan-event" namespace.
        ENV.putStorage("scan-event", "callbackId", callbackId);
        ENV.putStorage("scan-event", "instanceId", mWXSDKInstance.getInstanceId());
    }

    @JSMethod
    public void getKeyboardContent(String callbackId){
        // Same pattern as getScanCode, under the "keyboard-event" namespace.
        ENV.putStorage("keyboard-event", "callbackId", callbackId);
        ENV.putStorage("keyboard-event", "instanceId", mWXSDKInstance.getInstanceId());
    }


    @JSMethod(uiThread = true)
    public void goPage(final String bundleUrl,final int finalSize) {
        // Starts from the static MainActivity context rather than this module's context, passing
        // the bundle URL as the "bundleUrl" extra.
        Intent intent = new Intent(MainActivity.activityContext, PageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bundleUrl", bundleUrl);
        MainActivity.activityContext.startActivity(intent);
        // Runs on a background thread that waits 20 ms before trimming the activity stack, giving
        // the new page time to start. A finalSize of 0 or less skips trimming.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20); //缓冲时间
                    if (finalSize > 0) {
                        ActivityPoolManager.clearActivityBySize(finalSize);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @JSMethod(uiThread = true)
    public void popPageBySize(int size){
        // Sizes of 0 or less are ignored.
        if(size>0){
            ActivityPoolManager.clearActivityBySize(size);
        }

    }

    @JSMethod(uiThread = true)
    public void popPageByUrl(String url){
        // An empty URL is ignored; a null one throws.
        if(url.length()>0){
            ActivityPoolManager.clearActivityByUrl(url);
        }

    }

    @JSMethod(uiThread = true)
    public void returnPage(int param,String back){
    }

    @JSMethod(uiThread = true)
    public void fireNativeGlobalEvent(String event, JSCallback callback) {
        // Every global event is sent with the same fixed parameter. The callback is optional and,
        // when given, receives {"ok": true}.
        Map<String, Object> params = new HashMap();
        params.put("eventParam", "value");
        this.mWXSDKInstance.fireGlobalEventCallback(event, params);
        if (callback != null) {
            Map<String, Object> callbackData = new HashMap();
            callbackData.put("ok", true);
            callback.invoke(callbackData);
        }

    }

    /**
     * Opens the scanner once the camera permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, matching the single permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), ScanQrActivity.class));
            } else {
                ToastCompat.makeText(mWXSDKInstance.getContext(), "request camara permission fail!", ToastCompat.LENGTH_SHORT).show();
            }
        }
    }


    @JSMethod(uiThread = true)
    public void getConfig(String key,JSCallback callback){
        Map map = new HashMap();
        // Unknown keys yield a map whose "value" is null rather than an error.
        map.put("value", configMap.get(key));
        callback.invoke(map);
    }

    @JSMethod(uiThread = true)
    public void putConfig(String key,String value){
        configMap.put(key, value);
    }

    @JSMethod(uiThread = true)
    public void initSdk(boolean isLoginSucces){
        // The SDK is initialised only after a successful login; false does nothing.
        if(isLoginSucces){
            MainActivity.initSdk();
        }
    }

    @JSMethod(uiThread = true)
    public void speakText(final String text){
        // Obtains the shared speech helper with this page's context and speaks the text.
        SpeechUtils.getInstance(mWXSDKInstance.getContext()).speakText(text);
    }

    /**
     * 设置扫码模式 true 精准 false 快捷
     */
    @JSMethod(uiThread = true)
    public void setScanMode(Boolean isAccurate) {
        Constant.IS_ACCURATE_SCAN = isAccurate;
    }
}
