/*
 * Implements IWifiAutoCloseDelegate with empty callbacks. Its one behavior is reporting whether
 * the device offers a Wi-Fi system service.
 */
package com.syneRio.core.location;

import android.content.Context;

public class WifiAutoCloseDelegate implements IWifiAutoCloseDelegate {

    @Override
    public void initOnServiceStarted(Context context) {
    }

    /**
     * Only a device with Wi-Fi can use the mech.
     */
    @Override
    public boolean isUseful(Context context) {
        // The service is looked up on the application context; a null result means the device has
        // no Wi-Fi.
        return context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null;
    }

    @Override
    public void onLocateSuccess(Context context, boolean success, boolean isWifiCloseable) {
    }

    @Override
    public void onLocateFail(Context context, int error, boolean success, boolean isWifiCloseable) {
    }
}
