package com.syneRio.core.blueTooth;

/**
 * A chosen Bluetooth device: its address and name.
 */
public class SimpleBlueTooth {
    private final String address;
    private final String name;

    public SimpleBlueTooth(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
