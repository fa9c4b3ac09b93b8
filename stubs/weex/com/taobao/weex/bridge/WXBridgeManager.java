// Stand-in for the Weex engine (not served by any registry; no JS runtime).
// The JS side's way in: callModuleMethod / createComponent / callComponentMethod do what the JS
// bundle does through the engine's bridge, and every callback sent toward JS is recorded by
// instance id and callback id (getCallbacks).
package com.taobao.weex.bridge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXJSExceptionInfo;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXBridgeManager {
    private static final WXBridgeManager sInstance = new WXBridgeManager();
    private final Map<String, List<Object>> mCallbacks = new HashMap<>();
    private final AtomicInteger mNextRef = new AtomicInteger(1);

    public static WXBridgeManager getInstance() {
        return sInstance;
    }

    public void callback(String instanceId, String callbackId, Object data) {
        callback(instanceId, callbackId, data, false);
    }

    /**
     * Unlike the Weex engine, which passes the data on to the JS runtime, this stub only appends
     * it to a list kept under "instanceId|callbackId". The keepAlive flag is ignored, so the same
     * callback id can collect any number of results, and getCallbacks reads them back.
     */
    public void callback(String instanceId, String callbackId, Object data, boolean keepAlive) {
        synchronized (mCallbacks) {
            String key = instanceId + "|" + callbackId;
            List<Object> list = mCallbacks.get(key);
            if (list == null) {
                list = new ArrayList<>();
                mCallbacks.put(key, list);
            }
            list.add(data);
        }
    }

    /** Every data sent to that callback id of that instance, in order; never null. */
    public List<Object> getCallbacks(String instanceId, String callbackId) {
        synchronized (mCallbacks) {
            List<Object> list = mCallbacks.get(instanceId + "|" + callbackId);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Calls the @JSMethod methodName (Java name or alias) of the module registered as moduleName. */
    public Object callModuleMethod(String instanceId, String moduleName, String methodName, JSONArray args) {
        WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
        if (instance == null) {
            throw new IllegalArgumentException("no instance " + instanceId);
        }
        WXModule module = instance.getModule(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        return invoke(instance, module, moduleName, methodName, args);
    }

    /** Creates the component registered as type, builds its host view and applies attrs. */
    public WXComponent createComponent(String instanceId, String type, Map<String, Object> attrs) {
        WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
        if (instance == null) {
            throw new IllegalArgumentException("no instance " + instanceId);
        }
        Class<? extends WXComponent> cls = WXSDKEngine.getComponentClass(type);
        if (cls == null) {
            throw new IllegalArgumentException("no component " + type);
        }
        BasicComponentData data = new BasicComponentData(String.valueOf(mNextRef.getAndIncrement()), type, null);
        if (attrs != null) {
            data.getAttrs().putAll(attrs);
        }
        WXComponent component;
        try {
            Constructor<? extends WXComponent> constructor =
                    cls.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class);
            component = constructor.newInstance(instance, null, data);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create component " + type, e);
        }
        component.createView();
        if (attrs != null) {
            for (Map.Entry<String, Object> attr : attrs.entrySet()) {
                for (Method method : cls.getMethods()) {
                    WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                    if (prop != null && prop.name().equals(attr.getKey()) && method.getParameterTypes().length == 1) {
                        JSONArray value = new JSONArray();
                        value.add(attr.getValue());
                        call(component, method, convert(instanceId, method, value));
                        break;
                    }
                }
            }
        }
        return component;
    }

    /** Calls a component's @JSMethod (Java name or alias). */
    public Object callComponentMethod(WXComponent component, String methodName, JSONArray args) {
        return invoke(component.getInstance(), component, component.getComponentType(), methodName, args);
    }

    private Object invoke(WXSDKInstance instance, Object target, String targetName, String methodName, JSONArray args) {
        Method found = null;
        for (Method method : target.getClass().getMethods()) {
            JSMethod jsMethod = method.getAnnotation(JSMethod.class);
            if (jsMethod == null) {
                continue;
            }
            String name = jsMethod.alias().isEmpty() ? method.getName() : jsMethod.alias();
            if (name.equals(methodName) && (found == null
                    || method.getParameterTypes().length == (args == null ? 0 : args.size()))) {
                found = method;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + targetName + "." + methodName);
        }
        try {
            return call(target, found, convert(instance.getInstanceId(), found, args));
        } catch (RuntimeException | Error e) {
            IWXJSExceptionAdapter adapter = WXSDKManager.getInstance().getIWXJSExceptionAdapter();
            if (adapter != null) {
                adapter.onJSException(new WXJSExceptionInfo(instance.getInstanceId(), instance.getBundleUrl(),
                        "native_method_error", targetName + "." + methodName, String.valueOf(e), null));
            }
            throw e;
        }
    }

    private static Object[] convert(String instanceId, Method method, JSONArray args) {
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args != null && i < args.size() ? args.get(i) : null;
            if (method.getParameterTypes()[i] == JSCallback.class) {
                values[i] = arg == null ? null : new SimpleJSCallback(instanceId, String.valueOf(arg));
            } else if (arg instanceof Map && method.getParameterTypes()[i] == HashMap.class) {
                values[i] = new HashMap<>((Map<?, ?>) arg);
            } else {
                values[i] = TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
            }
        }
        return values;
    }

    private static Object call(Object target, Method method, Object[] values) {
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new RuntimeException(cause);
    }
}
