/*
 * Exposes three Weex JS methods, all run on the UI thread, that forward page calls to native code.
 * One closes activities through ActivityPoolManager, one starts the SDK in MainActivity, and one
 * asks MainActivity for a device ID.
 */
package com.calnedex.ruyiOrder.module;

import com.syneRio.core.MainActivity;
import com.syneRio.core.common.ActivityPoolManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class ImEventModule extends WXModule {
    /**
     * Static, so every instance of this module shares the same value.
     */
    public static String callbackId;
    public static String instanceId;
    //返回上一个页面
    @JSMethod(uiThread = true)
    public void killPage(int sizeLeft, String type) {
        //noinspection GrazieInspection
        System.out.println("返回页面");
        // A zero or negative sizeLeft leaves the activity stack untouched.
        if (sizeLeft > 0) {
            //activity 关闭数量 前端传递
            ActivityPoolManager.clearActivityBySizeLeft(sizeLeft);
        }
    }

    //初始化SDK
    @JSMethod(uiThread = true)
    public void initSdk(boolean type) {
        //noinspection GrazieInspection
        System.out.println("初始化SDK"+type);
        // With false, only the log line runs.
        if (type) {
            MainActivity.initSdk();
        }
    }

    //获取OAID
    @JSMethod(uiThread = true)
    public void getOAID() {
       MainActivity.getDeviceId_2();
    }
}
