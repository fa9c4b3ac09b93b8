package com.syneRio.core.location;

import android.content.Context;

/**
 * Status of the background location recording.
 */
public class LocationStatusManager {

    private static final LocationStatusManager INSTANCE = new LocationStatusManager();

    public static LocationStatusManager getInstance() {
        return INSTANCE;
    }

    /**
     * Back to the state of a new recording: no last fix to measure from, recording on.
     */
    public void resetToInit(Context context) {
        LocationService.lastLocation = null;
        LocationService.recordStatus = true;
    }
}
