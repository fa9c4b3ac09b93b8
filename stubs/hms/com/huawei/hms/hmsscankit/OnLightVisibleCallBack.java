// Stand-in for Huawei Scan Kit (not served by any registry here): told whether the flash light button should show.
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
