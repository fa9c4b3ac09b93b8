/*
 * Drives the video upload module end to end under Robolectric: each test has the page's Weex
 * instance call uploadVideo through the bridge, answers the file picker the module opens, and
 * reads back the maps the module sent to a callback id. setUp points Constant.IMG_UPLOAD_URL at a
 * local MockWebServer, so uploads land there and can be inspected or counted, and tearDown stops
 * it. A callback's "state" is 0 while uploading, 1 when done and -1 on failure, and waitForState
 * idles the main looper until the wanted state is the latest one. The last test calls
 * FileUtils.getFilePathByUri directly.
 */
package com.syneRio.core.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.syneRio.core.Constant;
import com.syneRio.core.PageActivity;
import com.syneRio.core.videoUpload.FileUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** videoEvent.uploadVideo, as WeexApplication registers it, on a page: pick, compress, upload. */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadTest {

    private MockWebServer server;
    private PageActivity activity;
    private WXSDKInstance instance;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system choose a free port, which getPort reads back on the next line.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Constant.IMG_UPLOAD_URL = "http://127.0.0.1:" + server.getPort() + "/";
        activity = Robolectric.buildActivity(PageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///video.js"))).setup().get();
        // mInstance is private, so it is read by reflection; its instance id is needed both to
        // call module methods and to read their callbacks.
        Field page = PageActivity.class.getDeclaredField("mInstance");
        page.setAccessible(true);
        instance = (WXSDKInstance) page.get(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** JS calls uploadVideo; the picker's result comes back to the page as Android delivers it. */
    private void pick(int setting, String callbackId, int result, Uri uri) {
        // Builds the JSON argument array, e.g. pick(50, "small", ...) sends [50,"small"]; with -1
        // the uploads below succeed although the bytes are no real video, while 50 stops in
        // compression.
        WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "videoEvent", "uploadVideo",
                JSON.parseArray("[" + setting + ",\"" + callbackId + "\"]"));
        // The call must already have started the picker; taking it here removes it, so each pick
        // sees only its own request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        // The result goes back with the picker's own request code, and the data intent carries the
        // uri even when the result is RESULT_CANCELED.
        shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(uri));
    }

    /** Callbacks to the id, waiting until one with the given state arrives. */
    private List<Map<String, Object>> waitForState(String callbackId, int state) throws InterruptedException {
        // 500 rounds of 20 ms give up after about ten seconds; each idle runs whatever was posted
        // to the main looper meanwhile.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, Object>> sent = callbacks(callbackId);
            // Only the latest callback decides, so an earlier callback with the same state does
            // not end the wait.
            if (!sent.isEmpty() && sent.get(sent.size() - 1).get("state").equals(state)) return sent;
            Thread.sleep(20);
        }
        throw new AssertionError("no state " + state + " in " + callbacks(callbackId));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> callbacks(String callbackId) {
        List<Map<String, Object>> sent = new ArrayList<>();
        for (Object data : WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), callbackId)) {
            sent.add((Map<String, Object>) data);
        }
        return sent;
    }

    private File video(String name, int size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        byte[] bytes = new byte[size];
        // The byte cast wraps, giving 0..255 repeated, which no media decoder reads as a video.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void pickedVideoIsUploadedWithProgressAndTheServersUrl() throws Exception {
        File file = video("clip.mp4", 200 * 1024);
        // Registers the provider under the authority video.test, so the uri below resolves through
        // its _data column to the file just written.
        Robolectric.setupContentProvider(DataProvider.class, "video.test");
        Uri uri = Uri.parse("content://video.test/clip.mp4");
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://cdn/clip.mp4\"}"));
        pick(-1, "up", Activity.RESULT_OK, uri);

        List<Map<String, Object>> sent = waitForState("up", 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("/uploadvideo", request.getPath());
        // The body holds the whole file plus whatever the request wraps it in, so it must be
        // longer than the file.
        assertTrue(request.getBodySize() > file.length());
        Map<String, Object> done = sent.get(sent.size() - 1);
        assertEquals(100, done.get("percent"));
        assertEquals("http://cdn/clip.mp4", done.get("url"));
        // Upload progress fills 50..90, rising, and ends at 90 when the whole body is written.
        int last = 50;
        for (Map<String, Object> progress : sent.subList(0, sent.size() - 1)) {
            assertEquals(0, progress.get("state"));
            int percent = (Integer) progress.get("percent");
            assertTrue(percent >= last && percent <= 90);
            last = percent;
        }
        assertEquals(90, last);

        // A body that isn't JSON is answered with -1 and the toast checked below.
        server.enqueue(new MockResponse().setBody("<html>too large</html>"));
        pick(-1, "notJson", Activity.RESULT_OK, uri);
        waitForState("notJson", -1);
        assertEquals("上传失败，文件太大", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection fails and the module answers -1; tearDown's
        // shutdown then runs on a server already stopped.
        server.shutdown();
        pick(-1, "offline", Activity.RESULT_OK, uri);
        waitForState("offline", -1);
    }

    @Test
    public void compressionComesFirstAndItsFailureAnswersMinusOne() throws Exception {
        // Robolectric's media classes can't decode this file, so the compression fails.
        pick(50, "small", Activity.RESULT_OK, Uri.fromFile(video("clip.mp4", 4096)));
        List<Map<String, Object>> sent = waitForState("small", -1);
        // Exactly one callback, the failure, and no request show that nothing was uploaded after
        // the failed compression.
        assertEquals(1, sent.size());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void cancelledMissingOrOversizedPicksSendNothing() throws Exception {
        pick(-1, "cancelled", Activity.RESULT_CANCELED, Uri.fromFile(video("clip.mp4", 1024)));
        pick(-1, "missing", Activity.RESULT_OK, Uri.fromFile(new File(activity.getFilesDir(), "gone.mp4")));
        File big = new File(activity.getFilesDir(), "big.mp4");
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // Extends the file to 300 × 1024 × 1024 + 1 = 314,572,801 bytes without writing data,
            // one byte over the size that triggers the toast below.
            sparse.setLength(1024L * 1024 * 300 + 1);
        }
        pick(-1, "big", Activity.RESULT_OK, Uri.fromFile(big));
        assertEquals("视频不能超过300M!", ShadowToast.getTextOfLatestToast());
        // These picks send nothing, so there is no state to wait for; a fixed pause and one idle
        // give any late callback time to arrive before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks("cancelled").isEmpty() && callbacks("missing").isEmpty() && callbacks("big").isEmpty());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void contentWithoutAFileIsCopiedToTheCache() throws Exception {
        Uri uri = Uri.parse("content://other.app/media/shared.mp4");
        byte[] bytes = "not a file of ours".getBytes();
        // The resolver serves these bytes with no provider and no _data column, so the path can
        // only come from copying them into the cache under the last path segment.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        String copy = FileUtils.getFilePathByUri(activity, uri);
        assertEquals(new File(activity.getCacheDir(), "shared.mp4").getAbsolutePath(), copy);
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
    }

    /** A media provider that names its files (in the app's files folder) in the "_data" column. */
    public static class DataProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // Ignores projection, selection and order: every query gives one row naming the file
            // in the files folder after the uri's last path segment.
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
