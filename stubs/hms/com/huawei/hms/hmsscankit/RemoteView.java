// Stand-in for Huawei Scan Kit's RemoteView (not served by any registry here): the camera scanner's
// preview view. There is no camera: a decoded code is handed in with onDecoded, and it reaches the
// result callback while the view is resumed, once only unless continuous scanning was asked for.
// The camera's light reading is handed in with onLightLevel: the light button is offered while the
// scene is dark or the light is on.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {
    private final boolean continuouslyScan;
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean resumed;
    private boolean scanned;
    private boolean light;

    private RemoteView(Activity context, boolean continuouslyScan) {
        super(context);
        this.continuouslyScan = continuouslyScan;
        setBackgroundColor(Color.DKGRAY);
    }

    public void onDecoded(HmsScan[] result) {
        if (resumed && resultCallback != null && (continuouslyScan || !scanned)) {
            scanned = true;
            resultCallback.onResult(result);
        }
    }

    public void onLightLevel(boolean dark) {
        if (lightVisibleCallback != null) {
            lightVisibleCallback.onVisibleChanged(dark || light);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightVisibleCallback = callback;
    }

    public void switchLight() {
        light = !light;
    }

    public boolean getLightStatus() {
        return light;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public static class Builder {
        private Activity context;
        private boolean continuouslyScan;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            return this;
        }

        public Builder setFormat(int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, continuouslyScan);
        }
    }
}
