/*
 * Weex navigator bar setter whose only working operation is push. push parses a JSON string, reads
 * its "url" field, and adds an http scheme if the URL has none. It then starts PageActivity with
 * that URI as an ACTION_VIEW intent. Every other operation returns false without acting.
 * getInstance hands out one shared object but overwrites the static context on each call, so push
 * always starts activities from the most recently supplied context.
 */
package com.syneRio.core.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.PageActivity;
import com.taobao.weex.appfram.navigator.IActivityNavBarSetter;
import com.taobao.weex.utils.WXLogUtils;
import com.tencent.bugly.crashreport.CrashReport;

public class INavBar implements IActivityNavBarSetter {
    private static final String TAG = "Navigator";
    private static final String URL = "url";
    static Context aContext;
    public static INavBar iNavBar;

    public static INavBar getInstance(Context context) {
        // The context is replaced even when the instance already exists.
        aContext = context;
        if (null == iNavBar) {
            iNavBar = new INavBar();
        }
        return iNavBar;
    }
    @Override
    public boolean push(String param) {
        if (!TextUtils.isEmpty(param)) {
            try {
                JSONObject json = JSON.parseObject(param);
                String url = json.getString(URL);
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    Uri.Builder builder = uri.buildUpon();

                    // URLs that already carry a scheme are kept unchanged.
                    if (TextUtils.isEmpty(scheme)) {
                        builder.scheme("http");
                    }
                    // The explicit component sends the intent to PageActivity rather than letting
                    // the system pick a handler for the URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build(), aContext, PageActivity.class);
                    aContext.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                WXLogUtils.eTag(TAG, e);
                CrashReport.postCatchedException(e);
                return false;
            }
        } else {

            CrashReport.postCatchedException(new Exception("param is empty"));
        }
        // Also reached when the JSON has no "url" field or it is empty. In that case false is
        // returned without any report.
        return false;
    }

    @Override
    public boolean pop(String url) {
        return false;
    }

    @Override
    public boolean setNavBarTitle(String param) {
        return false;
    }

    @Override
    public boolean setNavBarLeftItem(String param) {
        return false;
    }

    @Override
    public boolean setNavBarRightItem(String param) {
        return false;
    }

    @Override
    public boolean clearNavBarRightItem(String url) {
        return false;
    }

    @Override
    public boolean clearNavBarLeftItem(String url) {
        return false;
    }

    @Override
    public boolean setNavBarMoreItem(String param) {
        return false;
    }

    @Override
    public boolean clearNavBarMoreItem(String url) {
        return false;
    }
}
