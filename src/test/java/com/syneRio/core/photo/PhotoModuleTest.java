/*
 * Drives the photoEvent Weex module through the same bridge call the JS bundle makes, against a
 * page activity whose bundle and image uploads are both served by a local MockWebServer. Each test
 * registers a callback id or reads the page's global events, then plays the part of the gallery,
 * camera, crop or system camera by answering the page's started-for-result intents. It then polls
 * the main looper until the module's answer arrives. Visit pictures live in a SQLite table named
 * img, which helpers fill with rows and read back one column at a time.
 */
package com.syneRio.core.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oden.syd_camera.SydCameraActivity;
import com.oden.syd_camera.SydCropActivity;
import com.syneRio.core.Constant;
import com.syneRio.core.ENV;
import com.syneRio.core.PageActivity;
import com.syneRio.core.PictureGalley.ImagePagerActivity;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.common.SQLiteHelper;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** photoEvent jobs, called as the JS bundle calls them, with results delivered to the page as Android does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest {
    private MockWebServer server;
    private PageActivity page;
    private WXSDKInstance instance;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // GET requests are the page bundle load; every other request is treated as an image upload
        // and answered from its multipart body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getMethod().equals("GET")) {
                    return new MockResponse().setBody("// page bundle");
                }
                String body = request.getBody().readUtf8();
                // Any upload whose body contains the text fail gets a 500, which is how the
                // failed-upload test makes one file fail by naming it fail.jpg.
                if (body.contains("fail")) {
                    return new MockResponse().setResponseCode(500);
                }
                // With (?s) the dot also matches line breaks, so the whole multipart body is
                // replaced by the captured filename; a part with filename="a.jpg" yields
                // {"url":"img/a.jpg"}, and with no filename the whole body would stay in the URL.
                String name = body.replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1");
                return new MockResponse().setBody("{\"url\":\"img/" + name + "\"}");
            }
        });
        // Port 0 lets the system pick a free port on the loopback address; server.url below reads
        // back the chosen one.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // These are static fields, so they must be set before the page starts and they stay set
        // for later tests in the same process.
        Constant.IMG_UPLOAD_URL = server.url("/upload").toString();
        Constant.IMAGE_HOST = "http://images.test/";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("bundleUrl", server.url("/page.js").toString());
        page = Robolectric.buildActivity(PageActivity.class, open).setup().get();
        // The page keeps its Weex instance in a private field, so reflection is the only way to
        // get the instance id that bridge calls need.
        Field field = PageActivity.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        instance = (WXSDKInstance) field.get(page);
        // Camera permission is granted by default; tests that need the explanation dialog deny it
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers the empty provider under the media store authority so module queries against
        // it get a null cursor instead of an unknown-authority failure.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        db().delete("img", null, null); // the helper is a singleton that outlives a test
    }

    /** The device's media store, which Robolectric lacks: it holds no rows. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Object call(String method, Object... args) {
        // Arguments are wrapped in a JSONArray, as the JS bridge passes them; the return value is
        // whatever a synchronous module method returns, which getPhoto relies on.
        return WXBridgeManager.getInstance().callModuleMethod(instance.getInstanceId(), "photoEvent", method, new JSONArray(Arrays.asList(args)));
    }

    private List<Object> callbacks(String id) {
        // Returns the values delivered so far to that callback id; it stays empty until the module
        // answers.
        return WXBridgeManager.getInstance().getCallbacks(instance.getInstanceId(), id);
    }

    /**
     * Polls at most 1000 times with 10 ms sleeps, so about ten seconds, idling the main looper
     * each pass so results posted from worker threads run; a last idle and assertion fail the test
     * if the condition never turns true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a square width-by-width JPEG at quality 100 in the app's external Pictures directory;
     * the name may hold a subdirectory, hence mkdirs on the parent.
     */
    static File picture(String name, int width, boolean noise) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        // Seeded with 1 so the noise, and so the file size, are the same on every run.
        Random random = new Random(1);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < width; y++) {
                // ORing with Color.BLACK forces the alpha byte to 0xFF so each noise pixel is
                // opaque; random noise barely compresses, which is how a 400-pixel picture passes
                // 100 KB while a solid blue one stays tiny.
                bitmap.setPixel(x, y, noise ? random.nextInt() | Color.BLACK : Color.BLUE);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Clicks the choice of the bottom dialog that shows that title. */
    private void choose(String title) {
        // Each child of the items container is cast to TextView, so any other kind of child would
        // throw here.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_dialog_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + title);
    }

    /** Runs the started camera screen, presses its shutter and hands its result back to the page. */
    private void shootWithCamera() {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // The page must have started the bundled camera screen with this request code; a different
        // screen or code fails here.
        assertEquals(SydCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1501, started.requestCode);
        // The request intent is passed on so the page's onActivityResult sees the same request
        // code it started the camera with.
        deliver(Robolectric.buildActivity(SydCameraActivity.class, started.intent).setup().get(), "拍照", started.intent);
    }

    /**
     * Clicks the screen's button with that label, checks the screen finished itself, and replays
     * its result code and data to the page against the original request.
     */
    private void deliver(Activity screen, String button, Intent request) {
        clickButton(screen.getWindow().getDecorView(), button);
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        shadowOf(page).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Depth-first search for a TextView whose text equals the label; contentEquals compares
     * against any CharSequence, styled text included.
     */
    private static boolean clickButton(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // performClick returns false when the view has no click listener, so the search goes
            // on to later views with the same text.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static SQLiteDatabase db() {
        return SQLiteHelper.getInstance().getWritableDatabase();
    }

    /**
     * Every row gets meetId 3, state wait and an empty ossPath; value goes into the column named
     * by key as a blob for byte[] or as text otherwise, and any other type throws a
     * ClassCastException.
     */
    private static long insertRow(int uid, int serviceId, String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("serviceId", serviceId);
        values.put("meetId", 3);
        values.put("state", "wait");
        values.put("ossPath", "");
        if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else {
            values.put(key, (String) value);
        }
        // SQLiteDatabase.insert returns the new _id, or -1 if the insert failed.
        return db().insert("img", null, values);
    }

    private static String column(long id, String column) {
        // The column name is spliced into the SQL, so only the fixed names the tests pass may be
        // used; the id goes in as a bound argument.
        try (Cursor cursor = db().rawQuery("select " + column + " from img where _id = ?", new String[]{String.valueOf(id)})) {
            // A missing row gives null, so asserting null on _id shows a row was deleted.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void takePhotoAsksForTheCameraThenPicksFromTheGallery() throws Exception {
        // With the camera denied, takePhoto has to explain and ask before offering its choices.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Registers photos as the callback id the picked paths are delivered to, as read below.
        call("getIosPhoto", "photos");
        call("takePhoto", 3, false);
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20022, shadowOf(page).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not route the permission answer back by itself, so the grant is applied
        // and then the page's handler is called by hand.
        page.onRequestPermissionsResult(20022, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        choose("从相册中选取照片");
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is expected with request code 2 and ACTION_GET_CONTENT.
        assertEquals(2, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File small = picture("small.jpg", 20, false);
        File big = picture("big.jpg", 400, true);
        // The noisy 400-pixel JPEG has to be over 100 KB and the 20-pixel blue one is far below
        // it, so only one of the two should be replaced by a compressed copy.
        assertTrue(big.length() > 100 * 1024);
        Intent picked = new Intent();
        // A two-item ClipData is how a multi-select picker returns its choices; the label is left
        // empty.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(small));
        clip.addItem(new ClipData.Item(Uri.fromFile(big)));
        picked.setClipData(clip);
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        await(() -> !callbacks("photos").isEmpty());
        JSONObject answer = (JSONObject) callbacks("photos").get(0);
        assertEquals("ios", answer.get("type"));
        List<String> paths = (List<String>) answer.get("value");
        assertEquals(2, paths.size());
        // The same path list is also written to storage under IMG_LIST as a JSON array.
        WeexApplication.wxStorage.getItem("IMG_LIST", map -> assertEquals(paths, JSON.parseArray((String) map.get("data"), String.class)));
        assertTrue(paths.contains(small.getAbsolutePath()));
        // With two entries, 1 - index picks the other one: index 0 gives 1 and index 1 gives 0,
        // which is the big picture's replacement.
        File compressed = new File(paths.get(1 - paths.indexOf(small.getAbsolutePath())));
        // The replacement must be a real file smaller than the original.
        assertTrue(compressed.exists() && compressed.length() < big.length());
    }

    @Test
    public void takePhotoByConfigCropsTheCameraPicture() throws Exception {
        call("getIosPhoto", "cropped");
        // The config object carries maxNum 1 and quality 70.
        call("takePhotoByConfig", new JSONObject().fluentPut("maxNum", 1).fluentPut("quality", 70));
        choose("拍照并裁剪");
        shootWithCamera();
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1601, crop.requestCode);
        // The crop screen is handed the camera's file path, which must exist by then.
        String taken = crop.intent.getStringExtra("cropSrcPicPath");
        assertTrue(new File(taken).exists());
        deliver(Robolectric.buildActivity(SydCropActivity.class, crop.intent).setup().get(), "裁剪", crop.intent);

        await(() -> !callbacks("cropped").isEmpty());
        String path = ((List<String>) ((JSONObject) callbacks("cropped").get(0)).get("value")).get(0);
        // The answer is the cropped file, a new path, not the camera's original.
        assertFalse(path.equals(taken));
        assertTrue(new File(path).exists());
    }

    @Test
    public void systemCameraTypeTakesThePictureWithTheSystemCamera() throws Exception {
        // Storing SYSTEM under CAMERA_TYPE switches the module from the bundled camera screen to
        // the system camera intent.
        WeexApplication.wxStorage.setItem("CAMERA_TYPE", "SYSTEM", null);
        call("getIosPhoto", "system");
        call("takePhoto", 1, true);
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(3010, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI goes through the app's file provider authority.
        assertEquals("com.syneRio.core.fileProvider", output.getAuthority());
        // Plays the system camera by writing a 1600-pixel picture named after the URI's last
        // segment; the camera returns RESULT_OK with no data when EXTRA_OUTPUT is set, as below.
        File shot = picture("Pictures/" + output.getLastPathSegment(), 1600, false);
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);

        await(() -> !callbacks("system").isEmpty());
        String path = ((List<String>) ((JSONObject) callbacks("system").get(0)).get("value")).get(0);
        // The answer is a compress_ copy beside the shot, e.g. shot.jpg becomes compress_shot.jpg
        // in the same directory.
        assertEquals(new File(shot.getParent(), "compress_" + shot.getName()).getAbsolutePath(), path);
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // Decodes only the size so the check does not load the pixels.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        // The 1600-pixel shot comes back 1000 pixels wide.
        assertEquals(1000, bounds.outWidth);
    }

    @Test
    public void cancelledResultsAndMissingFieldsChangeNothing() throws Exception {
        call("getIosPhoto", "none");
        call("takePhoto", 1, true);
        // A cancelled camera result must not deliver anything to the none callback.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Unlike visit below, this object has no meetId, location or oldId, so the module only
        // shows the toast checked next and starts no camera.
        call("takePhotoOnly", new JSONObject().fluentPut("uid", 7).fluentPut("serviceId", 9).fluentPut("content", "visit"));
        assertEquals("拜访信息有误!请重试！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        // Gives any late result time to be posted before checking that none arrived.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks("none").isEmpty());
    }

    /**
     * A complete visit request; oldId names the row the new picture replaces, and the first call
     * passes 0.
     */
    private JSONObject visit(int oldId) {
        return new JSONObject().fluentPut("uid", 7).fluentPut("meetId", 3).fluentPut("serviceId", 9).fluentPut("content", "visit")
                .fluentPut("longitude", "120.1").fluentPut("latitude", "30.2").fluentPut("address", "Main St").fluentPut("oldId", oldId)
                .fluentPut("localPath", false);
    }

    @Test
    public void takePhotoOnlyStoresTheVisitPictureAndReplacesTheOldOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Camera denied, so the call first shows the explanation dialog, accepted on the next
        // line.
        call("takePhotoOnly", visit(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(20022, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shootWithCamera();
        // Each stored picture fires a takePhotoPool global event carrying the row's fields.
        List<Map<String, Object>> pool = instance.getGlobalEvents("takePhotoPool");
        assertEquals(1, pool.size());
        Map<String, Object> row = pool.get(0);
        assertEquals("wait", row.get("state"));
        assertEquals("visit", row.get("content"));
        // The row keeps the latitude, 30.2, under the key lan.
        assertEquals("30.2", row.get("lan"));
        // The picture travels inside the event as base64 text, and its EXIF data as a JSON string
        // with an imageWidth key.
        assertTrue(((String) row.get("base64")).length() > 100);
        assertTrue(JSONObject.parseObject((String) row.get("exif")).containsKey("imageWidth"));
        int first = (Integer) row.get("id");

        // Passing the first row's id as oldId must delete that row when the new picture is stored.
        call("takePhotoOnly", visit(first));
        shootWithCamera();
        pool = instance.getGlobalEvents("takePhotoPool");
        assertEquals(2, pool.size());
        assertNull(column(first, "_id"));
        // The new row is in the table with state wait.
        assertEquals("wait", column((Integer) pool.get(1).get("id"), "state"));
    }

    @Test
    public void getOfflinePhotosListsTheVisitRowsAndFallsBackForLostFiles() throws Exception {
        Constant.OVERDUE_IMG_URL = "http://images.test/overdue.png";
        // A string of 700 × 1024 copies of A; three such rows hold about 2.1 MB of text.
        String photo = new String(new char[700 * 1024]).replace('\0', 'A');
        for (int i = 0; i < 3; i++) {
            insertRow(7, 9, "base64", photo); // older rows, read past the cursor's first window
        }
        // A row whose local file exists.
        long kept = insertRow(7, 9, "localPath", "file://" + picture("kept.jpg", 40, true).getAbsolutePath());
        long encoded = insertRow(7, 9, "base64", "QUJD");
        // A row whose local file does not exist, to check the fallback URL.
        long lost = insertRow(7, 9, "localPath", "file:///sdcard/lost.jpg");
        insertRow(7, 9, "base64", "");
        // Another uid's row, which the uid-7 query below must not match.
        insertRow(8, 9, "base64", "QUJD");
        call("getOfflinePhotos", new JSONObject().fluentPut("uid", 7).fluentPut("serviceId", 9).fluentPut("meetId", 3).fluentPut("localPath", true), "offline");

        List<Map<String, Object>> rows = (List<Map<String, Object>>) callbacks("offline").get(0);
        assertEquals(6, rows.size());
        // The first three entries are the last three non-empty uid-7 rows in reverse insertion
        // order, so the later row with an empty base64 is not listed first.
        assertEquals(Arrays.asList((int) lost, (int) encoded, (int) kept), Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id"), rows.get(2).get("id")));
        assertEquals("http://images.test/overdue.png", rows.get(0).get("localPath"));
        // The fallback URL is also written to the lost row's ossPath, not only answered.
        assertEquals("http://images.test/overdue.png", column(lost, "ossPath"));

        // Every row here is still wait, so a query for state done finds none.
        call("getOfflinePhotos", new JSONObject().fluentPut("uid", 7).fluentPut("serviceId", 9).fluentPut("state", "done"), "done");
        assertTrue(((List<?>) callbacks("done").get(0)).isEmpty());
    }

    @Test
    public void uploadImgSendsTheStoredPictureAndMarksItDone() throws Exception {
        long id = insertRow(7, 9, "bytes", java.nio.file.Files.readAllBytes(picture("row.jpg", 30, true).toPath()));
        call("uploadImg", 7, 9, (int) id);
        // Upload runs off the main thread; the test waits until the row's state turns done.
        await(() -> "done".equals(column(id, "state")));
        List<Map<String, Object>> pool = instance.getGlobalEvents("uploadImgPool");
        assertEquals("success", pool.get(0).get("uploadStatus"));
        String ossPath = (String) pool.get(0).get("ossPath");
        // ossPath is the dispatcher's answer, img/ plus the uploaded filename.
        assertTrue(ossPath.startsWith("img/") && ossPath.endsWith(".jpg"));
        assertEquals(ossPath, column(id, "ossPath"));
        RecordedRequest upload = server.takeRequest();
        // The first recorded request may be the page bundle GET from setUp, so it is skipped to
        // reach the upload.
        upload = upload.getMethod().equals("POST") ? upload : server.takeRequest();
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));

        // An id with no row fails at once with uploadStatusStr noPhoto, with no upload and no
        // wait.
        call("uploadImg", 7, 9, 9999);
        pool = instance.getGlobalEvents("uploadImgPool");
        assertEquals("fail", pool.get(1).get("uploadStatus"));
        assertEquals("noPhoto", pool.get(1).get("uploadStatusStr"));
    }

    @Test
    public void getUrlByUploadImgSetsTheUrlButNotTheState() throws Exception {
        File file = picture("url.jpg", 30, true);
        long id = insertRow(7, 9, "localPath", "file://" + file.getAbsolutePath());
        call("getUrlByUploadImg", 7, 9, (int) id);
        // Only ossPath is set; the state stays wait and the local file is removed after upload.
        await(() -> column(id, "ossPath").startsWith("img/"));
        assertEquals("wait", column(id, "state"));
        assertFalse(file.exists());
    }

    @Test
    public void getPhotoUrlAnswersTheHostedUrlOfEachFile() throws Exception {
        File a = picture("a.jpg", 20, true);
        File b = picture("b.jpg", 20, true);
        // Passes the file paths, false and the callback id; the answer is a JSON array string of
        // hosted URLs in input order.
        call("getPhotoUrl", Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()), false, "urls");
        await(() -> !callbacks("urls").isEmpty());
        assertEquals(Arrays.asList("http://images.test/img/a.jpg", "http://images.test/img/b.jpg"), JSON.parseArray((String) callbacks("urls").get(0), String.class));
    }

    @Test
    public void getPhotoUrlLeavesOutFailedUploads() throws Exception {
        File ok = picture("ok.jpg", 20, true);
        File fail = picture("fail.jpg", 20, true);
        // fail.jpg's name in the upload body makes the dispatcher answer 500, so only ok.jpg's URL
        // comes back.
        call("getPhotoUrl", Arrays.asList(fail.getAbsolutePath(), ok.getAbsolutePath()), false, "some");
        await(() -> !callbacks("some").isEmpty());
        assertEquals(Arrays.asList("http://images.test/img/ok.jpg"), JSON.parseArray((String) callbacks("some").get(0), String.class));
    }

    @Test
    public void endUploadDeleteImgAndGetPhoto() {
        long id = insertRow(7, 9, "base64", "QUJD");
        // endUpload answers the end callback with status success and marks the row done.
        call("endUpload", 7, 9, (int) id, "end");
        assertEquals("success", ((Map<?, ?>) callbacks("end").get(0)).get("status"));
        assertEquals("done", column(id, "state"));
        call("deleteImg", (int) id);
        assertNull(column(id, "_id"));
        // getPhoto returns synchronously the storage key, IMG_LIST, under which the picked paths
        // are kept.
        Map<?, ?> photo = (Map<?, ?>) call("getPhoto");
        assertEquals("android", photo.get("type"));
        assertEquals("IMG_LIST", photo.get("value"));
    }

    @Test
    public void photoTransitionOpensThePagerOnThatPage() {
        // Passes two image objects and the index 1 of the one to show first.
        call("photoTransition", Arrays.asList(new JSONObject().fluentPut("url", "http://images.test/1.jpg"), new JSONObject().fluentPut("url", "http://images.test/2.jpg")), 1);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.image_pager)).getCurrentItem());
        // The indicator counts from one, so index 1 of two pictures reads 2/2.
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.image_pager_indicator)).getText().toString());
    }
}
