/*
 * Drives the event module's printWithConfigByPDA method through the Weex bridge and checks both
 * outcomes. A brand the method does not accept starts no activity and raises a toast. The accepted
 * brand starts PrinterBySunmiActivity, which prints its lines and finishes. The receipt is then
 * read back by binding to the printer service separately and reading its paper text.
 */
package com.syneRio.core.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.syneRio.core.printer.PrinterBySunmiActivity;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintSunmiTest {

    @Test
    public void printWithConfigByPdaPrintsOnTheSunmiPrinterAndRefusesOtherPdas() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(host);
        // The first call passes an unaccepted brand with an empty line list and empty options, so
        // nothing should be started.
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "event", "printWithConfigByPDA",
                new JSONArray(Arrays.asList("UROVO", JSON.parseArray("[]"), JSON.parseObject("{}"))));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("暂不支持该PDA,请等待后续接入，或更新APP后尝试", ShadowToast.getTextOfLatestToast());

        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "event", "printWithConfigByPDA",
                new JSONArray(Arrays.asList("SUNMI", JSON.parseArray("[{\"type\":\"rowLength\",\"length\":32},"
                        + "{\"content\":\"店\",\"font_size\":24},{\"content\":\"订单\",\"font_size\":16},{\"content\":\"x1\"}]"),
                        JSON.parseObject("{}"))));
        // The intent the bridge call started is taken from the host's shadow and used to build a
        // real PrinterBySunmiActivity. Idling the main looper lets its queued print work run
        // before the finishing check.
        PrinterBySunmiActivity activity = Robolectric.buildActivity(PrinterBySunmiActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        SunmiPrinterService[] printer = new SunmiPrinterService[1];
        // A second binding reaches the printer service the activity printed to. The one-slot array
        // carries the service out, because an anonymous callback can only write through an
        // effectively final variable.
        InnerPrinterManager.getInstance().bindService(RuntimeEnvironment.getApplication(), new InnerPrinterCallback() {
            protected void onConnected(SunmiPrinterService service) {
                printer[0] = service;
            }

            protected void onDisconnected() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The expected paper pairs font_size 24 with [48], 16 with [36] and the unsized line with
        // [24], followed by trailing blank lines. The rowLength entry adds no text of its own.
        assertEquals("[48]店\n[36]订单\n[24]x1\n\n\n\n", printer[0].getPaper());
    }
}
