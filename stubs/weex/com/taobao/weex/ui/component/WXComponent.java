// Stand-in for the Weex engine (not served by any registry): base of native components.
// The host view comes from initComponentHostView; attributes reach @WXComponentProp setters
// (see WXBridgeManager.createComponent); the instance forwards the activity's hooks.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXActivityHooks;
import com.taobao.weex.ui.action.BasicComponentData;

public abstract class WXComponent<T extends View> implements WXActivityHooks {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mBasicComponentData = basicComponentData;
        if (instance != null) {
            instance.onComponentCreated(this);
        }
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, String type, boolean isLazy, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public Context getContext() {
        return mInstance == null ? null : mInstance.getContext();
    }

    public String getInstanceId() {
        return mInstance == null ? null : mInstance.getInstanceId();
    }

    public WXVContainer getParent() {
        return mParent;
    }

    public String getRef() {
        return mBasicComponentData == null ? null : mBasicComponentData.mRef;
    }

    public String getComponentType() {
        return mBasicComponentData == null ? null : mBasicComponentData.mComponentType;
    }

    public T getHostView() {
        return mHost;
    }

    /** Builds the host view once, then calls onCreate. */
    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
            onCreate();
        }
    }

    protected T initComponentHostView(Context context) {
        return null;
    }

    protected void onCreate() {
    }

    /**
     * This does nothing in this stub, unlike Weex, where destroy releases the component's host
     * view and state.
     */
    public void destroy() {
    }
}
