package com.syneRio.core.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the background services that may be kept alive by a foreground notification.
 */
public class NotiService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Leaves the foreground state and removes its notification.
     */
    public void unApplyNotiKeepMech() {
        stopForeground(true);
    }
}
