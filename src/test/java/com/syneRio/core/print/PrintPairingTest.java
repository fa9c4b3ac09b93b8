/*
 * Tests that the device list answers Bluetooth pairing requests with a PIN chosen by device name,
 * but only for devices the user tapped in it, and leaves other requests to receivers further down.
 * setUp opens the list with nothing bonded. choose() makes a device appear through ACTION_FOUND
 * and taps it. pinFor() sends an ordered pairing request and reads the PIN the shadow device
 * recorded.
 */
package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.syneRio.core.R;
import com.syneRio.core.printer.BluetoothDeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintPairingTest {
    /**
     * Kept from setUp, so choose() adds and taps rows on the same activity throughout a test.
     */
    private ListView devices;

    @Before
    public void setUp() {
        setUpBluetooth();
        bond();
        devices = Robolectric.buildActivity(BluetoothDeviceList.class, new Intent(app, BluetoothDeviceList.class))
                .setup().get().findViewById(R.id.lvDevice);
    }

    /** The device turns up in the list's scan and the user taps it, which starts pairing. */
    private void choose(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // A found device is appended, so the last row is the one just added; each loop pass adds
        // one row.
        shadowOf(devices).performItemClick(devices.getAdapter().getCount() - 1);
    }

    private String pinFor(BluetoothDevice device) {
        // Sent as an ordered broadcast, so receivers run by priority and one can stop it before
        // lower ones see it.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] pin = shadowOf(device).getPin();
        // A null PIN means no receiver answered the request.
        return pin == null ? null : new String(pin);
    }

    @Test
    public void pairingRequestsAreAnsweredWithTheDevicePin() {
        // The first two names expect 1234; the third name stands for any other and expects 0000.
        String[][] printers = {{"FP-560 Printer", "1234"}, {"BTD-02", "1234"}, {"Other", "0000"}};
        for (int i = 0; i < printers.length; i++) {
            // Each pass gets its own address, for example i = 0 gives 00:00:00:00:01:00.
            BluetoothDevice device = device("00:00:00:00:01:0" + i, printers[i][0], BluetoothDevice.BOND_NONE);
            choose(device);
            assertEquals(printers[i][1], pinFor(device));
        }
    }

    @Test
    public void requestsTheAppCannotAnswerAreLeftToTheSystemPrompt() {
        int[] prompts = new int[1];
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority -1 places this receiver below those at the default priority 0, so it counts
        // only requests passed down to it.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prompts[0]++;
            }
        }, filter);
        // a device that asks on its own, never chosen in the list
        assertNull(pinFor(device("00:00:00:00:01:05", "BTD-05", BluetoothDevice.BOND_BONDING)));
        assertEquals(1, prompts[0]);
        // the chosen device whose name is not known yet
        BluetoothDevice nameless = device("00:00:00:00:01:06", "New", BluetoothDevice.BOND_NONE);
        choose(nameless);
        // The name is cleared after the tap but before the request, so no name-based PIN can be
        // chosen and the request passes on, making the count 2.
        shadowOf(nameless).setName(null);
        assertNull(pinFor(nameless));
        assertEquals(2, prompts[0]);
    }
}
