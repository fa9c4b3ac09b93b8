/*
 * Covers the "wxShareEvent" share methods and the "toastEvent" toast. Each share is expected to
 * make the WeChat open SDK start WXEntryActivity with a SendMessageToWX.Req, which sent() waits
 * for through ModulesPayTest.sentToWeChat and rebuilds from the intent extras. Images come from a
 * MockWebServer, a file path or a content URI registered with Robolectric's resolver, and every
 * thumbnail must come out 180 by 180 whatever the source size. openWXApp goes through a content
 * provider query instead of an activity, so WeChatProvider stands in for that provider and records
 * the query's arguments.
 */
package com.syneRio.core.modules;

import static com.syneRio.core.modules.ModulesPayTest.sentToWeChat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ModulesShareTest {
    private Activity page;
    private WXSDKInstance instance;

    /** WeChat's content provider as a fake: keeps the arguments of the last query. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test reads the value after
         * the call, and it stays set from one test to the next.
         */
        static String[] lastQuery;

        @Override public boolean onCreate() { return true; }
        /**
         * The null cursor is enough, because the test only checks the selection arguments that
         * reached the provider.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastQuery = args;
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(page);
        // Without the fake WeChat package, the SDK's installation and signature checks would keep
        // any share from being sent.
        ModulesPayTest.installWeChat(page);
    }

    private void call(String method, Object... args) {
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "wxShareEvent", method, new JSONArray(Arrays.asList(args)));
    }

    /**
     * Waits up to 5 seconds; if nothing was sent, the null intent throws NullPointerException at
     * getComponent instead of failing with an assertion message.
     */
    private SendMessageToWX.Req sent() throws Exception {
        Intent intent = sentToWeChat(page, 5000);
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(intent.getExtras());
        return req;
    }

    private static byte[] png(int width, int height) {
        // A solid red ARGB bitmap saved as PNG; the tests use 400 by 300, 64 by 64 and 50 by 80,
        // so sources are larger and smaller than the thumbnail and not always square.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertThumbnail(byte[] thumbData) {
        // Decodes the thumbnail bytes and requires exactly 180 pixels on each side.
        Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
        assertEquals(180, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
    }

    @Test
    public void shareTextGoesToTheTimelineOrAChat() throws Exception {
        // The last argument picks the scene: true gives the timeline and false gives a chat
        // session.
        call("shareText", "hello", true);
        SendMessageToWX.Req req = sent();
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        call("shareText", "hi", false);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
    }

    @Test
    public void shareImgLoadsTheImageFromTheServer() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 400 by 300 PNG is served; the recorded path confirms the module fetched /a.png from
        // the server.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(400, 300))));
        server.start();
        try {
            call("shareImg", server.url("/a.png").toString(), "desc", false);
            SendMessageToWX.Req req = sent();
            assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
            assertEquals("desc", req.message.description);
            assertThumbnail(req.message.thumbData);
            assertEquals("/a.png", server.takeRequest().getPath());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void shareHtmlTakesAFilePath() throws Exception {
        File file = new File(page.getCacheDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(64, 64));
        }
        // The arguments are the page URL, title, description, a local thumbnail path and true for
        // the timeline.
        call("shareHtml", "http://example.test/p", "title", "desc", file.getPath(), true);
        SendMessageToWX.Req req = sent();
        assertEquals("http://example.test/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("title", req.message.title);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertThumbnail(req.message.thumbData);
    }

    @Test
    public void shareSmallAppTakesAContentUriAndAlwaysGoesToAChat() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(page.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(50, 80)));
        // The arguments are the page URL, the user name, the path, the thumbnail URI, the title,
        // the description, true and type 2; the checks use startsWith, so text added after the
        // name or path still passes, and the scene is a chat even though true is passed.
        call("shareSmallApp", "gh_id", "gh_small", "pages/index", uri.toString(), "card", "desc", true, 2);
        SendMessageToWX.Req req = sent();
        WXMiniProgramObject app = (WXMiniProgramObject) req.message.mediaObject;
        assertTrue(app.userName.startsWith("gh_small"));
        assertTrue(app.path.startsWith("pages/index"));
        assertEquals("gh_id", app.webpageUrl);
        assertEquals(2, app.miniprogramType);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertThumbnail(req.message.thumbData);
    }

    @Test
    public void missingImageShowsTheErrorToastAndSendsNothing() throws Exception {
        MockWebServer gone = new MockWebServer();
        // Starting the server and shutting it down at once gives a URL that refuses connections,
        // so the image load fails, nothing is sent within one second and the error toast appears.
        gone.start();
        gone.shutdown();
        call("shareImg", gone.url("/a.png").toString(), "desc", false);
        assertNull(sentToWeChat(page, 1000));
        assertEquals("分享异常：图片异常！", ShadowToast.getTextOfLatestToast());

        // a share without a picture fails alone: the next share still goes out
        call("shareImg", null, "desc", false);
        File file = new File(page.getCacheDir(), "next.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(64, 64));
        }
        // A readable file path works after the failed shares, which proves that the earlier
        // failures left nothing stuck.
        call("shareImg", file.getPath(), "next", false);
        assertEquals("next", sent().message.description);
    }

    @Test
    public void openWXAppAsksWeChatToLaunchTheMiniProgram() {
        // Registers the fake under the authority that the SDK queries; APPID, userName and path
        // must arrive as the first three selection arguments.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        JSONObject param = new JSONObject();
        param.put("APPID", "wxapp02");
        param.put("userName", "gh_mini");
        param.put("path", "pages/home?id=1");
        call("openWXApp", param);
        assertEquals("wxapp02", WeChatProvider.lastQuery[0]);
        assertEquals("gh_mini", WeChatProvider.lastQuery[1]);
        assertEquals("pages/home?id=1", WeChatProvider.lastQuery[2]);
    }

    @Test
    public void toastIsLongAboveTypeTwo() {
        // The arguments are a type and the text; type 3 gives a long toast and type 2 a short one.
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "toastEvent", "toast", new JSONArray(Arrays.asList(3, "long")));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "toastEvent", "toast", new JSONArray(Arrays.asList(2, "short")));
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
