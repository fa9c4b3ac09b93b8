/*
 * Lets a Weex page open the QR scanner and receive the scanned text as a global event. startScan
 * checks the storage and camera permissions, then starts ScanQrActivity for a result under request
 * code SCAN. onActivityResult turns a result of type 1 into a globalScan event carrying the text
 * under scanInfo.
 */
package com.syneRio.core.module;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syneRio.core.AllowPermissions;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.hmsScan.ScanQrActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class ScanCenterModule extends WXModule {
    public static int REQUEST_CODE =0x0011;
    public static final int SCAN = 64;
    public static final int SCAN_OK = 642;

    /**
     * startScan opens the scanner only when the check on these three permissions passes.
     */
    protected String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};

    public Boolean checkPermissions(Activity mActivity){
        AllowPermissions allowPermissions = new AllowPermissions();
        // The check uses the page's context, which must be an Activity or the cast throws
        // ClassCastException.
        return allowPermissions.checkPermissions((Activity) mWXSDKInstance.getContext(),permissions);
    }
    @JSMethod
    public void startScan() {
        //权限验证
        if (!checkPermissions((Activity) mWXSDKInstance.getContext())){
            ToastCompat.makeText(mWXSDKInstance.getContext(), "很遗憾你把相机权限禁用了。请务必开启相机权限享受我们提供的服务吧。", ToastCompat.LENGTH_SHORT).show();
            return;
        }
        ((Activity) mWXSDKInstance.getContext()).startActivityForResult(new Intent(mWXSDKInstance.getContext(), ScanQrActivity.class), SCAN);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; a null Intent, missing extras or another request code
        // end without any event.
        if (requestCode == SCAN && data != null) {
            Bundle bundle = data.getExtras();
            if(bundle == null){
                return;
            }
            // Only type 1 carries text to the page; type 2 is accepted but produces nothing.
            if (bundle.getInt("result_type") == 1) {
                String content = bundle.getString("result_string");
                Map<String, Object> feed = new HashMap<>();
                feed.put("scanInfo", content);
                mWXSDKInstance.fireGlobalEventCallback("globalScan", feed);
            } else if (bundle.getInt("result_type") == 2) {

            }
        }
    }
}
