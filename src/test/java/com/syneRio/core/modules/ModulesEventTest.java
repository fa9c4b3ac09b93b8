/*
 * Drives the "event" and "imEvent" Weex modules through WXBridgeManager under Robolectric,
 * starting from a real MainActivity whose home bundle comes from a MockWebServer. setUp resets
 * static state, points Constant.MAIN_URL at the server, builds MainActivity, waits until its
 * instance has loaded the "home" template and keeps that instance id. Each test opens PageActivity
 * instances with page(), calls module methods with call() against an instance id, then checks
 * started intents, finishing pages, static fields, or the last payload that callback() finds for a
 * callback id. waitFor pumps the main looper so that asynchronous module work can finish before
 * the assertions.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.Constant;
import com.syneRio.core.MainActivity;
import com.syneRio.core.PageActivity;
import com.syneRio.core.base.PageCacheManager;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.base.WeexBasicActivity;
import com.syneRio.core.common.ActivityPoolManager;
import com.syneRio.core.common.SQLiteHelper;
import com.syneRio.core.common.SpeechUtils;
import com.syneRio.core.hmsScan.ScanQrActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.tencent.bugly.beta.Beta;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ModulesEventTest {
    /**
     * The Robolectric application: the tests grant permissions and read shared preferences through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and shut down in tearDown; it serves queued responses in order, and the
     * first one is always the home bundle queued in setUp.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity main;
    /**
     * Instance id of the home page's Weex instance; calls aimed at it act on MainActivity rather
     * than on a PageActivity.
     */
    private String home;

    @Before
    public void setUp() throws Exception {
        // Static state survives from one test to the next in the same runner, so the database
        // helper, the activity pool and PageActivity's static layout and instance are reset before
        // the home activity is built.
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "dbHelper", null);
        ActivityPoolManager.exitClient();
        PageActivity.rootLayout = null;
        PageActivity.wxPageActivityInstance = null;
        // The server must be started before url() can give the address that MAIN_URL needs.
        server.start();
        server.enqueue(new MockResponse().setBody("home"));
        // Set before the activity is built, because the activity fetches this URL while it is
        // being created.
        Constant.MAIN_URL = server.url("/index.js").toString();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the "home" template proves the queued response was used up, so any response
        // a test queues later goes to that test's own request.
        waitFor(() -> "home".equals(WeexBasicActivity.mInstance.getTemplate()));
        home = WeexBasicActivity.mInstance.getInstanceId();
        // Drops the intents started during setup, so getNextStartedActivity in a test only sees
        // what that test's calls started.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Checks the condition and fails with "timed out" once 10 seconds have passed; each round runs
     * the main looper's pending tasks and sleeps 20 ms so background threads get time, which is at
     * most about 500 rounds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A page opened as PageActivity opens: from a bundleUrl, or the local asset when null. */
    private static PageActivity page(String bundleUrl) {
        Intent intent = bundleUrl == null ? new Intent(Intent.ACTION_VIEW, Uri.parse("file:///app-core.json"))
                : new Intent().putExtra("bundleUrl", bundleUrl);
        // setup() runs the whole create, start and resume sequence, so the page has its Weex
        // instance when it is returned.
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    private static WXSDKInstance instance(Activity page) {
        // Reads the private Weex instance by reflection; its id is what routes a module call to
        // this page.
        return ReflectionHelpers.getField(page, "mInstance");
    }

    private static Object call(String instanceId, String module, String method, Object... args) {
        // The tests assert straight after this returns, so they rely on the module method
        // finishing within the call.
        return WXBridgeManager.getInstance().callModuleMethod(instanceId, module, method, new JSONArray(Arrays.asList(args)));
    }

    /**
     * Returns the newest payload recorded for the id; if nothing was recorded, get(-1) throws
     * IndexOutOfBoundsException instead of failing an assertion.
     */
    private static Object callback(String instanceId, String callbackId) {
        List<Object> data = WXBridgeManager.getInstance().getCallbacks(instanceId, callbackId);
        return data.get(data.size() - 1);
    }

    @Test
    public void pageStackOpensPagesAndClosesThemBySizeUrlAndSizeLeft() throws Exception {
        // Served to p1's bundle request, so p1 carries the /one.js URL that popPageByUrl matches
        // later on.
        server.enqueue(new MockResponse().setBody("one"));
        PageActivity p1 = page(server.url("/one.js").toString()), p2 = page(null), p3 = page(null);
        // With 1 as the count, only the calling page p3 is expected to close, and it closes later,
        // hence the waitFor; the new page's intent is read from main's shadow.
        call(instance(p3).getInstanceId(), "event", "goPage", "http://h/next.js", 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://h/next.js", opened.getStringExtra("bundleUrl"));
        waitFor(p3::isFinishing);
        assertFalse(p2.isFinishing());

        // A size of 0 leaves the page open; a size of 1 closes the calling page right away.
        call(instance(p2).getInstanceId(), "event", "popPageBySize", 0);
        assertFalse(p2.isFinishing());
        call(instance(p2).getInstanceId(), "event", "popPageBySize", 1);
        assertTrue(p2.isFinishing());

        // Called from the home instance, the URL of p1 closes p1 and leaves MainActivity running.
        call(home, "event", "popPageByUrl", server.url("/one.js").toString());
        assertTrue(p1.isFinishing());
        assertFalse(main.isFinishing());

        PageActivity p4 = page(null), p5 = page(null);
        // From p5, killPage with 1 and "back" is expected to close both p4 and p5 but not
        // MainActivity.
        call(instance(p5).getInstanceId(), "imEvent", "killPage", 1, "back");
        assertTrue(p4.isFinishing() && p5.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void newViewReopensHomeOnceInTwoSecondsAndCloseAppClosesAll() throws Exception {
        // Two calls in quick succession start only one MainActivity, and the old one finishes;
        // after sleeping 2100 ms, just past the two-second window, a third call starts another.
        call(home, "event", "newView");
        call(home, "event", "newView");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
        Thread.sleep(2100);
        call(home, "event", "newView");
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PageActivity p1 = page(null), p2 = page(null);
        // Called from the last page, closeApp finishes every open PageActivity.
        call(instance(p2).getInstanceId(), "event", "closeApp");
        assertTrue(p1.isFinishing() && p2.isFinishing());
    }

    @Test
    public void openUrlOpensPagesAndTheScannerOnceTheCameraIsGranted() {
        PageActivity p = page(null);
        WXSDKInstance inst = instance(p);
        // Listening for "event" lets the test count one module event for each http or https
        // openURL call, which gives 2 below.
        inst.addModuleEventListener("event");
        call(inst.getInstanceId(), "event", "openURL", "//h/x.js");
        Intent opened = shadowOf(p).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://h/x.js", opened.getDataString());
        assertTrue(opened.hasCategory("weex.intent.category.com.syneRio.core"));
        call(inst.getInstanceId(), "event", "openURL", "https://h/y.js");
        assertEquals("https://h/y.js", shadowOf(p).getNextStartedActivity().getDataString());
        assertEquals(2, inst.getModuleEvents("event").size());

        // Without the camera permission the scan URL asks for it with request code 9; a denial
        // shows the toast, and a grant opens the scanner.
        call(inst.getInstanceId(), "event", "openURL", "weex://go/scan");
        assertEquals(9, shadowOf(p).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        p.onRequestPermissionsResult(9, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("request camara permission fail!", ShadowToast.getTextOfLatestToast());
        p.onRequestPermissionsResult(9, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanQrActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // the home page hands the answer on too
        call(home, "event", "openURL", "weex://go/scan");
        main.onRequestPermissionsResult(9, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanQrActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With the permission already held, the scan URL opens the scanner directly and asks for
        // nothing.
        shadowOf(app).grantPermissions(camera);
        call(inst.getInstanceId(), "event", "openURL", "weex://go/scan");
        assertEquals(ScanQrActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configModesPageCacheStorageAndGlobalEvents() {
        // No putConfig comes first, so "exist" must come from the app's own stored config; the
        // next two calls round-trip a new key.
        call(home, "event", "getConfig", "imPushListener", "c1");
        assertEquals("exist", ((Map<?, ?>) callback(home, "c1")).get("value"));
        call(home, "event", "putConfig", "modulesKey", "v1");
        call(home, "event", "getConfig", "modulesKey", "c2");
        assertEquals("v1", ((Map<?, ?>) callback(home, "c2")).get("value"));

        // Each mode call switches the static Constant.HTTPS_STATUS.
        call(home, "event", "setHttpsMode");
        assertTrue(Constant.HTTPS_STATUS);
        call(home, "event", "setHttpMode");
        assertFalse(Constant.HTTPS_STATUS);

        // Two cached pages: deletePage must remove only the named one, and clearPage must empty
        // the weex_page table, which is checked with direct SQL.
        PageCacheManager.addPageCache("http://h/a.js", "a".getBytes(), "m1");
        PageCacheManager.addPageCache("http://h/b.js", "b".getBytes(), "m2");
        call(home, "event", "deletePage", "http://h/a.js");
        assertNull(PageCacheManager.queryPageCache("http://h/a.js"));
        assertEquals("b", new String(PageCacheManager.queryPageCache("http://h/b.js")));
        call(home, "event", "clearPage");
        assertEquals(0, SQLiteHelper.getInstance().getReadableDatabase().rawQuery("select * from weex_page", null).getCount());

        JSONObject dic = new JSONObject();
        dic.put("splashImg", "splash.png");
        // The key of the object ends up in WeexApplication.wxStorage; the one-element array takes
        // the value out of the lambda, and asserting right after getItem relies on that callback
        // running at once.
        call(home, "event", "setLocalDic", dic);
        Object[] stored = new Object[1];
        WeexApplication.wxStorage.getItem("splashImg", data -> stored[0] = data.get("data"));
        assertEquals("splash.png", stored[0]);

        // Adds a "reload" global event whose eventParam is "value" to the home instance, and
        // answers c3 with ok set to true.
        call(home, "event", "fireNativeGlobalEvent", "reload", "c3");
        assertEquals("value", WeexBasicActivity.mInstance.getGlobalEvents("reload").get(0).get("eventParam"));
        assertEquals(true, ((Map<?, ?>) callback(home, "c3")).get("ok"));
    }

    @Test
    public void styleHeightAndOrientationSetThePageWindow() {
        // A height of -1 puts the home root layout into fullscreen and answers 0.
        call(home, "event", "getHeight", -1, "h1");
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, MainActivity.rootLayout.getSystemUiVisibility());
        assertEquals(0, callback(home, "h1"));

        PageActivity p = page(null);
        String id = instance(p).getInstanceId();
        // true, false and "#FF0000" give a fullscreen, immersive-sticky layout, a red status bar
        // and the flag for drawing system bar backgrounds.
        call(id, "event", "setStyle", true, false, "#FF0000", "s1");
        View decor = p.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
        assertEquals(Color.RED, p.getWindow().getStatusBarColor());
        assertTrue((p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, callback(id, "s1"));
        // The second boolean set to true adds the light status bar flag; the colour cannot be
        // parsed, and the callback still gets 0.
        call(id, "event", "setStyle", true, true, "not a colour", "s2");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(0, callback(id, "s2"));

        // 1 gives an unspecified orientation and 0 gives landscape.
        call(id, "event", "setOrientation", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, p.getRequestedOrientation());
        call(id, "event", "setOrientation", 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
    }

    @Test
    public void systemInfoAndTheOaidOfTheDeviceIdService() {
        call(home, "event", "getSystemVersionInfo", "v1");
        Map<?, ?> info = (Map<?, ?>) callback(home, "v1");
        // The device fields come from Build; the three app values are the ones the test build
        // provides.
        assertEquals(Build.MODEL, info.get("PHONE_BAND"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.get("SDK_VERSION"));
        assertEquals(Build.VERSION.RELEASE, info.get("SYSTEM_VERSION"));
        assertEquals("1.0.0", info.get("APP_VERSION"));
        assertEquals("1", info.get("APP_CODE"));
        assertEquals("official", info.get("APP_CHANNEL"));

        // If the "miitmdid" preferences hold no oaid, this is null and the expected text becomes
        // {"oaid":"null"}.
        String oaid = app.getSharedPreferences("miitmdid", 0).getString("oaid", null);
        String expected = "{\"oaid\":\"" + oaid + "\"}";
        call(home, "event", "getDeviceId", "d1");
        assertEquals(expected, callback(home, "d1"));
        // getOAID takes no callback id yet answers on "d1", so "d1" then holds two identical
        // payloads.
        call(home, "imEvent", "getOAID");
        assertEquals(Arrays.asList(expected, expected), WXBridgeManager.getInstance().getCallbacks(home, "d1"));
    }

    @Test
    public void dialerSpeechUpdateAndSdkStart() throws Exception {
        // An empty number starts nothing; "10086" opens the dialer with a tel: URI.
        call(home, "event", "call", "");
        assertNull(shadowOf(main).getNextStartedActivity());
        call(home, "event", "call", "10086");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        call(home, "event", "speakText", "订单来了");
        // The TextToSpeech held by the SpeechUtils singleton is read by reflection, and its shadow
        // reports the last text it was asked to speak.
        TextToSpeech tts = ReflectionHelpers.getField(SpeechUtils.getInstance(app), "textToSpeech");
        assertEquals("订单来了", shadowOf(tts).getLastSpokenText());

        Constant.IS_AGREED_UMEN = true;
        // initSdk with false, on either module, leaves the flag true; imEvent's initSdk with true
        // clears it, sets the update channel and stores CHANNEL_ID.
        call(home, "event", "initSdk", false);
        call(home, "imEvent", "initSdk", false);
        assertTrue(Constant.IS_AGREED_UMEN);
        call(home, "imEvent", "initSdk", true);
        assertFalse(Constant.IS_AGREED_UMEN);
        assertEquals("official", Beta.appChannel);
        Object[] channel = new Object[1];
        WeexApplication.wxStorage.getItem("CHANNEL_ID", data -> channel[0] = data.get("data"));
        assertEquals("IM_PUSH_SEND", channel[0]);
        // The push message handler is installed asynchronously, so the test polls until its string
        // form names PushHelper; checkUpdate after it only has to finish without throwing.
        waitFor(() -> String.valueOf(PushAgent.getInstance(app).getMessageHandler()).contains("PushHelper"));
        call(home, "event", "checkUpdate");
    }
}
