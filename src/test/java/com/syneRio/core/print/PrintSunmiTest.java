package com.syneRio.core.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syneRio.core.ENV;
import com.syneRio.core.printer.PrinterBySunmiActivity;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintSunmiTest {

    @Test
    public void printsTheOrderOnTheBuiltInPrinterAndCloses() {
        ENV.putStorage("printWithConfig", "printList",
                "[{\"type\":\"rowLength\",\"length\":32},{\"content\":\"订单\",\"font_size\":24},{\"content\":\"x1\"}]");
        PrinterBySunmiActivity activity = Robolectric.buildActivity(PrinterBySunmiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        SunmiPrinterService[] printer = new SunmiPrinterService[1];
        InnerPrinterManager.getInstance().bindService(RuntimeEnvironment.getApplication(), new InnerPrinterCallback() {
            protected void onConnected(SunmiPrinterService service) {
                printer[0] = service;
            }

            protected void onDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[24]订单\n[24]x1\n\n\n\n", printer[0].getPaper());
    }
}
