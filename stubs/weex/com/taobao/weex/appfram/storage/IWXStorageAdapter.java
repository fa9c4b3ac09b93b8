// Stand-in for the Weex engine (not served by any registry): the key-value store's interface.
package com.taobao.weex.appfram.storage;

import java.util.Map;

public interface IWXStorageAdapter {
    void setItem(String key, String value, OnResultReceivedListener listener);

    void getItem(String key, OnResultReceivedListener listener);

    void removeItem(String key, OnResultReceivedListener listener);

    void length(OnResultReceivedListener listener);

    void getAllKeys(OnResultReceivedListener listener);

    void close();

    interface OnResultReceivedListener {
        void onReceived(Map<String, Object> data);
    }
}
