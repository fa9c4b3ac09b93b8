/*
 * Shows a toast for a Weex page through the application context: a type above 2 gives a long
 * toast, and any other value, including zero or negative, a short one.
 */
package com.syneRio.core.module;

import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

public class ToastCenterModule extends WXModule{
    //提示信息
    @JSMethod
    public void toast(int type, String content){
        if(type > 2){
            ToastCompat.makeText(WeexApplication.context, content, ToastCompat.LENGTH_LONG).show();
        }else{
            ToastCompat.makeText(WeexApplication.context, content, ToastCompat.LENGTH_SHORT).show();
        }
    }
}
