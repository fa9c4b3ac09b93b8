// Stand-in for the Weex engine (not served by any registry).
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
