// Stand-in for the Weex engine (not served by any registry; no JS runtime, no renderer).
// An instance is a page: render hands the template to a plain RenderContainer and tells the
// render listener; what JS would receive (global and module events) is kept for reading; the
// module and component objects made for it get the activity's lifecycle, results and
// permission answers forwarded.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.taobao.weex.common.WXActivityHooks;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.WXComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    public static final String BUNDLE_URL = "bundleUrl";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final String mInstanceId;
    private Context mContext;
    private IWXRenderListener mRenderListener;
    private RenderContainer mRenderContainer;
    private boolean mTrackComponent;
    private volatile boolean mDestroyed;
    private volatile String mTemplate;
    private volatile String mBundleUrl;
    private final Map<String, WXModule> mModules = new LinkedHashMap<>();
    private final List<WXComponent> mComponents = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> mGlobalEvents = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> mModuleEvents = new HashMap<>();
    private final Set<String> mModuleEventListeners = new HashSet<>();

    public WXSDKInstance(Context context) {
        mContext = context;
        mInstanceId = String.valueOf(sNextId.getAndIncrement());
        WXSDKManager.getInstance().addInstance(this);
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public Context getContext() {
        return mContext;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void setRenderContainer(RenderContainer container) {
        mRenderContainer = container;
    }

    public void setTrackComponent(boolean trackComponent) {
        mTrackComponent = trackComponent;
    }

    /** The last template handed to render. */
    public String getTemplate() {
        return mTemplate;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    public void render(String pageName, String template, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        render(pageName, template, options, jsonInitData, -1, -1, flag);
    }

    /**
     * Unlike Weex, no bundle is run: a non-empty template only yields onViewCreated with an empty
     * RenderContainer and onRenderSuccess with the given size, or the display's size where width
     * or height is negative.
     */
    public void render(String pageName, final String template, Map<String, Object> options, String jsonInitData,
                       final int width, final int height, WXRenderStrategy flag) {
        if (options != null && options.get(BUNDLE_URL) != null) {
            mBundleUrl = String.valueOf(options.get(BUNDLE_URL));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                IWXRenderListener listener = mRenderListener;
                if (TextUtils.isEmpty(template)) {
                    if (listener != null) {
                        listener.onException(WXSDKInstance.this, "wx_create_instance_error", "template is empty");
                    }
                    return;
                }
                mTemplate = template;
                if (mRenderContainer == null) {
                    mRenderContainer = new RenderContainer(mContext);
                }
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                if (listener != null) {
                    listener.onViewCreated(WXSDKInstance.this, mRenderContainer);
                    // For example, the five-argument render passes -1 and -1, so a 1080x1920
                    // display reports 1080 by 1920.
                    listener.onRenderSuccess(WXSDKInstance.this, width < 0 ? metrics.widthPixels : width,
                            height < 0 ? metrics.heightPixels : height);
                }
            }
        });
    }

    /** Renders nothing: its only caller, MainActivity.loadPages, is never called. */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void destroy() {
        mDestroyed = true;
        WXSDKManager.getInstance().removeInstance(this);
        for (WXComponent component : components()) {
            component.destroy();
        }
        mRenderListener = null;
    }

    /** The module object of this instance for a registered module name, made on first use. */
    public WXModule getModule(String moduleName) {
        synchronized (mModules) {
            WXModule module = mModules.get(moduleName);
            if (module == null) {
                Class<? extends WXModule> cls = WXSDKEngine.getModuleClass(moduleName);
                if (cls == null) {
                    return null;
                }
                try {
                    module = cls.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create module " + moduleName, e);
                }
                module.mWXSDKInstance = this;
                mModules.put(moduleName, module);
            }
            return module;
        }
    }

    public void onComponentCreated(WXComponent component) {
        synchronized (mComponents) {
            mComponents.add(component);
        }
    }

    /** The modules, then the components, that the activity's hooks are forwarded to. */
    private List<WXActivityHooks> hooks() {
        List<WXActivityHooks> hooks = new ArrayList<>();
        synchronized (mModules) {
            hooks.addAll(mModules.values());
        }
        hooks.addAll(components());
        return hooks;
    }

    private List<WXComponent> components() {
        synchronized (mComponents) {
            return new ArrayList<>(mComponents);
        }
    }

    public void onActivityCreate() {
        for (WXActivityHooks h : hooks()) h.onActivityCreate();
    }

    public void onActivityStart() {
        for (WXActivityHooks h : hooks()) h.onActivityStart();
    }

    public void onActivityResume() {
        for (WXActivityHooks h : hooks()) h.onActivityResume();
    }

    public void onActivityPause() {
        for (WXActivityHooks h : hooks()) h.onActivityPause();
    }

    public void onActivityStop() {
        for (WXActivityHooks h : hooks()) h.onActivityStop();
    }

    public void onActivityDestroy() {
        for (WXActivityHooks h : hooks()) h.onActivityDestroy();
    }

    public boolean onActivityBack() {
        boolean handled = false;
        for (WXActivityHooks h : hooks()) handled |= h.onActivityBack();
        return handled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXActivityHooks h : hooks()) h.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXActivityHooks h : hooks()) h.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only recorded for getGlobalEvents; unlike Weex, nothing is sent to JS.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        record(mGlobalEvents, eventName, params);
    }

    /** Params of each fireGlobalEventCallback(eventName, params), in order; never null. */
    public List<Map<String, Object>> getGlobalEvents(String eventName) {
        return recorded(mGlobalEvents, eventName);
    }

    /**
     * Records params under eventName for getModuleEvents and ignores module; Weex would instead
     * call the callbacks JS registered on the module for that event.
     */
    public void fireModuleEvent(String eventName, WXModule module, Map<String, Object> params) {
        record(mModuleEvents, eventName, params);
    }

    /** Params of each fireModuleEvent(moduleName, module, params), in order; never null. */
    public List<Map<String, Object>> getModuleEvents(String moduleName) {
        return recorded(mModuleEvents, moduleName);
    }

    /** What JS does with addEventListener on a module: marks that it listens. */
    public void addModuleEventListener(String moduleName) {
        synchronized (mModuleEventListeners) {
            mModuleEventListeners.add(moduleName);
        }
    }

    /**
     * Checks only whether addModuleEventListener saw eventName and the module is non-null; Weex
     * looks up the listeners registered on that module object.
     */
    public boolean checkModuleEventRegistered(String eventName, WXModule module) {
        synchronized (mModuleEventListeners) {
            return module != null && mModuleEventListeners.contains(eventName);
        }
    }

    private static void record(Map<String, List<Map<String, Object>>> events, String name, Map<String, Object> params) {
        Map<String, Object> copy = params == null ? null : new HashMap<>(params);
        synchronized (events) {
            List<Map<String, Object>> list = events.get(name);
            if (list == null) {
                list = new ArrayList<>();
                events.put(name, list);
            }
            list.add(copy);
        }
    }

    private static List<Map<String, Object>> recorded(Map<String, List<Map<String, Object>>> events, String name) {
        synchronized (events) {
            List<Map<String, Object>> list = events.get(name);
            return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(list);
        }
    }
}
