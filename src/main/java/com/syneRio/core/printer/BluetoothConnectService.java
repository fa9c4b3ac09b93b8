package com.syneRio.core.printer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by WeexApplication and kept (sticky) so the app process, with the Bluetooth links that
 * BlueToothManager and PrintQueueManager hold, keeps running while no screen is open.
 */
public class BluetoothConnectService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
