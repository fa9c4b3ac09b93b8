/*
 * Checks each permission for the activity, and when any is missing asks the system for just the
 * missing ones and returns false. The user's answer arrives later in the activity's
 * onRequestPermissionsResult under request code 90.
 */
package com.syneRio.core;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查：全部已授权返回 true，否则申请缺少的权限并返回 false
 */
public class AllowPermissions {
    // 调用方在 onRequestPermissionsResult 中按此请求码处理结果
    public static final int PERMISSION_REQUEST_CODE = 90;

    /**
     * An empty permissions array returns true without any request.
     */
    public Boolean checkPermissions(Activity activity, String[] permissions) {
        List<String> deniedList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(perm);
            }
        }
        if (deniedList.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, deniedList.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }
}
