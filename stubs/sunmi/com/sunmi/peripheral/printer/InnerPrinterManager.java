// Stand-in for the Sunmi built-in printer service binding (a device; no registry serves it):
// a plain device with one printer, handed to the callback on the main thread.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager instance = new InnerPrinterManager();
    private final SunmiPrinterService printer = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    public boolean bindService(Context context, final InnerPrinterCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConnected(printer);
            }
        });
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        callback.onDisconnected();
    }
}
