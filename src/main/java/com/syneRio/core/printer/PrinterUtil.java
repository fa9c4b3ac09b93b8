/*
 * Holds process-wide mutable static printer state: the Bluetooth device chosen for each printer
 * type, each type's print way, and the fast or normal print mode, compared by string equality.
 */
package com.syneRio.core.printer;

import android.bluetooth.BluetoothDevice;

public class PrinterUtil {
    public static BluetoothDevice bluetoothDeviceForZS;
    public static BluetoothDevice bluetoothDeviceForRM;
    /**
     * Defaults used before storage is read: queue for ZS and real-time for RM, matching the
     * fallbacks in checkPrintWay.
     */
    public static String ZS_PRINT_MODE_WAY = PrinterUtil.PRINT_MODE_WAY_QUEUE;
    public static String RM_PRINT_MODE_WAY = PrinterUtil.PRINT_MODE_WAY_CURRENT;
    public static BluetoothDevice lastCheckDevice;
    public static final String PRINT_MODE_WAY_QUEUE = "QUEUE";
    public static final String PRINT_MODE_WAY_CURRENT = "CURRENT";
    public static final String PRINT_MODE_NORMAL = "NORMAL";
    public static final String PRINT_MODE_FAST = "FAST";
    public static String PRINT_MODE = PRINT_MODE_NORMAL;
}
