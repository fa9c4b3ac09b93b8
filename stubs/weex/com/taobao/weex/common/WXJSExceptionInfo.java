// Stand-in for the Weex engine (not served by any registry): what IWXJSExceptionAdapter is told.
package com.taobao.weex.common;

import java.util.Map;

public class WXJSExceptionInfo {
    private final String mInstanceId;
    private final String mBundleUrl;
    private final String mErrCode;
    private final String mFunction;
    private final String mException;

    /**
     * The extParams argument is dropped in this stub, unlike Weex, which stores it with the rest
     * of the exception info.
     */
    public WXJSExceptionInfo(String instanceId, String bundleUrl, String errCode, String function,
                             String exception, Map<String, String> extParams) {
        mInstanceId = instanceId;
        mBundleUrl = bundleUrl;
        mErrCode = errCode;
        mFunction = function;
        mException = exception;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    @Override
    public String toString() {
        return "WXJSExceptionInfo{instanceId=" + mInstanceId + ", bundleUrl=" + mBundleUrl + ", errCode=" + mErrCode
                + ", function=" + mFunction + ", exception=" + mException + "}";
    }
}
