// Stand-in for the Weex engine (not served by any registry): base of native modules that JS calls.
// One object per instance and module name; the instance forwards the activity's hooks to it.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule implements WXActivityHooks {
    public WXSDKInstance mWXSDKInstance;
}
