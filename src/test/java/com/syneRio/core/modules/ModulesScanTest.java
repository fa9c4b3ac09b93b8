/*
 * Covers scanning: "scanEvent".startScan launches ScanQrActivity for a result with
 * ScanCenterModule.SCAN, the test feeds decoded codes to the screen's scanner view by hand, and
 * the screen's result is passed back through the Weex instance's onActivityResult, which should
 * fire a "globalScan" global event. Constant.IS_ACCURATE_SCAN and Constant.LIGHT_STATUS are static
 * and changed by these tests, so tearDown resets both. Other tests cover the light button, the
 * back button and what happens when the camera permission is missing.
 */
package com.syneRio.core.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.Constant;
import com.syneRio.core.R;
import com.syneRio.core.hmsScan.ScanQrActivity;
import com.syneRio.core.module.ScanCenterModule;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModulesScanTest {
    private Activity page;
    private WXSDKInstance instance;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(page);
    }

    @After
    public void tearDown() {
        Constant.IS_ACCURATE_SCAN = false;
        Constant.LIGHT_STATUS = false;
    }

    private Intent startScan() {
        // The camera and storage are granted first; without the camera, the last test shows a
        // permission request opening instead of the scanner.
        shadowOf((Application) page.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "scanEvent", "startScan", new JSONArray());
        // Taking the intent also removes it from the queue; it is returned so that scan() can
        // build the screen from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ScanCenterModule.SCAN, started.requestCode);
        assertEquals(ScanQrActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The scanner view the screen puts in its frame. */
    private static RemoteView remoteView(ScanQrActivity screen) {
        // The scanner view must be the first child of the scan_qr_rim frame, otherwise the cast
        // fails.
        return (RemoteView) ((FrameLayout) screen.findViewById(R.id.scan_qr_rim)).getChildAt(0);
    }

    /** Hands each code to the scanner screen's view as the camera would; returns the screen's result. */
    private Intent scan(Intent intent, String... codes) {
        // Before each code the screen must still be open, and after the last one it must have
        // finished with RESULT_OK, so the number of codes must equal the reads the screen needs; a
        // null code is passed as an empty scan array.
        ActivityController<ScanQrActivity> controller = Robolectric.buildActivity(ScanQrActivity.class, intent).setup();
        ScanQrActivity screen = controller.get();
        RemoteView view = remoteView(screen);
        for (String code : codes) {
            assertFalse(screen.isFinishing());
            view.onDecoded(code == null ? new HmsScan[0] : new HmsScan[]{new HmsScan(code)});
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        // Delivers the result to the instance the way the platform would, which is where the
        // module turns it into the global event.
        instance.onActivityResult(ScanCenterModule.SCAN, Activity.RESULT_OK, data);
        return data;
    }

    @Test
    public void startScanReturnsTheCodeReadTwiceAsGlobalScanEvent() {
        // "first" followed by the same code twice ends the scan on the second matching read in a
        // row, with result_type 1 and one event carrying that code.
        Intent data = scan(startScan(), "first", "6901234567892", "6901234567892");
        assertEquals(1, data.getIntExtra("result_type", 0));
        List<Map<String, Object>> events = instance.getGlobalEvents("globalScan");
        assertEquals(1, events.size());
        assertEquals("6901234567892", events.get(0).get("scanInfo"));
    }

    @Test
    public void accurateModeNeedsFourIdenticalReads() {
        // setScanMode with true on the "event" module switches to accurate mode, so the screen
        // stays open through three equal reads and closes on the fourth.
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "event", "setScanMode", new JSONArray(Arrays.asList(true)));
        scan(startScan(), "A", "A", "A", "A");
        assertEquals("A", instance.getGlobalEvents("globalScan").get(0).get("scanInfo"));
    }

    @Test
    public void emptyReadReturnsTypeTwoAndNoEvent() {
        // A single empty decode ends the scan at once with result_type 2, an empty result_string
        // and no event.
        Intent data = scan(startScan(), (String) null);
        assertEquals(2, data.getIntExtra("result_type", 0));
        assertEquals("", data.getStringExtra("result_string"));
        assertTrue(instance.getGlobalEvents("globalScan").isEmpty());
    }

    @Test
    public void lightKeptOnTurnsOnAtStartWithTheLightOnIcon() throws Exception {
        // With the static light flag set before the screen is built, the light is turned on at
        // start.
        Constant.LIGHT_STATUS = true;
        ScanQrActivity screen = Robolectric.buildActivity(ScanQrActivity.class).setup().get();
        ImageView flush = screen.findViewById(R.id.flush_btn);
        Bitmap on = BitmapFactory.decodeResource(screen.getResources(), R.mipmap.flashlight_on);
        Thread.sleep(1500);
        // only the main thread changes the view
        assertFalse(((BitmapDrawable) flush.getDrawable()).getBitmap().sameAs(on));
        // Runs the main looper for up to 5 seconds until the icon matches.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !((BitmapDrawable) flush.getDrawable()).getBitmap().sameAs(on); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((BitmapDrawable) flush.getDrawable()).getBitmap().sameAs(on));
        assertTrue(remoteView(screen).getLightStatus());
    }

    @Test
    public void aDarkSceneShowsTheLightButtonWhichSwitchesTheLight() {
        ScanQrActivity screen = Robolectric.buildActivity(ScanQrActivity.class, startScan()).setup().get();
        ImageView flush = screen.findViewById(R.id.flush_btn);
        RemoteView view = remoteView(screen);
        // A false light level keeps the button hidden and true shows it; each click switches both
        // the view's light and the static flag.
        view.onLightLevel(false);
        assertEquals(View.GONE, flush.getVisibility());
        view.onLightLevel(true);
        assertEquals(View.VISIBLE, flush.getVisibility());
        flush.performClick();
        assertTrue(view.getLightStatus() && Constant.LIGHT_STATUS);
        flush.performClick();
        assertFalse(view.getLightStatus() || Constant.LIGHT_STATUS);

        ArrayList<View> labels = new ArrayList<>();
        // The back label must appear exactly once on the screen, and clicking go_back finishes it.
        screen.getWindow().getDecorView().findViewsWithText(labels, "返回", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, labels.size());
        screen.findViewById(R.id.go_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedCameraAsksForItAndOpensNoScanner() {
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "scanEvent", "startScan", new JSONArray());
        // Without the camera, startScan opens only the AllowPermissions request with its code,
        // starts no scanner and shows a toast containing the given text.
        assertEquals(AllowPermissions.PERMISSION_REQUEST_CODE, shadowOf(page).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("相机权限"));
    }
}
