package com.syneRio.core.print;

import static com.syneRio.core.print.PrintTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melritor.driver.BasePrintCmd;
import com.melritor.driver.LabelBluetoothPrintDriver;
import com.syneRio.core.printer.PrintQueueManager;
import com.syneRio.core.printer.holinBle.BleUnit;
import com.syneRio.core.printer.holinBle.PrinterCallback;
import com.syneRio.core.printer.holinBle.PrinterEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintQueueTest {
    static final String DOT = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEUlEQVR42mNgYGD4TwCPBAUAgkg/wZV0VGcAAAAASUVORK5CYII=";
    private BluetoothDevice printer;
    private BluetoothSocket socket;
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        setUpBluetooth();
        printer = device("00:00:00:00:02:01", "Printer", BluetoothDevice.BOND_BONDED);
        socket = socket(printer);
    }

    @After
    public void tearDown() {
        PrintQueueManager.stopQueue();
        PrintQueueManager.currentState = 0;
        PrintQueueManager.blue = null;
        PrintQueueManager.labelBluetoothPrintDriver = null;
    }

    private static JSONObject task(String type, int copies, int rowLength, String printType, String list) {
        return JSON.parseObject("{\"printConfigMap\":{\"type\":\"" + type + "\",\"printNum\":" + copies + "},\"printType\":\""
                + printType + "\",\"totalRowLength\":" + rowLength + ",\"printList\":" + list + "}");
    }

    private void connectRm() throws Exception {
        PrintQueueManager.blue = new BleUnit(app, new PrinterCallback() {
            public void onState(int state) {
                states.add(state);
            }

            public void onEvent(PrinterEvent event) {
            }

            public void onError(int error) {
            }
        });
        PrintQueueManager.blue.connect(printer.getAddress());
        waitFor(() -> states.contains(3));
    }

    private LabelBluetoothPrintDriver connectZs(List<String> messages) throws Exception {
        LabelBluetoothPrintDriver driver = LabelBluetoothPrintDriver.getInstance();
        driver.start();
        driver.connect(printer);
        driver.setHandler(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.getData().toString())));
        waitFor(() -> !messages.isEmpty());
        return driver;
    }

    @Test
    public void queuedTasksWaitForAPrinterThenPrintInOrderAndStopClearsTheRest() throws Exception {
        connectRm();
        PrintQueueManager.addTask(task("RM", 1, 0, "text", "[{\"content\":\"first\"}]"));
        PrintQueueManager.addTask(task("RM", 1, 0, "text", "[{\"content\":\"second\"}]"));
        PrintQueueManager.startPrintThread();
        Thread.sleep(700);
        assertEquals("", written(socket));
        assertEquals(2, PrintQueueManager.queue.size());

        PrintQueueManager.currentState = 1;
        String out = readUntil(socket, text -> text.contains("second"));
        assertTrue(out.indexOf("first") < out.indexOf("second"));

        PrintQueueManager.currentState = 0;
        PrintQueueManager.addTask(task("RM", 1, 0, "text", "[]"));
        PrintQueueManager.stopQueue();
        assertEquals(0, PrintQueueManager.queue.size());
    }

    @Test
    public void rmTextLinesAreSizedByFontAndPrintedPerCopy() throws Exception {
        connectRm();
        PrintQueueManager.printItem(task("RM", 2, 0, "text",
                "[{\"type\":\"rowLength\",\"length\":32},{\"content\":\"大\",\"font_size\":24},"
                        + "{\"content\":\"M\",\"font_size\":16},{\"content\":\"s\"}]"));
        String copy = "\u001b@\u001d!\u0011大\n\u001d!\u0001M\n\u001d!\u0000s\n\u001d!\u0000\u001bd\u0003";
        assertEquals(copy + copy, written(socket));
    }

    @Test
    public void zsDriverReportsConnectionAndWrapsLinesAtTheRowLength() throws Exception {
        List<String> messages = new ArrayList<>();
        PrintQueueManager.labelBluetoothPrintDriver = connectZs(messages);
        assertTrue(messages.get(0).contains("state=17"));
        PrintQueueManager.printItem(task("ZS", 1, 8, "text",
                "[{\"content\":\"ABCDEFGHIJ\"},{\"content\":\"中文字符串\",\"font_size\":24}]"));
        assertEquals("\u001bW\u0000\u001bw\u0000ABCDEFGH\r\nIJ\r\n"
                + "\u001bW\u0001\u001bw\u0001中文\r\n字符\r\n串\r\n", written(socket));
    }

    @Test
    public void zsDriverCommandsReachThePrinterWhole() throws Exception {
        LabelBluetoothPrintDriver driver = connectZs(new ArrayList<>());
        driver.Begin();
        driver.CODE93("AB");
        assertEquals("\u001b@\u001dk\u0007AB\u0000", written(socket));

        // a logo wider than the 384-dot paper is scaled down: 48 bytes across, one 8-dot row
        File logo = File.createTempFile("logo", ".png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(400, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new Thread(() -> driver.defineNVLogo(new String[]{logo.getPath()}, 0)).start();
        // the socket's pipe holds less than the logo's 3 + 4 + 3 * 384 bytes, so it is read while written
        assertTrue(readUntil(socket, text -> text.length() >= 1159).startsWith("\u001cq\u0001\u0030\u0000\u0001\u0000"));

        File empty = File.createTempFile("empty", ".bin");
        Thread download = new Thread(() -> driver.Tsc_downloadfile(empty.getPath(), "E"));
        download.setDaemon(true);
        download.start();
        download.join(5000);
        assertEquals("DOWNLOAD \"E\",0,\r\n", written(socket));

        assertArrayEquals(new byte[]{0x1b, (byte) 0xa0}, BasePrintCmd.hexStr2Bytes("1ba0"));
    }

    @Test
    public void zsDriverReportsAFailedConnection() throws Exception {
        socket.close();
        List<String> messages = new ArrayList<>();
        connectZs(messages);
        assertTrue(messages.toString(), messages.get(0).contains("flag=33"));
    }

    @Test
    public void imagesPrintAsBitImagesScaledToTheZsPaperWidth() throws Exception {
        connectRm();
        PrintQueueManager.printItem(task("RM", 1, 0, "image", "[\"data:image/png;base64," + DOT + "\"]"));
        assertTrue(written(socket).startsWith("\u001b@\u001b*'\u0008\u0000"));

        PrintQueueManager.labelBluetoothPrintDriver = connectZs(new ArrayList<>());
        PrintQueueManager.printItem(task("ZS", 1, 48, "image", "[\"" + DOT + "\"]"));
        String zs = written(socket);
        assertTrue(zs.startsWith("\u001b*'\u0030\u0000"));
        // 48 dots high: two bands, each fed under the one before
        assertEquals(2, zs.split("\r\u001bJ\u0018", -1).length - 1);
        assertTrue(zs.contains("\r\u001bJ\u0018\u001b*'"));
    }
}
