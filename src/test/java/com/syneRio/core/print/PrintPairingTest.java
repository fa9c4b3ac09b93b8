package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintPairingTest {

    private String pinFor(String address, String name) {
        BluetoothDevice device = device(address, name, BluetoothDevice.BOND_BONDING);
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
        return new String(shadowOf(device).getPin());
    }

    @Test
    public void pairingRequestsAreAnsweredWithTheDevicePin() {
        setUpBluetooth();
        assertEquals("1234", pinFor("00:00:00:00:01:01", "FP-560 Printer"));
        assertEquals("1234", pinFor("00:00:00:00:01:02", "BTD-02"));
        assertEquals("0000", pinFor("00:00:00:00:01:03", "Other"));
    }
}
