// Stand-in for the SydCamera library (com.oden.syd_camera, not served by any registry here):
// the extras of the camera screen, and the picture kept when it could not be saved.
package com.oden.syd_camera.camera;

import android.graphics.Bitmap;

public class CameraParaUtil {
    public static final String picQuality = "picQuality";
    public static final String picWidth = "picWidth";
    public static final String rateWeight = "rateWeight";
    public static final String previewWidth = "previewWidth";
    public static final String picturePath = "picturePath";
    public static Bitmap pictureBitmap;
}
