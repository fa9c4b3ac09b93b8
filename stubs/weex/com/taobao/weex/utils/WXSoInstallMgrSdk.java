// Stand-in for the Weex engine (not served by any registry).
package com.taobao.weex.utils;

public class WXSoInstallMgrSdk {

    /** The stand-in loads no native library, so every CPU can run it. */
    public static boolean isCPUSupport() {
        return true;
    }
}
