/*
 * Tests the blueToothModule Weex module against Robolectric's Bluetooth shadows, using a bonded
 * device named Scale-1 from the PrintTestSupport helpers. connectScale runs the whole connect
 * path: JS opens the device list, the test picks the first entry, the list's result goes to the
 * instance's onActivityResult, and a connecting dialog shows until the open callback arrives.
 * Tests then read the connected device back, feed bytes into the device socket for blueListen, or
 * compare what print writes to the socket. tearDown disconnects scale after every test.
 */
package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.syneRio.core.printer.BluetoothDeviceList;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrintBlueToothModuleTest {
    private WXSDKInstance instance;
    private BluetoothDevice scale;

    @Before
    public void setUp() throws Exception {
        setUpBluetooth();
        // A bonded device with a fixed address and name; it is the one entry the device list is
        // expected to show.
        scale = device("00:11:22:33:44:55", "Scale-1", BluetoothDevice.BOND_BONDED);
        bond(scale);
        // The instance wraps a plain activity, so started activities and results go through that
        // activity's shadow.
        instance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Disconnects scale after every test so a connection made in one test is not seen by the
        // next.
        call("disconnectBluetooth", "scale");
    }

    private Object call(String method, Object... args) {
        return WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "blueToothModule", method,
                new JSONArray(java.util.Arrays.asList(args)));
    }

    private List<Object> callbacks(String id) {
        return WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), id);
    }

    /** JS opens the device list, the user picks the scale, and the module connects to it. */
    private void connectScale() throws Exception {
        // Passes the device type scale, an empty config and the open callback id.
        call("openBluetoothManager", "scale", new com.alibaba.fastjson.JSONObject(), "open");
        ShadowActivity.IntentForResult started = shadowOf((Activity) instance.getContext()).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceList.class.getName(), started.intent.getComponent().getClassName());
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, started.intent).setup().get();
        ListView devices = list.findViewById(com.syneRio.core.R.id.lvDevice);
        // ListView children are only created once populated, so the item click below has a view to
        // hit.
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);
        Intent result = shadowOf(list).getResultIntent();
        // The list's result is fed back with the request code the module started it with.
        instance.onActivityResult(started.requestCode, shadowOf(list).getResultCode(), result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is checked while the connection is under way.
        assertEquals("正在连接", shadowOf(dialog).getMessage().toString());
        waitFor(() -> !callbacks("open").isEmpty());
        // Once the open callback arrives the dialog has been dismissed.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void openBluetoothManagerConnectsThePickedDeviceAndDisconnects() throws Exception {
        connectScale();
        assertEquals("Scale-1", ((Map) callbacks("open").get(0)).get("bluetoothName"));
        assertEquals("蓝牙已连接", ShadowToast.getTextOfLatestToast());
        call("getCurrentBluetooth", "scale", "current");
        assertEquals("Scale-1", ((Map) callbacks("current").get(0)).get("bluetoothName"));

        call("disconnectBluetooth", "scale");
        call("getCurrentBluetooth", "scale", "after");
        // After disconnect the current device answer has no bluetoothName.
        assertEquals(null, ((Map) callbacks("after").get(0)).get("bluetoothName"));
    }

    @Test
    public void aConnectThatCannotStartLeavesNoDeviceAndNoDialog() {
        // With the adapter off, the connect cannot start after a device is chosen.
        shadowOf(adapter).setEnabled(false);
        call("openBluetoothManager", "scale", new com.alibaba.fastjson.JSONObject(), "open");
        // Hands a device result straight in with request code 1, with address, name and type
        // extras.
        instance.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("deviceAddress", scale.getAddress())
                .putExtra("deviceName", "Scale-1").putExtra("blueType", "scale"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No dialog is left showing and no device is recorded.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
        call("getCurrentBluetooth", "scale", "current");
        assertEquals(null, ((Map) callbacks("current").get(0)).get("bluetoothName"));
    }

    @Test
    public void anotherModulesResultLeavesTheConnectedDeviceAlone() throws Exception {
        connectScale();
        // A result with request code 2 is ignored even though it names the scale type.
        instance.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("blueType", "scale"));
        // another screen of the page, started with the same request code, returns no device
        instance.onActivityResult(1, Activity.RESULT_OK, new Intent());
        call("getCurrentBluetooth", "scale", "after");
        // Neither result replaced the connected Scale-1.
        assertEquals("Scale-1", ((Map) callbacks("after").get(0)).get("bluetoothName"));
    }

    @Test
    public void blueListenForwardsReadingsWithADotAndDropsOthers() throws Exception {
        // The listener is registered before connecting, so it is in place when the first bytes
        // arrive.
        call("blueListen", "weight");
        connectScale();
        // Bytes written to this feeder are what the module reads from the device socket.
        OutputStream device = shadowOf(socket(scale)).getInputStreamFeeder();
        device.write("OK\r\n".getBytes());
        device.flush();
        // The pause keeps the two lines in separate reads.
        Thread.sleep(100);
        device.write("  12.50kg\r\n".getBytes());
        waitFor(() -> !callbacks("weight").isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The OK line has no dot and is dropped, so only one reading is forwarded.
        assertEquals(1, callbacks("weight").size());
        // Spaces and the kg unit are stripped, leaving 12.50.
        assertEquals("12.50", ((Map) callbacks("weight").get(0)).get("data"));
    }

    @Test
    public void printWritesTheLabelToTheConnectedDevice() throws Exception {
        connectScale();
        // Five template items: a sized text with trailing spaces, a QR- item, a blank, a BR- item
        // with position and cell width, and a plain text.
        call("print", "scale", "[{\"content\":\"商品A  \",\"font_size\":24},{\"content\":\"QR-6901\"},"
                + "{\"content\":\" \"},{\"content\":\"BR-http://q\",\"abscissa\":200,\"ordinate\":20,\"cellwidth\":5},"
                + "{\"content\":\"小字\"}]");
        String label = written(socket(scale));
        assertEquals("SIZE 50 mm,40 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nSET RESPONSE ON\r\nREFERENCE 0,0\r\n"
                + "SET TEAR ON\r\nCLS\r\n"
                + "TEXT 5,15,\"TSS24.BF2\",0,3,3,\"商品A\"\r\n"
                + "BARCODE 5,105,\"128\",50,0,0,2,2,\"6901\"\r\n"
                + "SIZE 60 mm,40 mm\r\nQRCODE 200,20,L,5,A,0,\"http://q\"\r\n"
                + "TEXT 5,160,\"TSS24.BF2\",0,1,1,\"小字\"\r\n"
                + "PRINT 1,1\r\nSOUND 2,100\r\nCASHDRAWER 1,255,255\r\n", label);
    }

    @Test
    public void printWithoutDeviceOrWithBadJsonOnlyWarns() throws Exception {
        // With no device connected, print only shows a toast.
        call("print", "scale", "[]");
        assertEquals("请先连接标签打印机", ShadowToast.getTextOfLatestToast());
        connectScale();
        // Text that is not valid JSON shows a different toast.
        call("print", "scale", "{not json");
        assertEquals("打印模版数据异常", ShadowToast.getTextOfLatestToast());
        // Neither call wrote anything to the socket.
        assertEquals("", written(socket(scale)));
    }
}
