/*
 * Tests the print activity that the Weex event module opens. open() calls a module method through
 * WXBridgeManager on a WXSDKInstance backed by a plain activity, then builds PrinterActivity from
 * the intent that call started. connectRm() links a BleUnit to the fake printer and sets the
 * static RM device and queue state. printed() reads the printer's socket until enough copies of
 * the order text have arrived. The cases covered are: no printer, no config, real-time copies,
 * queue and fast mode, and image printing.
 */
package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.printer.PrintDeviceManager;
import com.syneRio.core.printer.PrintQueueManager;
import com.syneRio.core.printer.PrinterActivity;
import com.syneRio.core.printer.PrinterUtil;
import com.syneRio.core.printer.holinBle.BleUnit;
import com.syneRio.core.printer.holinBle.PrinterCallback;
import com.syneRio.core.printer.holinBle.PrinterEvent;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintPrinterActivityTest {
    /**
     * One order line; its content Order-7 is the marker counted in the printed output.
     */
    private static final String ORDER = "[{\"content\":\"Order-7\"}]";
    private WXSDKInstance instance;
    private BluetoothDevice printer;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        setUpBluetooth();
        printer = device("00:00:00:00:03:01", "RM-1", BluetoothDevice.BOND_BONDED);
        socket = socket(printer);
        // The instance's context is a plain activity, so open() can read the intent the module
        // started from that activity's shadow.
        instance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        PrintQueueManager.stopQueue();
        PrintQueueManager.blue = null;
        PrintQueueManager.currentState = 0;
        PrinterUtil.bluetoothDeviceForRM = null;
        PrinterUtil.PRINT_MODE = PrinterUtil.PRINT_MODE_NORMAL;
        PrinterUtil.RM_PRINT_MODE_WAY = PrinterUtil.PRINT_MODE_WAY_CURRENT;
    }

    private PrinterActivity open(String method, Object... args) {
        // Arguments go in a JSONArray, in the form the bridge passes to module methods; the module
        // is named event.
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "event", method,
                new JSONArray(Arrays.asList(args)));
        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class,
                shadowOf((Activity) instance.getContext()).getNextStartedActivity()).setup().get();
        // Runs work the activity posted during setup before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void connectRm() throws Exception {
        boolean[] connected = new boolean[1];
        PrintQueueManager.blue = new BleUnit(app, new PrinterCallback() {
            public void onState(int state) {
                // This test treats state 3 as connected, and waitFor below blocks until the
                // callback reports it.
                connected[0] = state == 3;
            }

            public void onEvent(PrinterEvent event) {
            }

            public void onError(int error) {
            }
        });
        PrintQueueManager.blue.connect(printer.getAddress());
        waitFor(() -> connected[0]);
        PrinterUtil.bluetoothDeviceForRM = printer;
        // currentState 1 lets queued tasks print; PrintQueueTest shows that with 0 they wait.
        PrintQueueManager.currentState = 1;
    }

    private String printed(int orders) throws InterruptedException {
        // split with limit -1 keeps trailing empty parts, so n markers give n + 1 parts.
        // printed(2) returns once 2 markers have been read, because 3 parts is more than 2.
        return readUntil(socket, text -> text.split("Order-7", -1).length > orders);
    }

    @Test
    public void withoutAPrinterItOpensTheDeviceManager() {
        PrinterActivity activity = open("printWithConfig", JSON.parseArray(ORDER), JSON.parseObject("{\"type\":\"RM\"}"));
        // No RM printer is set, so the activity is expected to start PrintDeviceManager for
        // result.
        assertEquals(PrintDeviceManager.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withoutAConfigAPrinterChosenInTheManagerLeavesPrintingOff() {
        PrinterActivity activity = open("printWithConfig", JSON.parseArray(ORDER), null);
        // An RM device is set and the manager returns RESULT_OK, yet with a null config the print
        // button is expected to show its prompt text.
        PrinterUtil.bluetoothDeviceForRM = printer;
        activity.findViewById(R.id.blue_manager).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        activity.findViewById(R.id.btPrintLabel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先连接打印机", ((android.widget.Button) activity.findViewById(R.id.btPrintLabel)).getText().toString());
    }

    @Test
    public void realTimeModePrintsTheChosenCopiesAtOnce() throws Exception {
        connectRm();
        WeexApplication.wxStorage.setItem("RM_PRINT_MODE_WAY", "CURRENT", data -> { });
        PrinterActivity activity = open("printWithConfig", JSON.parseArray(ORDER), JSON.parseObject("{\"type\":\"RM\",\"id\":5}"));
        // The button label is expected to end with the connected device's name, RM-1.
        assertEquals("打印机已连接：RM-1", ((android.widget.Button) activity.findViewById(R.id.btOpenDialogue)).getText().toString());
        // num2 selects two copies. The 3 parts asserted below mean exactly 2 markers were printed
        // at once.
        activity.findViewById(R.id.num2).performClick();
        activity.findViewById(R.id.btPrintLabel).performClick();
        assertEquals(3, printed(2).split("Order-7", -1).length);
    }

    @Test
    public void queueModeEnqueuesAndFastModeEnqueuesOnResumeAndCloses() throws Exception {
        connectRm();
        // State 0 holds the queue, so tasks pile up and their count can be checked.
        PrintQueueManager.currentState = 0;
        WeexApplication.wxStorage.setItem("RM_PRINT_MODE_WAY", "QUEUE", data -> { });
        PrinterActivity activity = open("printWithConfig", JSON.parseArray(ORDER), JSON.parseObject("{\"type\":\"RM\"}"));
        activity.findViewById(R.id.num2).performClick();
        activity.findViewById(R.id.btPrintLabel).performClick();
        // In queue mode, print adds one task instead of writing to the socket.
        waitFor(() -> PrintQueueManager.queue.size() == 1);

        activity.findViewById(R.id.num1).performClick();
        // One copy is chosen, and fast mode adds a second task. Setting state 1 then releases both
        // tasks, so printed(3) waits for 2 + 1 copies before the activity closes.
        activity.findViewById(R.id.fastPrintModeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> PrintQueueManager.queue.size() == 2);
        PrintQueueManager.currentState = 1;
        printed(3);
        waitFor(activity::isFinishing);
    }

    @Test
    public void printImageWithConfigPrintsTheImage() throws Exception {
        connectRm();
        WeexApplication.wxStorage.setItem("RM_PRINT_MODE_WAY", "CURRENT", data -> { });
        // The image is the shared DOT PNG from PrintQueueTest, passed with a number and an RM
        // config.
        PrinterActivity activity = open("printImageWithConfig", JSON.parseArray("[\"" + PrintQueueTest.DOT + "\"]"), 16,
                JSON.parseObject("{\"type\":\"RM\"}"));
        activity.findViewById(R.id.btPrintLabel).performClick();
        String out = readUntil(socket, text -> text.length() > 5);
        // Only the leading command bytes are compared. PrintQueueTest expects the same prefix for
        // an RM image task.
        assertTrue(out.startsWith("\u001b@\u001b*'"));
    }
}
