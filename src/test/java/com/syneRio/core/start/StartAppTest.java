/*
 * Starts MainActivity against a MockWebServer whose URL goes into Constant.MAIN_URL. The tests
 * check several start-up paths: the home bundle's fetch, its row in weex_page, and reuse of that
 * row on the next start. They also cover refresh and close after a failed fetch, how onException
 * reports render errors and reloads once after a network error, and the permission request and
 * refusal dialog. A last test checks that scanner broadcasts reach a getScanCode callback. Each
 * test resets the database helper first, so cache rows never carry over between tests.
 */
package com.syneRio.core.start;

import static com.syneRio.core.start.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.syneRio.core.Constant;
import com.syneRio.core.MainActivity;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexBasicActivity;
import com.syneRio.core.http.OkHttpWXHttpAdapter;
import com.syneRio.core.weexUtil.adapter.FrescoImageComponent;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    /**
     * Each test gets a fresh server, started in setUp and shut down in tearDown. Responses are
     * queued in the order the app will request them.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clearing the helper singleton makes SQLiteHelper open again on this test's application
        // database.
        StartSupport.newDatabase();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity start() {
        // MAIN_URL is a static field that MainActivity reads when it loads, so it must be set
        // before the activity is built.
        Constant.MAIN_URL = server.url("/index.js").toString();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String tip(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.indexTip)).getText().toString();
    }

    @Test
    public void startLoadsTheHomeBundleCachesItAndRendersTheCacheNextTime() throws Exception {
        // Before any page loads, these checks confirm that start-up registered the HTTP adapter,
        // every listed module and the image, bubu-web and bubu-map components.
        assertEquals("weex.intent.category.com.syneRio.core", Constant.WEEX_CATEGORY);
        assertTrue(WXSDKManager.getInstance().getIWXHttpAdapter() instanceof OkHttpWXHttpAdapter);
        for (String module : new String[]{"event", "locationEvent", "photoEvent", "geolocation", "scanEvent",
                "wxPayEvent", "toastEvent", "wxShareEvent", "blueToothModule", "videoEvent", "imEvent"}) {
            assertNotNull(module, WXSDKEngine.getModuleClass(module));
        }
        assertEquals(FrescoImageComponent.class, WXSDKEngine.getComponentClass("image"));
        assertNotNull(WXSDKEngine.getComponentClass("bubu-web"));
        assertNotNull(WXSDKEngine.getComponentClass("bubu-map"));

        server.enqueue(new MockResponse().setBody("page-1"));
        MainActivity first = start();
        assertEquals("载入中...", tip(first));
        // waitFor pumps the main looper until the static page instance holds the served body,
        // since the response arrives on okhttp's threads.
        waitFor(() -> "page-1".equals(WeexBasicActivity.mInstance.getTemplate()));
        assertEquals("/index.js", server.takeRequest().getPath());
        assertEquals(View.GONE, first.findViewById(R.id.indexTip).getVisibility());
        // A cache row is the MD5 hex of the body, a space, then the body itself; there is exactly
        // one row here.
        assertEquals(StartSupport.md5("page-1") + " page-1\n", StartSupport.cacheRows());
        WXSDKInstance home = WeexBasicActivity.mInstance;

        // On the second start the server serves page-2, but the new screen renders the cached
        // page-1 at once. A background fetch then replaces the single cache row with page-2.
        server.enqueue(new MockResponse().setBody("page-2"));
        start();
        assertEquals("page-1", WeexBasicActivity.mInstance.getTemplate());
        // the first screen keeps its own page
        assertTrue(WXSDKManager.getInstance().getAllInstances().contains(home));
        String md5 = StartSupport.md5("page-2");
        waitFor(() -> StartSupport.cacheRows().equals(md5 + " page-2\n"));
    }

    @Test
    public void failedFetchShowsRefreshAndCloseAndRefreshRetries() throws Exception {
        // A 500 response counts as a failed fetch, which shows the refresh and close buttons and
        // the network tip.
        server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity activity = start();
        View buttons = activity.findViewById(R.id.refreshButtonLayout);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals("您的网络不稳定，请刷新重试!", tip(activity));

        server.enqueue(new MockResponse().setBody("page-ok"));
        // The refresh button fetches the bundle again, now answered by the queued page-ok, and
        // hides the buttons once it renders.
        activity.findViewById(R.id.refreshButton).performClick();
        waitFor(() -> "page-ok".equals(WeexBasicActivity.mInstance.getTemplate()));
        assertEquals(View.GONE, buttons.getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderErrorsShowTheirCodeAndANetworkErrorReloadsTheBundle() throws Exception {
        server.enqueue(new MockResponse().setBody("page-1"));
        MainActivity activity = start();
        waitFor(() -> "page-1".equals(WeexBasicActivity.mInstance.getTemplate()));
        WXSDKInstance instance = WeexBasicActivity.mInstance;
        // A code containing a pipe is reported as a render error with the code and message. A
        // plain code is reported below with codeType 1 on separate lines.
        activity.onException(instance, "224|40013", "bad");
        assertEquals("页面载入异常,请检查网络或重启APP！\n错误码：errCode:224|40013 Render ERROR:bad", tip(activity));
        activity.onException(instance, "40013", "bad");
        assertEquals("页面载入异常,请检查网络或重启APP！\n错误码：codeType:1\n errCode:40013\n ErrorInfo:bad", tip(activity));

        server.enqueue(new MockResponse().setBody("page-2"));
        // A wx_network_error schedules a reload. Advancing the main looper 1800 ms runs it, so the
        // newly queued page-2 is rendered and replaces the cache row.
        activity.onException(instance, "wx_network_error", "lost");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        waitFor(() -> "page-2".equals(WeexBasicActivity.mInstance.getTemplate()));
        assertEquals(StartSupport.md5("page-2") + " page-2\n", StartSupport.cacheRows());
        // reloaded once: the next network error is shown
        activity.onException(instance, "wx_network_error", "lost");
        assertEquals("页面载入异常,请检查网络或重启APP！\n错误码：codeType:1\n errCode:wx_network_error\n ErrorInfo:lost", tip(activity));
    }

    @Test
    public void startRequestsMissingPermissionsAndARefusalShowsTheDialog() {
        server.enqueue(new MockResponse().setBody("page-1"));
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 90 is the one the test passes back to onRequestPermissionsResult below.
        assertEquals(90, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        // Denying the request shows a dialog whose negative button finishes the activity after the
        // looper runs.
        activity.onRequestPermissionsResult(90, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("缺少必要权限"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Once every requested permission is granted, a fresh start finds none missing and makes
        // no request.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        server.enqueue(new MockResponse().setBody("page-1"));
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void scannerBroadcastsReachTheGetScanCodeCallback() {
        // A bare instance is enough; the bridge records callbacks under its instance id.
        WXSDKInstance page = new WXSDKInstance(app);
        WXBridgeManager.getInstance().callModuleMethod(page.getInstanceId(), "event", "getScanCode", new JSONArray(Arrays.asList("scan")));
        // The first broadcast carries its code as bytes plus a length extra. The second uses the
        // same action as the first table row, but it is sent before any brand is set. The final
        // list shows it is not delivered, so receivers depend on the brand.
        app.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", "U-1".getBytes()).putExtra("length", 3));
        app.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "not-a-sunmi"));
        String[][] devices = {{"SUNMI", "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", "data"},
                {"iData", "android.intent.action.SCANRESULT", "value"},
                {"Mobydata", "com.android.decodewedge.decode_action", "com.android.decode.intentwedge.barcode_string"}};
        for (String[] device : devices) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass sets the Build brand and reruns the application's onCreate so that brand's
            // receiver is registered before its broadcast. The idle at the top delivers the
            // previous pass's broadcast first.
            ShadowBuild.setBrand(device[0]);
            app.onCreate();
            app.sendBroadcast(new Intent(device[1]).putExtra(device[2], device[0] + "-1"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One callback per delivered broadcast, in send order: the byte-encoded code, then one for
        // each table row.
        assertEquals("[{code=U-1}, {code=SUNMI-1}, {code=iData-1}, {code=Mobydata-1}]",
                WXBridgeManager.getInstance().getCallbacks(page.getInstanceId(), "scan").toString());
    }
}
