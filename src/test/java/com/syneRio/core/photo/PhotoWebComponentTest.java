/*
 * Tests the bubu-web Weex component, creating it on the home page instance as the JS bundle would
 * and calling its capture methods through the bridge. setUp serves the home bundle from a
 * MockWebServer, starts MainActivity and creates the component with a url attribute. The capture
 * helper calls a component method and polls the shot callback until the snapshot path arrives or
 * about ten seconds pass. Storage permission decides whether capture answers or only shows a
 * toast.
 */
package com.syneRio.core.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syneRio.core.Constant;
import com.syneRio.core.MainActivity;
import com.syneRio.core.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.ui.component.WXComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The bubu-web component, created and called as the JS bundle does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWebComponentTest {
    private WXSDKInstance instance;
    private WXComponent web;

    /**
     * One server per test instance, shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one response is queued, for the home bundle request.
        server.enqueue(new MockResponse().setBody("// home bundle"));
        // MAIN_URL is static and must point at the server before MainActivity starts.
        Constant.MAIN_URL = server.url("/index.js").toString();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<WXSDKInstance> instances = WXSDKManager.getInstance().getAllInstances();
        instance = instances.get(instances.size() - 1); // the home page's
        // The url attribute is what the component loads into its WebView, as checked in the first
        // test.
        web = WXBridgeManager.getInstance().createComponent(instance.getInstanceId(), "bubu-web", Collections.singletonMap("url", "http://pages.test/share.html"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Always reads the shot callback id, whatever id is passed in args, polling up to 1000 times
     * with 10 ms sleeps.
     */
    private List<Object> capture(String method, Object... args) throws InterruptedException {
        WXBridgeManager.getInstance().callComponentMethod(web, method, new JSONArray(java.util.Arrays.asList(args)));
        List<Object> answers = WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), "shot");
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            answers = WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), "shot");
        }
        return answers;
    }

    @Test
    public void urlLoadsThePageAndCaptureAnswersTheCompressedSnapshot() throws Exception {
        android.webkit.WebView view = web.getHostView().findViewById(R.id.wv);
        assertEquals("http://pages.test/share.html", shadowOf(view).getLastLoadedUrl());
        // Both read and write storage permission are granted so capture proceeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // no page is drawn here: the page gets a size to snapshot
        view.setMinimumWidth(1);
        view.setMinimumHeight(1);

        // Passes 50 and the callback id shot; the answer is one JSON string whose value is the
        // snapshot's file path.
        List<Object> answers = capture("captureWithCompress", 50, "shot");
        assertEquals(1, answers.size());
        File snapshot = new File(JSONObject.parseObject((String) answers.get(0)).getString("value"));
        assertTrue(snapshot.exists());
    }

    @Test
    public void captureWithoutStoragePermissionOnlyToasts() throws Exception {
        // Storage permission is not granted here.
        WXBridgeManager.getInstance().callComponentMethod(web, "capture", new JSONArray(java.util.Arrays.asList("shot")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permission no answer reaches the callback, only the toast checked next.
        assertTrue(WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), "shot").isEmpty());
        assertEquals("很遗憾你把文件读写权限禁用了。请务必开启文件读写权限享受我们提供的服务吧。", ShadowToast.getTextOfLatestToast());
    }
}
