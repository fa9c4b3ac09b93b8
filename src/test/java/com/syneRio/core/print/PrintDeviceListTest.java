/*
 * Robolectric tests drive the Bluetooth device-picker activity through the intents that open it.
 * Each test bonds its own fake devices, opens the activity with extras, and then checks one of
 * four things: the rendered rows, the result intent returned on a tap, the handling of discovery
 * broadcasts, or the auto-connect shortcut. open() and row() are the shared helpers: one starts
 * the activity, the other renders a single adapter row.
 */
package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syneRio.core.R;
import com.syneRio.core.printer.BluetoothDeviceList;
import com.syneRio.core.printer.PrinterUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class PrintDeviceListTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test builds its own bonded set on top of the shared
        // Bluetooth setup.
        setUpBluetooth();
    }

    private BluetoothDeviceList open(Intent intent) {
        // Callers pass intents that carry only extras, so the component is set here and
        // Robolectric starts BluetoothDeviceList with them. setup() runs create, start and resume,
        // so the list is filled before the test reads it.
        intent.setClass(app, BluetoothDeviceList.class);
        return Robolectric.buildActivity(BluetoothDeviceList.class, intent).setup().get();
    }

    private static String row(ListView list, int position, int id) {
        // Renders the adapter's view for one position with no convertView and reads the TextView
        // with the given id, so assertions see the text the list would display.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsBondedDevicesAndReturnsThePickedOne() {
        BluetoothDevice printer = device("00:00:00:00:00:01", "RM-Printer", BluetoothDevice.BOND_BONDED);
        bond(printer, device("00:00:00:00:00:02", "Scale", BluetoothDevice.BOND_BONDED));
        BluetoothDeviceList activity = open(new Intent().putExtra("blueType", "RM")
                .putExtra("currBluetoothDeviceAddress", "00:00:00:00:00:01"));
        ListView list = activity.findViewById(R.id.lvDevice);
        assertEquals(2, list.getAdapter().getCount());
        // No order is assumed for the bonded set. The printer's index is found by comparing
        // adapter item 0 with it by identity: if item 0 is the scale, index becomes 1.
        int index = list.getAdapter().getItem(0) == printer ? 0 : 1;
        assertEquals("RM-Printer", row(list, index, R.id.tv_bluetooth_device_name));
        // The row whose address matches the currBluetoothDeviceAddress extra is expected to show
        // the connected label in its state column.
        assertEquals("已连接", row(list, index, R.id.bluetooth_item_conn_state));

        // A tap should finish with RESULT_OK, echo the blueType extra and record the device in the
        // static PrinterUtil.lastCheckDevice, which outlives the activity.
        shadowOf(list).performItemClick(index);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("RM-Printer", result.getStringExtra("deviceName"));
        assertEquals("00:00:00:00:00:01", result.getStringExtra("deviceAddress"));
        assertEquals("RM", result.getStringExtra("blueType"));
        assertEquals(printer, PrinterUtil.lastCheckDevice);
    }

    @Test
    public void withNoBondedDeviceItDiscoversAddsFoundOnesOnceAndEndsTheScan() {
        bond();
        BluetoothDeviceList activity = open(new Intent());
        // With nothing bonded, opening the activity is expected to start discovery without any
        // button press.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = device("00:00:00:00:00:03", "New-Printer", BluetoothDevice.BOND_NONE);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found);
        app.sendBroadcast(intent);
        // The same ACTION_FOUND intent is sent twice, and the count of 1 below checks that a
        // device already listed is not added again.
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, and idle() runs them before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lvDevice);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("未配对", row(list, 0, R.id.bluetooth_item_conn_state));

        View scan = activity.findViewById(R.id.btBluetoothScan);
        View progress = activity.findViewById(R.id.pb_dialog_choose_bluetooth_device_progress_bar);
        // The scan button stays disabled while discovery runs. ACTION_DISCOVERY_FINISHED should
        // enable it again and hide the progress bar.
        assertFalse(scan.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void withoutBluetoothTheScanButtonDoesNothing() {
        // The adapter is reported as unsupported, so a click must not start a scan; a started scan
        // would have disabled the button.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothDeviceList activity = open(new Intent());
        activity.findViewById(R.id.btBluetoothScan).performClick();
        assertTrue(activity.findViewById(R.id.btBluetoothScan).isEnabled());
    }

    @Test
    public void autoConnectPicksTheSingleBondedDevice() {
        bond(device("00:00:00:00:00:04", "Only", BluetoothDevice.BOND_BONDED));
        BluetoothDeviceList activity = open(new Intent().putExtra("autoConnect", true).putExtra("blueType", "ZS"));
        // With autoConnect set and exactly one bonded device, the activity is expected to finish
        // during setup with no tap and return that device's address.
        assertTrue(activity.isFinishing());
        assertEquals("00:00:00:00:00:04", shadowOf(activity).getResultIntent().getStringExtra("deviceAddress"));
    }
}
