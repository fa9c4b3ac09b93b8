/*
 * Posts each non-null Weex JS exception to Bugly as a caught exception, wrapping its toString text
 * in a new Exception; null is ignored.
 */
package com.syneRio.core.weexUtil.adapter;

import com.taobao.weex.adapter.IWXJSExceptionAdapter;
import com.taobao.weex.common.WXJSExceptionInfo;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * JS 异常上报到 Bugly
 */
public class JSExceptionAdapter implements IWXJSExceptionAdapter {
    @Override
    public void onJSException(WXJSExceptionInfo exception) {
        if (exception != null) {
            CrashReport.postCatchedException(new Exception(exception.toString()));
        }
    }
}
