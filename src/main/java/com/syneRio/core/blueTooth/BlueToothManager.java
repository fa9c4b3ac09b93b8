package com.syneRio.core.blueTooth;

import com.syneRio.core.printer.holinBle.BleUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one device and its serial link per device type (the type JS names, e.g. a scale or a
 * label printer).
 */
public class BlueToothManager {
    private static final Map<String, SimpleBlueTooth> devices = new HashMap<>();
    private static final Map<String, BleUnit> services = new HashMap<>();

    public static synchronized SimpleBlueTooth getDeviceByType(String type) {
        return devices.get(type);
    }

    public static synchronized BleUnit getDeviceServiceByType(String type) {
        return services.get(type);
    }

    /**
     * Registers the device for the type and connects the unit to it.
     */
    public static void addByType(String type, SimpleBlueTooth device, BleUnit bleUnit) {
        synchronized (BlueToothManager.class) {
            devices.put(type, device);
            services.put(type, bleUnit);
        }
        bleUnit.connect(device.getAddress());
    }

    public static synchronized void removeByType(String type) {
        devices.remove(type);
        services.remove(type);
    }

    public static void close(String type) {
        BleUnit unit = getDeviceServiceByType(type);
        if (unit != null) {
            unit.getService().stop();
        }
        removeByType(type);
    }

    public static void closeAll() {
        ArrayList<String> types;
        synchronized (BlueToothManager.class) {
            types = new ArrayList<>(services.keySet());
        }
        for (String type : types) {
            close(type);
        }
    }
}
