// Stand-in for the Weex engine (not served by any registry; no JS runtime, no renderer).
// Keeps the adapters of InitConfig and the name -> class maps of modules and components,
// which WXBridgeManager uses to answer the calls the JS bundle would make.
package com.taobao.weex;

import android.app.Application;
import android.text.TextUtils;

import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.appfram.navigator.WXNavigatorModule;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new ConcurrentHashMap<>();
    private static final Map<String, String> sCustomOptions = new ConcurrentHashMap<>();
    private static volatile boolean sInitialized;
    private static Application sApplication;

    static {
        // Only navigator and image are registered up front, where Weex registers many more
        // built-in modules and components.
        sModules.put("navigator", WXNavigatorModule.class);
        sComponents.put("image", WXImage.class);
    }

    /**
     * Only stores the application and adapters and sets the flag; unlike Weex, no JS framework is
     * started, so no bundle ever runs.
     */
    public static void initialize(Application application, InitConfig config) {
        sApplication = application;
        WXSDKManager.getInstance().setInitConfig(config);
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static void addCustomOptions(String key, String value) {
        if (key != null && value != null) {
            sCustomOptions.put(key, value);
        }
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        if (TextUtils.isEmpty(moduleName) || moduleClass == null) {
            throw new WXException("Invalid module: " + moduleName);
        }
        sModules.put(moduleName, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        if (TextUtils.isEmpty(type) || componentClass == null) {
            throw new WXException("Invalid component: " + type);
        }
        sComponents.put(type, componentClass);
        return true;
    }

    public static Class<? extends WXModule> getModuleClass(String moduleName) {
        return moduleName == null ? null : sModules.get(moduleName);
    }

    public static Class<? extends WXComponent> getComponentClass(String type) {
        return type == null ? null : sComponents.get(type);
    }

    public static void setActivityNavBarSetter(IActivityNavBarSetter setter) {
        WXSDKManager.getInstance().setActivityNavBarSetter(setter);
    }
}
