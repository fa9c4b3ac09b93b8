/*
 * Turns print tasks into output for two kinds of Bluetooth printer and runs them one at a time on
 * a background thread. Callers add tasks with addTask. startPrintThread starts a single daemon
 * consumer that waits on the queue's monitor until a task is queued and currentState is 1, then
 * takes the head and prints it with printItem outside the lock, so addTask is not blocked while
 * printing. The printer handles and currentState are public statics that other classes can change;
 * closeDevice clears the handles per print mode and recomputes currentState. rmText, rmImage,
 * printZsText and wrap turn a task's printList into bytes or driver calls.
 */
package com.syneRio.core.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melritor.driver.LabelBluetoothPrintDriver;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.printer.holinBle.BleUnit;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Prints tasks {printList, printConfigMap {type RM|ZS, printNum}, printType text|image,
 * totalRowLength}: RM tasks as ESC/POS bytes through {@link #blue}, ZS tasks through the label
 * driver. Text lines are {content, font_size}; a {type: "rowLength"} entry is no line. Images are
 * base64 strings (a data URL prefix is allowed). The queue prints its tasks in order, on its own
 * thread, while a printer is connected (currentState 1).
 */
public class PrintQueueManager {
    /**
     * Within this class every read and change of the queue happens inside synchronized (queue),
     * and the print thread waits on this same monitor.
     */
    public static LinkedList<JSONObject> queue = new LinkedList<>();
    public static BleUnit blue;
    public static LabelBluetoothPrintDriver labelBluetoothPrintDriver;
    /**
     * 1 lets the print thread take tasks; any other value makes it keep waiting.
     */
    public static int currentState = 0;
    private static Thread printThread;
    private static final Charset GBK = Charset.forName("GBK");

    public static synchronized void startPrintThread() {
        // The alive check runs inside the synchronized method, so repeated calls keep at most one
        // print thread running.
        if (printThread != null && printThread.isAlive()) {
            return;
        }
        printThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    JSONObject task;
                    synchronized (queue) {
                        // The timed wait also re-checks currentState, which changes without a
                        // notify, so a printer connected after tasks were queued is noticed within
                        // 500 ms.
                        while (queue.isEmpty() || currentState != 1) {
                            try {
                                queue.wait(500);
                            } catch (InterruptedException e) {
                                // An interrupt ends the thread; a later startPrintThread call sees
                                // it is dead and starts a new one.
                                return;
                            }
                        }
                        task = queue.poll();
                    }
                    printItem(task);
                }
            }
        }, "print-queue");
        printThread.setDaemon(true);
        printThread.start();
    }

    public static void addTask(JSONObject info) {
        synchronized (queue) {
            queue.add(info);
            // Wakes the waiting print thread at once instead of after its 500 ms timeout.
            queue.notifyAll();
        }
    }

    public static void stopQueue() {
        synchronized (queue) {
            // Drops only pending tasks; a task the print thread has already taken keeps printing.
            queue.clear();
        }
    }

    /**
     * Prints printNum copies of the task at once, on the calling thread.
     */
    public static void printItem(JSONObject info) {
        try {
            JSONObject config = info.getJSONObject("printConfigMap");
            boolean image = "image".equals(info.getString("printType"));
            JSONArray printList = info.getJSONArray("printList");
            int rowLength = info.getIntValue("totalRowLength");
            // A printNum that is 0, negative or missing still prints one copy.
            int copies = Math.max(1, config.getIntValue("printNum"));
            if ("ZS".equals(config.getString("type"))) {
                // The driver is copied into a local, so the null check and every call below use
                // the same driver even if the static is cleared meanwhile.
                LabelBluetoothPrintDriver driver = labelBluetoothPrintDriver;
                if (driver == null) {
                    toast("请先连接打印机");
                    return;
                }
                driver.setCharsetName("GBK");
                for (int i = 0; i < copies; i++) {
                    if (image) {
                        for (int j = 0; j < printList.size(); j++) {
                            // Each image is scaled to totalRowLength dots before printing, and
                            // each copy prints every image in list order.
                            driver.printImageSync(fitWidth(decodeImage(printList.getString(j)), rowLength));
                        }
                    } else {
                        printZsText(driver, printList, rowLength);
                    }
                }
            } else {
                BleUnit unit = blue;
                if (unit == null) {
                    toast("请先连接打印机");
                    return;
                }
                // The bytes are built once, and the same buffer is sent for each copy.
                byte[] data = image ? rmImage(printList) : rmText(printList);
                for (int i = 0; i < copies; i++) {
                    unit.sendData(data);
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed task, goes to the crash reporter and a toast, and
            // the print thread keeps running.
            CrashReport.postCatchedException(e);
            toast("打印异常");
        }
    }

    /**
     * Closes the printers that print in real-time mode; queue-mode printers stay connected.
     */
    public static void closeDevice() {
        // Each printer is closed only when PRINT_MODE_WAY_CURRENT equals that printer's mode
        // constant; otherwise its handle and device are kept.
        if (PrinterUtil.PRINT_MODE_WAY_CURRENT.equals(PrinterUtil.RM_PRINT_MODE_WAY) && blue != null) {
            blue.getService().stop();
            blue = null;
            PrinterUtil.bluetoothDeviceForRM = null;
        }
        if (PrinterUtil.PRINT_MODE_WAY_CURRENT.equals(PrinterUtil.ZS_PRINT_MODE_WAY) && labelBluetoothPrintDriver != null) {
            labelBluetoothPrintDriver.stop();
            labelBluetoothPrintDriver = null;
            PrinterUtil.bluetoothDeviceForZS = null;
        }
        // currentState is recomputed from the handles that remain, so the print thread pauses only
        // when neither handle is left.
        currentState = blue != null || labelBluetoothPrintDriver != null ? 1 : 0;
    }

    static boolean isLine(JSONObject line) {
        // A line needs content; rowLength entries and entries without content are skipped by
        // rmText, printZsText and the Sunmi printer alike.
        return !"rowLength".equals(line.getString("type")) && line.getString("content") != null;
    }

    /**
     * ESC/POS: font_size 24 prints double width and height, 16 double height, others normal.
     */
    static byte[] rmText(JSONArray printList) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1b, 0x40});
        for (int i = 0; i < printList.size(); i++) {
            JSONObject line = printList.getJSONObject(i);
            if (!isLine(line)) {
                continue;
            }
            int size = line.getIntValue("font_size");
            // Example: font_size 16 writes the size byte 0x01, while any other size, including a
            // missing one read as 0, writes 0.
            out.write(new byte[]{0x1d, 0x21, (byte) (size == 24 ? 0x11 : size == 16 ? 0x01 : 0)});
            // Content is encoded in GBK, the same charset the label driver is set to.
            out.write(line.getString("content").getBytes(GBK));
            out.write('\n');
        }
        // After the last line the same size command is sent again with 0, so the size goes back to
        // normal.
        out.write(new byte[]{0x1d, 0x21, 0, 0x1b, 0x64, 3});
        return out.toByteArray();
    }

    static byte[] rmImage(JSONArray printList) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1b, 0x40});
        for (int i = 0; i < printList.size(); i++) {
            // Each base64 string is decoded and converted by a new ImageConvert; a null result
            // skips that image and the rest of the job goes on.
            byte[] image = new ImageConvert().convertImage(decodeImage(printList.getString(i)));
            if (image != null) {
                out.write(image);
            }
        }
        out.write(new byte[]{0x1b, 0x64, 3});
        return out.toByteArray();
    }

    /**
     * Same sizes as rmText; each line is wrapped at the row's columns (totalRowLength, half of it
     * for double width), a Chinese character taking two.
     */
    static void printZsText(LabelBluetoothPrintDriver driver, JSONArray printList, int rowLength) {
        for (int i = 0; i < printList.size(); i++) {
            JSONObject line = printList.getJSONObject(i);
            if (!isLine(line)) {
                continue;
            }
            int size = line.getIntValue("font_size");
            driver.SetTimes_wide((byte) (size == 24 ? 1 : 0));
            driver.SetTimes_high((byte) (size == 24 || size == 16 ? 1 : 0));
            // Example: a totalRowLength of 32 gives 16 columns at size 24, so ten Chinese
            // characters (20 columns) print as rows of 8 and 2.
            for (String row : wrap(line.getString("content"), size == 24 ? rowLength / 2 : rowLength)) {
                driver.PrintStr(row);
                driver.CR();
                driver.LF();
            }
        }
    }

    /**
     * Wraps greedily by GBK byte width: an ASCII character counts 1 and a Chinese character counts
     * 2. A row breaks only when the next character would overflow and the row is not empty, so a
     * character wider than columns still gets a row of its own. A columns value of 0 or less means
     * no wrapping, and empty text gives one empty row.
     */
    static List<String> wrap(String text, int columns) {
        List<String> rows = new ArrayList<>();
        StringBuilder row = new StringBuilder();
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            int width = c.getBytes(GBK).length;
            if (columns > 0 && used + width > columns && used > 0) {
                rows.add(row.toString());
                row.setLength(0);
                used = 0;
            }
            row.append(c);
            used += width;
        }
        rows.add(row.toString());
        return rows;
    }

    static Bitmap decodeImage(String base64) {
        // Everything up to the first comma is dropped, so a data URL and a bare base64 string both
        // work, since indexOf gives -1 and -1 + 1 starts at 0; BitmapFactory returns null for
        // bytes it cannot decode.
        byte[] bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Scales the image to the paper width in dots (totalRowLength) when one is given.
    static Bitmap fitWidth(Bitmap bitmap, int width) {
        if (width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        // The height keeps the aspect ratio in integer math and is at least 1; for example,
        // 384x200 scaled to a width of 576 becomes 576x300.
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
    }

    private static void toast(final String text) {
        // The toast is posted to the main looper because printItem runs on the print thread, which
        // has no Looper for a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastCompat.s(text);
            }
        });
    }
}
