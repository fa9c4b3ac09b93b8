/*
 * Reads the saved print list, binds to the device's built-in printer service, prints once the
 * service connects and then finishes. onCreate parses the list and then binds. The callback's
 * onConnected prints and calls finish. onDestroy unbinds only when bindService reported success.
 */
package com.syneRio.core.printer;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.syneRio.core.ENV;
import com.syneRio.core.base.ToastCompat;

/**
 * Prints the order saved under the "printWithConfig" storage group on the built-in printer of a
 * Sunmi device, then closes. Lines are {content, font_size} as for the Bluetooth printers.
 */
public class PrinterBySunmiActivity extends Activity {
    private final InnerPrinterCallback printerCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            print(service);
            // The activity closes as soon as the print calls return.
            finish();
        }

        @Override
        protected void onDisconnected() {
        }
    };
    private JSONArray printList;
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String printListJson = String.valueOf(ENV.getStorage("printWithConfig", "printList"));
        // String.valueOf turns a missing stored value into "null", which this check catches before
        // parsing.
        if (printListJson.equals("null")) {
            ToastCompat.s("打印配置异常~");
            finish();
            return;
        }
        // The list is parsed before binding, so printList is set by the time onConnected runs.
        printList = JSONArray.parseArray(printListJson);
        bound = InnerPrinterManager.getInstance().bindService(this, printerCallback);
        if (!bound) {
            ToastCompat.s("未找到商米打印机");
            finish();
        }
    }

    private void print(SunmiPrinterService service) {
        service.printerInit();
        for (int i = 0; i < printList.size(); i++) {
            JSONObject line = printList.getJSONObject(i);
            if (!PrintQueueManager.isLine(line)) {
                continue;
            }
            // 24 is the largest line and 16 the next, as on the Bluetooth printers; 24 is Sunmi's plain size.
            int size = line.getIntValue("font_size");
            // A missing font_size reads as 0 and prints at 24, like any size other than 16 or 24.
            service.setFontSize(size == 24 ? 48 : size == 16 ? 36 : 24);
            service.printText(line.getString("content") + "\n");
        }
        // Feeds three lines after the last text line, before the activity finishes.
        service.lineWrap(3);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            InnerPrinterManager.getInstance().unBindService(this, printerCallback);
        }
        super.onDestroy();
    }
}
