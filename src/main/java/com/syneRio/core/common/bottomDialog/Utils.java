/*
 * Reads the device's screen width in pixels from a Context's display metrics.
 */
package com.syneRio.core.common.bottomDialog;

import android.content.Context;

public class Utils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
