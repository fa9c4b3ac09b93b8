// Stand-in for Huawei Scan Kit (not served by any registry here): receives the codes RemoteView decodes.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
