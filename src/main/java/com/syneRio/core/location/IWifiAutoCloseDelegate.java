package com.syneRio.core.location;

import android.content.Context;

/**
 * Interface about the mech to close wifi.
 */
public interface IWifiAutoCloseDelegate {
    /**
     * do some initialization on LocationService onStartCommand
     * @param context LocationService
     */
    void initOnServiceStarted(Context context);

    /**
     * if use this mech
     * @param context LocationService
     */
    boolean isUseful(Context context);

    /**
     * Located successfully callback  
     * @param context LocationService
     */
    void onLocateSuccess(Context context, boolean success, boolean isWifiCloseable);

    /**
     * Located fail callback  
     * @param context LocationService
     * @param error error code
     */
    void onLocateFail(Context context, int error, boolean success, boolean isWifiCloseable);
}
