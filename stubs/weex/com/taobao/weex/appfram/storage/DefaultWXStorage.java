// Stand-in for the Weex engine (not served by any registry): the engine's key-value store, kept
// in SharedPreferences. Each listener gets a map: "result" ("success"/"failed") and "data".
package com.taobao.weex.appfram.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultWXStorage implements IWXStorageAdapter {
    private static final String UNDEFINED = "undefined";
    private final SharedPreferences mPreferences;

    public DefaultWXStorage(Context context) {
        // Kept in the weex_storage SharedPreferences, where Weex uses an SQLite database, and each
        // call answers its listener at once on the caller's thread rather than on a background
        // executor.
        mPreferences = context.getSharedPreferences("weex_storage", Context.MODE_PRIVATE);
    }

    @Override
    public void setItem(String key, String value, OnResultReceivedListener listener) {
        boolean ok = key != null && value != null && mPreferences.edit().putString(key, value).commit();
        reply(listener, ok, UNDEFINED);
    }

    @Override
    public void getItem(String key, OnResultReceivedListener listener) {
        String value = key == null ? null : mPreferences.getString(key, null);
        reply(listener, value != null, value != null ? value : UNDEFINED);
    }

    @Override
    public void removeItem(String key, OnResultReceivedListener listener) {
        boolean ok = key != null && mPreferences.contains(key) && mPreferences.edit().remove(key).commit();
        reply(listener, ok, UNDEFINED);
    }

    @Override
    public void length(OnResultReceivedListener listener) {
        reply(listener, true, mPreferences.getAll().size());
    }

    @Override
    public void getAllKeys(OnResultReceivedListener listener) {
        reply(listener, true, new ArrayList<>(mPreferences.getAll().keySet()));
    }

    @Override
    public void close() {
    }

    private static void reply(OnResultReceivedListener listener, boolean ok, Object data) {
        if (listener != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("result", ok ? "success" : "failed");
            result.put("data", data);
            listener.onReceived(result);
        }
    }
}
