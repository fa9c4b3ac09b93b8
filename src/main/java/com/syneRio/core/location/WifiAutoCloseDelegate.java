package com.syneRio.core.location;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiAutoCloseDelegate implements IWifiAutoCloseDelegate {

    private boolean wifiEnabledOnStart;

    @Override
    public void initOnServiceStarted(Context context) {
        wifiEnabledOnStart = getWifiManager(context).isWifiEnabled();
    }

    /**
     * Only a device with Wi-Fi can use the mech.
     */
    @Override
    public boolean isUseful(Context context) {
        return getWifiManager(context) != null;
    }

    @Override
    public void onLocateSuccess(Context context, boolean success, boolean isWifiCloseable) {
    }

    /**
     * Turns Wi-Fi back on after a failed fix when it was on at the start and may be closed.
     */
    @Override
    public void onLocateFail(Context context, int error, boolean success, boolean isWifiCloseable) {
        if (isWifiCloseable && wifiEnabledOnStart && !getWifiManager(context).isWifiEnabled()) {
            getWifiManager(context).setWifiEnabled(true);
        }
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
