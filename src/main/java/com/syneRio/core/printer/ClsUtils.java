package com.syneRio.core.printer;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth pairing helpers reached by reflection on the device's class.
 */
public class ClsUtils {

    /**
     * Answers a pairing request with the given PIN; true when the device took it.
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }
}
