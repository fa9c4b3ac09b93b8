// Stand-in for the SydCamera library (com.oden.syd_camera): the extras of the crop screen, and
// the cropped picture kept when it could not be saved.
package com.oden.syd_camera.crop;

import android.graphics.Bitmap;

public class CropParaUtil {
    public static final String cropTitle = "cropTitle";
    public static final String cropSrcPicPath = "cropSrcPicPath";
    public static final String cropQuality = "cropQuality";
    public static final String cropDestPicPath = "cropDestPicPath";
    public static Bitmap croppedBitmap;
}
