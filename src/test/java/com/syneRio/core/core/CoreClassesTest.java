/*
 * Robolectric tests for the page pool, the permission helper and both HTTP paths. The pool test
 * drives one static pool through several ways of finishing pages. The HTTP tests run against a
 * MockWebServer and wait with await, which keeps idling the main looper so that posted callbacks
 * run.
 */
package com.syneRio.core.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.syneRio.core.AllowPermissions;
import com.syneRio.core.common.ActivityPoolManager;
import com.syneRio.core.http.OkHttpWXHttpAdapter;
import com.syneRio.core.http.WXHttpManager;
import com.syneRio.core.http.WXHttpTask;
import com.syneRio.core.http.WXRequestListener;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreClassesTest {

    /**
     * Opens a real Activity and registers it in the pool under the url.
     */
    private static Activity page(String url) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPoolManager.add(url, activity);
        return activity;
    }

    @Test
    public void pageStackClosesNewestBySizeByUrlAndDownToSizeLeft() throws Exception {
        // Calls exitClient first so that pages from other tests do not count.
        ActivityPoolManager.exitClient();
        Activity a = page("http://h/a"), b = page("http://h/b?weex-samples"), c = page("http://h/c"), d = page("http://h/d");
        // goPage clears from a background thread: the pages finish on the main thread
        Thread t = new Thread(() -> ActivityPoolManager.clearActivityBySize(1));
        t.start();
        t.join();
        // Runs the finish calls posted to the main looper; without this, d would not be finishing
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        assertFalse(c.isFinishing());

        // b was added with a query string, yet clearing by the bare url finishes it.
        ActivityPoolManager.clearActivityByUrl("http://h/b");
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing() || c.isFinishing());

        Activity e = page("http://h/e");
        // With a, c and e still open, keeping one page leaves only the oldest, a.
        ActivityPoolManager.clearActivityBySizeLeft(1);
        assertTrue(c.isFinishing() && e.isFinishing());
        assertFalse(a.isFinishing());

        ActivityPoolManager.exitClient();
        assertTrue(a.isFinishing());
    }

    @Test
    public void missingPermissionsAreRequestedWithCode90() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] perms = {Manifest.permission.CAMERA};
        assertFalse(new AllowPermissions().checkPermissions(activity, perms));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects missing permissions to be requested with code 90.
        assertEquals(90, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(perms);
        // Once the permissions are granted, the same check passes.
        assertTrue(new AllowPermissions().checkPermissions(activity, perms));
    }

    /**
     * Polls for up to 10 s, idling the main looper each time so callbacks posted there run; on
     * timeout it returns, and the assertion then sees null.
     */
    private static void await(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void pageFetchGivesBodyAndMd5OnMainThreadAndErrorOnBadStatus() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        AtomicReference<String> result = new AtomicReference<>();
        WXRequestListener listener = new WXRequestListener() {
            @Override
            public void onSuccess(WXHttpTask task) {
                // The first word records whether onSuccess ran on the main thread.
                result.set((Looper.myLooper() == Looper.getMainLooper()) + " " + new String(task.response.data) + " " + task.response.md5);
            }

            @Override
            public void onError(WXHttpTask task) {
                result.set("error " + task.response.statusCode);
            }
        };
        // The server answers in queue order. The first request gets hello with its expected md5,
        // and the second gets status 500, which must go to onError.
        for (String expected : new String[]{"true hello 5d41402abc4b2a76b9719d911017c592", "error 500"}) {
            result.set(null);
            WXHttpTask task = new WXHttpTask();
            task.url = server.url("/page.js").toString();
            task.requestListener = listener;
            WXHttpManager.getInstance().sendRequest(task);
            await(result);
            assertEquals(expected, result.get());
        }
        server.shutdown();
    }

    @Test
    public void adapterReportsStatusAsErrorCodeAndMinusOneWhenUnreachable() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.start();
        String notFound = server.url("/x.js").toString();
        // Both urls are taken while the server is running.
        String unreachable = server.url("/y.js").toString();
        for (String url : new String[]{notFound, unreachable}) {
            AtomicReference<WXResponse> response = new AtomicReference<>();
            WXRequest request = new WXRequest();
            request.url = url;
            new OkHttpWXHttpAdapter().sendRequest(request, new IWXHttpAdapter.OnHttpListener() {
                public void onHttpStart() {}
                public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {}
                public void onHttpUploadProgress(int uploadProgress) {}
                public void onHttpResponseProgress(int loadedLength) {}
                public void onHttpFinish(WXResponse r) { response.set(r); }
            });
            await(response);
            if (url.equals(notFound)) {
                assertEquals("404", response.get().errorCode);
                assertEquals("missing", response.get().errorMsg);
                assertNull(response.get().originalData);
                // Shutting the server down makes the second url unreachable.
                server.shutdown();
            } else {
                // A failed connection is expected to be reported as errorCode -1.
                assertEquals("-1", response.get().errorCode);
            }
        }
    }
}
