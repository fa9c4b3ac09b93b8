/*
 * Opens PageActivity with different intents against a MockWebServer and checks how the page URL is
 * found, fetched, cached and rendered. Other tests cover how a failed fetch shows refresh buttons
 * and the error body, and how a page that fails to render is fetched once more before an error
 * toast. The rest cover keys, navigator.push, the image component, PageCacheManager and
 * SystemToastActivity. The helpers open an activity, build ACTION_VIEW intents, read the private
 * mInstance field by reflection and wait until its template is set.
 */
package com.syneRio.core.start;

import static com.syneRio.core.start.StartSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.syneRio.core.PageActivity;
import com.syneRio.core.R;
import com.syneRio.core.SystemToastActivity;
import com.syneRio.core.base.PageCacheManager;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.websocket.WebSocketService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartPageTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StartSupport.newDatabase();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static PageActivity open(Intent intent) {
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static WXSDKInstance instance(PageActivity page) {
        // mInstance is private, so reflection reads it; the value is the page's own Weex instance.
        return ReflectionHelpers.getField(page, "mInstance");
    }

    private static String rendered(PageActivity page) throws InterruptedException {
        // Blocks, pumping the main looper, until the page has a template, and fails after ten
        // seconds.
        waitFor(() -> instance(page).getTemplate() != null);
        return instance(page).getTemplate();
    }

    @Test
    public void opensPagesFromBundleUrlWxpageTplAndAsset() throws Exception {
        server.enqueue(new MockResponse().setBody("page-a"));
        server.enqueue(new MockResponse().setBody("page-b"));
        server.enqueue(new MockResponse().setBody("page-c"));
        // With a bundleUrl extra, the fetched path gets a weex-samples query appended, as the next
        // assertion shows.
        Intent extra = new Intent(app, PageActivity.class).putExtra("bundleUrl", server.url("/a.js").toString());
        assertEquals("page-a", rendered(open(extra)));
        assertEquals("/a.js?weex-samples", server.takeRequest().getPath());

        // A wxpage scheme is fetched over http with the same path.
        assertEquals("page-b", rendered(open(view(server.url("/b.js").toString().replaceFirst("^http", "wxpage")))));
        assertEquals("/b.js", server.takeRequest().getPath());

        // With a _wx_tpl query parameter, the shell URL itself is never requested; only the
        // template URL it names is fetched.
        String shell = server.url("/shell").newBuilder().addQueryParameter("_wx_tpl", server.url("/c.js").toString()).toString();
        assertEquals("page-c", rendered(open(view(shell))));
        assertEquals("/c.js", server.takeRequest().getPath());

        assertTrue(rendered(open(view("file:///app-core.json"))).contains("\"mainUrl\""));
    }

    @Test
    public void failedFetchOffersRefreshAndTheCachedPageRendersAtOnce() throws Exception {
        // A 404 shows the refresh buttons and puts the response body into the loadError text.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
        Intent intent = view(server.url("/d.js").toString());
        PageActivity page = open(intent);
        View buttons = page.findViewById(R.id.refreshButtonLayout);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals("no such page", ((TextView) page.findViewById(R.id.loadError)).getText().toString());

        server.enqueue(new MockResponse().setBody("page-d"));
        page.findViewById(R.id.refreshButton).performClick();
        assertEquals("page-d", rendered(page));
        assertEquals(View.GONE, buttons.getVisibility());

        server.enqueue(new MockResponse().setBody("page-d2"));
        // Reopening the same intent renders the cached page-d immediately. The background fetch
        // then replaces the single cache row with page-d2.
        assertEquals("page-d", instance(open(intent)).getTemplate());
        String md5 = StartSupport.md5("page-d2");
        waitFor(() -> StartSupport.cacheRows().equals(md5 + " page-d2\n"));
    }

    @Test
    public void aPageThatFailsToRenderIsFetchedOnceMoreThenReported() throws Exception {
        // Two empty bodies: the first failed render triggers exactly one more fetch, and the
        // second failure surfaces wx_create_instance_error in a toast, giving two requests in all.
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setBody(""));
        open(view(server.url("/f.js").toString()));
        waitFor(() -> {
            // Advancing the clock 100 ms on each poll lets delayed retry and toast work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("wx_create_instance_error");
        });
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void aSecondPageHasItsOwnButtonsAndTheFirstKeepsItsTips() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        ActivityController<PageActivity> first = Robolectric.buildActivity(PageActivity.class, view(server.url("/g.js").toString())).setup();
        View buttons = first.get().findViewById(R.id.refreshButtonLayout);
        waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        // The first page is paused while a second one opens and is then destroyed. The check shows
        // that the static customImageButton points back at the first page's view, and its refresh
        // still works.
        first.pause();
        ActivityController<PageActivity> second = Robolectric.buildActivity(PageActivity.class, view("file:///app-core.json")).setup();
        assertTrue(second.get().findViewById(R.id.custom_message).hasOnClickListeners());
        second.pause();
        first.resume();
        second.stop().destroy();
        assertSame(first.get().findViewById(R.id.custom_message), PageActivity.customImageButton);

        server.enqueue(new MockResponse().setBody("page-g"));
        first.get().findViewById(R.id.refreshButton).performClick();
        assertEquals("page-g", rendered(first.get()));
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void backKeyAndHardwareKeyboardReachJs() {
        PageActivity page = open(view("file:///app-core.json"));
        String id = instance(page).getInstanceId();
        // A back down and up pair produces one androidBackClick global event.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("[{event=back}]", instance(page).getGlobalEvents("androidBackClick").toString());

        WXBridgeManager.getInstance().callModuleMethod(id, "event", "getKeyboardContent", new JSONArray(Arrays.asList("keys")));
        // This event carries device id 3, unlike the next one built with the default device id.
        // Only this one reaches the keys callback, as content 7.
        page.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0, 0, 3, 0));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
        assertEquals("[{content=7}]", WXBridgeManager.getInstance().getCallbacks(id, "keys").toString());
    }

    @Test
    public void navigatorPushOpensThePageAndRefusesBadInput() {
        PageActivity page = open(view("file:///app-core.json"));
        String id = instance(page).getInstanceId();
        // The four inputs are a protocol-relative URL, an empty string, text that is not JSON, and
        // an empty object. Only the first opens a page, with http: prepended. Callbacks arrive in
        // the same order.
        for (String param : new String[]{"{\"url\":\"//example.org/p.js\"}", "", "not json", "{}"}) {
            WXBridgeManager.getInstance().callModuleMethod(id, "navigator", "push", new JSONArray(Arrays.asList(param, "nav")));
        }
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.org/p.js", started.getDataString());
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals("[WX_SUCCESS, WX_FAILED, WX_FAILED, WX_FAILED]", WXBridgeManager.getInstance().getCallbacks(id, "nav").toString());
    }

    @Test
    public void pageCacheIgnoresTheQueryOfThePageUrl() throws Exception {
        String url = server.url("/e.js").toString();
        assertNull(PageCacheManager.queryPageCache(url));
        // The row is stored under a URL with a query and found under a different query, so lookups
        // ignore the query. Deleting by the bare URL leaves no rows.
        PageCacheManager.addPageCache(url + "?weex-samples", "page-e".getBytes(), "m");
        assertEquals("page-e", new String(PageCacheManager.queryPageCache(url + "?from=list")));
        PageCacheManager.deletePageCache(url);
        assertEquals("", StartSupport.cacheRows());

        // a toast from a thread without a looper, as when the query fails off the main thread
        Thread worker = new Thread(() -> ToastCompat.makeText(app, "off main", ToastCompat.LENGTH_SHORT).show());
        worker.setDaemon(true);
        worker.start();
        // Joining with a five-second limit and then asserting the thread finished makes a hang
        // fail the test instead of blocking it.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("off main", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageComponentFetchesItsSrcThroughFresco() throws Exception {
        PageActivity page = open(view("file:///app-core.json"));
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("src", server.url("/logo.png").toString());
        // Creating an image component with a src makes the app request that URL, which the server
        // records.
        WXBridgeManager.getInstance().createComponent(instance(page).getInstanceId(), "image", attrs);
        // Fresco's pipeline decodes with native code, which Robolectric lacks: only the fetch is seen
        assertEquals("/logo.png", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }

    @Test
    public void systemToastShowsInfoAndUpdatesOnNewIntent() {
        ActivityController<SystemToastActivity> toast = Robolectric.buildActivity(SystemToastActivity.class,
                new Intent(app, SystemToastActivity.class).putExtra("info", "first")).setup();
        TextView tips = toast.get().findViewById(R.id.tips);
        assertEquals("first", tips.getText().toString());
        // The activity registers itself as WebSocketService.doingInfoActivity. A new intent
        // rewrites the same tips view rather than creating a new screen.
        assertSame(toast.get(), WebSocketService.doingInfoActivity);
        toast.newIntent(new Intent().putExtra("info", "second"));
        assertEquals("second", tips.getText().toString());
    }
}
