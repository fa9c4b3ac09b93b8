/*
 * A two-level key-value store in a static map: group name to a map of key to value, with the
 * group's map created on its first put. put and the two-argument get share the class lock, and the
 * three-argument get builds on the locked one.
 */
package com.syneRio.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内的分组存储，在模块、页面与广播之间传递 id 与数据
 */
public class ENV {
    private static final Map<String, Map<String, Object>> storage = new HashMap<>();

    public static synchronized void putStorage(String group, String key, Object value) {
        Map<String, Object> groupMap = storage.get(group);
        if (groupMap == null) {
            groupMap = new HashMap<>();
            storage.put(group, groupMap);
        }
        groupMap.put(key, value);
    }

    public static synchronized Object getStorage(String group, String key) {
        Map<String, Object> groupMap = storage.get(group);
        return groupMap == null ? null : groupMap.get(key);
    }

    /**
     * A stored null and a missing key both give defaultValue.
     */
    public static Object getStorage(String group, String key, Object defaultValue) {
        Object value = getStorage(group, key);
        return value == null ? defaultValue : value;
    }
}
