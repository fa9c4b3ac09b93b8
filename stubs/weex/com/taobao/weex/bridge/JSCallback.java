// Stand-in for the Weex engine (not served by any registry): a JS function handed to a native method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
