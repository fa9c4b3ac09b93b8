/*
 * Robolectric tests for the printer-management activity cover connecting and disconnecting the RM
 * and ZS printers, toggling their print modes, and showing and clearing the queue counts.
 * Connections and modes live in static fields of PrintQueueManager and PrinterUtil. For that
 * reason, tearDown stops the queue and restores each such field, so one test's printer or mode
 * never reaches the next. pick() links the two activities by hand: it builds the device list from
 * the intent the manager started for result, taps the first row unless the list has already
 * finished, and delivers the list's result back to the manager.
 */
package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.printer.BluetoothDeviceList;
import com.syneRio.core.printer.PrintDeviceManager;
import com.syneRio.core.printer.PrintQueueManager;
import com.syneRio.core.printer.PrinterUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintDeviceManagerTest {
    /**
     * The only bonded device, so each pick lands on it.
     */
    private BluetoothDevice printer;

    @Before
    public void setUp() {
        setUpBluetooth();
        printer = device("00:00:00:00:04:01", "Printer-9", BluetoothDevice.BOND_BONDED);
        bond(printer);
    }

    @After
    public void tearDown() {
        // The queue is stopped before its driver fields are cleared.
        PrintQueueManager.stopQueue();
        PrintQueueManager.blue = null;
        PrintQueueManager.labelBluetoothPrintDriver = null;
        PrintQueueManager.currentState = 0;
        PrinterUtil.bluetoothDeviceForRM = null;
        PrinterUtil.bluetoothDeviceForZS = null;
        // These are the mode defaults, ZS queue and RM current. The toggle test depends on
        // starting from them, since one click each must give ZS current and RM queue.
        PrinterUtil.ZS_PRINT_MODE_WAY = PrinterUtil.PRINT_MODE_WAY_QUEUE;
        PrinterUtil.RM_PRINT_MODE_WAY = PrinterUtil.PRINT_MODE_WAY_CURRENT;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the bonded printer in the device list the manager opened and hands the result back. */
    private void pick(PrintDeviceManager manager) {
        ShadowActivity.IntentForResult started = shadowOf(manager).getNextStartedActivityForResult();
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, started.intent).setup().get();
        // A list that finished during setup already holds its result, so tapping is skipped.
        // Otherwise the rows are populated and row 0 is tapped.
        if (!list.isFinishing()) {
            ListView devices = list.findViewById(R.id.lvDevice);
            shadowOf(devices).populateItems();
            shadowOf(devices).performItemClick(0);
        }
        // The list's result code and intent reach the manager as if Android had returned from
        // startActivityForResult.
        shadowOf(manager).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void connectsAndDisconnectsTheRmPrinter() throws Exception {
        PrintDeviceManager manager = Robolectric.buildActivity(PrintDeviceManager.class).setup().get();
        manager.findViewById(R.id.connectRMPrinter).performClick();
        pick(manager);
        // The connection completes off the test's thread, so the test polls until
        // PrintQueueManager.blue is set before it reads the label.
        waitFor(() -> PrintQueueManager.blue != null);
        assertEquals("蓝牙：Printer-9", text(manager, R.id.rmBluetoothInfoStr));

        manager.findViewById(R.id.disConnectRMPrinter).performClick();
        // Disconnecting should clear the static RM device and set the label back to the
        // not-connected text.
        assertNull(PrinterUtil.bluetoothDeviceForRM);
        assertEquals("蓝牙：未连接", text(manager, R.id.rmBluetoothInfoStr));
    }

    @Test
    public void autoConnectsTheZsPrinterOfTheConfigClosesAndDisconnects() throws Exception {
        // A config of type ZS with autoFinish makes the manager open the device list with no
        // button click and finish itself once connected.
        PrintDeviceManager manager = Robolectric.buildActivity(PrintDeviceManager.class, new Intent()
                .putExtra("printConfigMap", "{\"type\":\"ZS\"}").putExtra("autoFinish", true)).setup().get();
        pick(manager);
        waitFor(manager::isFinishing);
        assertEquals(printer, PrinterUtil.bluetoothDeviceForZS);
        assertTrue(PrintQueueManager.labelBluetoothPrintDriver != null);
        // socket(printer) is the test's end of the printer link; isConnected confirms the label
        // driver opened it.
        assertTrue(socket(printer).isConnected());

        // A new manager instance can still disconnect the ZS printer, because the connection is
        // held in static fields rather than in the activity.
        manager = Robolectric.buildActivity(PrintDeviceManager.class).setup().get();
        manager.findViewById(R.id.disConnectZSPrinter).performClick();
        assertFalse(socket(printer).isConnected());
        assertEquals("蓝牙：未连接", text(manager, R.id.zsBluetoothInfoStr));
    }

    @Test
    public void togglesEachModeAndCountsAndStopsTheQueue() {
        // Counts are split by printConfigMap.type: one ZS task and two RM tasks are shown as 1 and
        // 2.
        PrintQueueManager.addTask(JSON.parseObject("{\"printConfigMap\":{\"type\":\"ZS\"}}"));
        PrintQueueManager.addTask(JSON.parseObject("{\"printConfigMap\":{\"type\":\"RM\"}}"));
        PrintQueueManager.addTask(JSON.parseObject("{\"printConfigMap\":{\"type\":\"RM\"}}"));
        PrintDeviceManager manager = Robolectric.buildActivity(PrintDeviceManager.class).setup().get();
        assertEquals("队列任务数：1", text(manager, R.id.zsPrinterQueueSizeStr));
        assertEquals("队列任务数：2", text(manager, R.id.rmPrinterQueueSizeStr));

        manager.findViewById(R.id.zsChangePrintMode).performClick();
        manager.findViewById(R.id.rmChangePrintMode).performClick();
        assertEquals("模式：实时模式", text(manager, R.id.zsPrintModeStr));
        assertEquals("模式：队列模式", text(manager, R.id.rmPrintModeStr));
        Map<String, Object> stored = new HashMap<>();
        // wxStorage callbacks hold the stored value under the data key. Each mode is expected to
        // persist as the string CURRENT or QUEUE.
        WeexApplication.wxStorage.getItem("ZS_PRINT_MODE_WAY", data -> stored.put("ZS", data.get("data")));
        WeexApplication.wxStorage.getItem("RM_PRINT_MODE_WAY", data -> stored.put("RM", data.get("data")));
        assertEquals("CURRENT", stored.get("ZS"));
        assertEquals("QUEUE", stored.get("RM"));

        // A single control button stops the queue, and both counts drop to 0.
        manager.findViewById(R.id.printQueueControlBtn).performClick();
        assertEquals("队列任务数：0", text(manager, R.id.zsPrinterQueueSizeStr));
        assertEquals("队列任务数：0", text(manager, R.id.rmPrinterQueueSizeStr));
    }
}
