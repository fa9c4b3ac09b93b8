/*
 * Holds one shared static map from print-configuration id to its Bluetooth device.
 */
package com.syneRio.core.printer;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

public class PrintData {
    static Map<String,BluetoothDevice> currBluetoothDeviceMap = new HashMap<>();//按打印配置id保存多个蓝牙设备
}
