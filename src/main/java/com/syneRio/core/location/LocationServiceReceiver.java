/*
 * Turns two broadcast actions into LocationService start and stop calls and ignores any other
 * action.
 */
package com.syneRio.core.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts LocationService on the LOCATION_CLOCK alarm and stops it on the close broadcast.
 */
public class LocationServiceReceiver extends BroadcastReceiver {

    public static final String LOCATION_CLOCK = "LOCATION_CLOCK";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, LocationService.class);
        // The constant is on the left of equals, so a broadcast with no action falls through both
        // branches without error.
        if (LOCATION_CLOCK.equals(intent.getAction())) {
            context.startService(service);
        } else if (Utils.CLOSE_BRODECAST_INTENT_ACTION_NAME.equals(intent.getAction())) {
            context.stopService(service);
        }
    }
}
