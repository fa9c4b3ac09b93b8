/*
 * Both sizes come from the display metrics of the given context's resources, so the context must
 * not be null.
 */
package com.syneRio.core.weexUtil.util;

import android.content.Context;

/**
 * 屏幕尺寸（像素）
 */
public class ScreenUtil {
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
