// Stand-in for the Weex engine (not served by any registry): the built-in "navigator" module.
// push hands its JSON param to the app's IActivityNavBarSetter.
package com.taobao.weex.appfram.navigator;

import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXNavigatorModule extends WXModule {

    @JSMethod(uiThread = true)
    public void push(String param, JSCallback callback) {
        IActivityNavBarSetter setter = WXSDKManager.getInstance().getActivityNavBarSetter();
        boolean done = setter != null && setter.push(param);
        if (callback != null) {
            callback.invoke(done ? "WX_SUCCESS" : "WX_FAILED");
        }
    }

    @JSMethod(uiThread = true)
    public void pop(String param, JSCallback callback) {
        IActivityNavBarSetter setter = WXSDKManager.getInstance().getActivityNavBarSetter();
        boolean done = setter != null && setter.pop(param);
        if (callback != null) {
            callback.invoke(done ? "WX_SUCCESS" : "WX_FAILED");
        }
    }
}
