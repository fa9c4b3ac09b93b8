// Stand-in for the Weex engine (not served by any registry): holds the adapters, the live
// instances by id, and records the component events fired toward JS.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.bridge.WXBridgeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();

    private final Map<String, WXSDKInstance> mInstances = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> mFiredEvents = new HashMap<>();
    private volatile InitConfig mConfig = new InitConfig.Builder().build();
    private volatile IActivityNavBarSetter mNavBarSetter;

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    void setInitConfig(InitConfig config) {
        mConfig = config == null ? new InitConfig.Builder().build() : config;
    }

    /**
     * Gives null when no HTTP adapter was configured, whereas Weex falls back to its
     * DefaultWXHttpAdapter.
     */
    public IWXHttpAdapter getIWXHttpAdapter() {
        return mConfig.getHttpAdapter();
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return mConfig.getImgAdapter();
    }

    public IWXJSExceptionAdapter getIWXJSExceptionAdapter() {
        return mConfig.getJSExceptionAdapter();
    }

    void setActivityNavBarSetter(IActivityNavBarSetter setter) {
        mNavBarSetter = setter;
    }

    public IActivityNavBarSetter getActivityNavBarSetter() {
        return mNavBarSetter;
    }

    synchronized void addInstance(WXSDKInstance instance) {
        mInstances.put(instance.getInstanceId(), instance);
    }

    synchronized void removeInstance(WXSDKInstance instance) {
        mInstances.remove(instance.getInstanceId());
    }

    public synchronized WXSDKInstance getSDKInstance(String instanceId) {
        return instanceId == null ? null : mInstances.get(instanceId);
    }

    /** The live (not destroyed) instances, in creation order. */
    public synchronized List<WXSDKInstance> getAllInstances() {
        return new ArrayList<>(mInstances.values());
    }

    public void callback(String instanceId, String callbackId, Map<String, Object> data) {
        WXBridgeManager.getInstance().callback(instanceId, callbackId, data, false);
    }

    public void callback(String instanceId, String callbackId, Map<String, Object> data, boolean keepAlive) {
        WXBridgeManager.getInstance().callback(instanceId, callbackId, data, keepAlive);
    }

    /**
     * Only recorded for getFiredEvents under instanceId|ref|type; unlike Weex, no event reaches
     * JS.
     */
    public void fireEvent(String instanceId, String ref, String type, Map<String, Object> params) {
        Map<String, Object> copy = params == null ? null : new HashMap<>(params);
        synchronized (mFiredEvents) {
            mFiredEvents.computeIfAbsent(instanceId + "|" + ref + "|" + type, k -> new ArrayList<>()).add(copy);
        }
    }

    /** Params of each fireEvent(instanceId, ref, type, params), in order; never null. */
    public List<Map<String, Object>> getFiredEvents(String instanceId, String ref, String type) {
        synchronized (mFiredEvents) {
            List<Map<String, Object>> list = mFiredEvents.get(instanceId + "|" + ref + "|" + type);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }
}
