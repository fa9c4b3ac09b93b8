package com.syneRio.core.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
    // The device the user chose to pair in BluetoothDeviceList; only its request is answered here.
    static String pairingAddress;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Any other device's request is left to the system's pairing prompt.
            if (!device.getAddress().equals(pairingAddress)) {
                return;
            }
            try {
                if ((device.getName().contains("FP-560")) ||  (device.getName().contains("BTD"))) {
                    //调用setPin方法进行配对
                    ClsUtils.setPin(device.getClass(), device, "1234");
                } else {
                    ClsUtils.setPin(device.getClass(), device, "0000");
                }
                abortBroadcast();
                pairingAddress = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
