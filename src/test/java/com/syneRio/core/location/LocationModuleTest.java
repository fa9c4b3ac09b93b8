/*
 * These Robolectric tests cover the "locationEvent" module on the home page's Weex instance,
 * calling it through WXBridgeManager.callModuleMethod and reading answers from the bridge's
 * recorded callbacks and the instance's global events. Location readings reach the module through
 * its private inner AMapLocationListener, which is constructed by reflection. Alarms, started and
 * stopped services, and started activities are inspected through Robolectric shadows. A second
 * MockWebServer receives the track upload and track query requests. LocationService keeps static
 * state (upload URL, token, recorded points), so tests set it before use and tearDown resets part
 * of it. The location picker and track activities are also driven directly with built intents.
 */
package com.syneRio.core.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.syneRio.core.Constant;
import com.syneRio.core.MainActivity;
import com.syneRio.core.R;
import com.syneRio.core.base.WeexBasicActivity;
import com.syneRio.core.common.SQLiteHelper;
import com.syneRio.core.location.search.LocationActivity;
import com.syneRio.core.module.GeolocationCenterModule;
import com.syneRio.core.module.LocationCenterModule;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** locationEvent as WeexApplication registers it, called on the home page's instance. */
@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer home = new MockWebServer();
    /**
     * A server separate from home, so the home page load cannot consume the responses queued for
     * upload or track tests.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WXSDKInstance inst;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "dbHelper", null);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        home.enqueue(new MockResponse().setBody("home"));
        Constant.MAIN_URL = home.url("/index.js").toString();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        inst = WeexBasicActivity.mInstance;
        // Startup may start services or activities. Clearing them lets getNextStartedService and
        // getNextStartedActivity in a test see only what that test triggered.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        home.shutdown();
        server.shutdown();
        // LocationService's static upload URL and recorded points would otherwise carry into the
        // next test.
        LocationService.locationUrl = "";
        LocationService.locationData.clear();
    }

    /**
     * Arguments are passed in the given order as a JSONArray. The module method's return value, if
     * any, is returned.
     */
    private Object call(String method, Object... args) {
        return WXBridgeManager.getInstance().callModuleMethod(inst.getInstanceId(), "locationEvent", method,
                new JSONArray(Arrays.asList(args)));
    }

    private List<Object> callbacks(String id) {
        return WXBridgeManager.getInstance().getCallbacks(inst.getInstanceId(), id);
    }

    /**
     * Address parts are applied only when exactly five strings are given, in the order province,
     * city, district, street, description. Otherwise they stay unset. Tests pass literal "null",
     * "(null)" and "" to check how the module cleans them.
     */
    private static AMapLocation fix(double lat, double lng, float accuracy, String... address) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        if (address.length == 5) {
            fix.setProvince(address[0]);
            fix.setCity(address[1]);
            fix.setDistrict(address[2]);
            fix.setStreet(address[3]);
            fix.setDescription(address[4]);
        }
        return fix;
    }

    /** Hands a fix to the module's own AMap listener, as the location client does. */
    private void feed(boolean multiple, AMapLocation fix) throws Exception {
        // The listener is a non-static inner class, so its constructor takes the enclosing module
        // first, then the tag and the multiple flag. Each call builds a fresh listener around the
        // module instance that is already registered.
        Class<?> cls = Class.forName(LocationCenterModule.class.getName() + "$AMapLocationListener");
        Constructor<?> constructor = cls.getDeclaredConstructor(LocationCenterModule.class, String.class, boolean.class);
        constructor.setAccessible(true);
        AMapLocationListener listener = (AMapLocationListener) constructor.newInstance(
                inst.getModule("locationEvent"), LocationCenterModule.ONCE_LOCATION_TAG, multiple);
        listener.onLocationChanged(fix);
    }

    /** The scheduled alarm whose intent has this action (null: starts LongRunningService). */
    private PendingIntent alarm(String action) {
        // Returns the first scheduled alarm that matches. With a null action the match is by the
        // intent's component class instead of its action, and the result is null when nothing
        // matches.
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action == null ? intent.getComponent() != null
                    && LongRunningService.class.getName().equals(intent.getComponent().getClassName())
                    : action.equals(intent.getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with a 100 ms sleep and a main-looper idle each time, about 10 s
        // in all. On timeout it returns quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void currentLocationAnswersTheCallbackWithTheCleanedFix() throws Exception {
        // Also checks that the "geolocation" module name is registered to GeolocationCenterModule.
        assertEquals(GeolocationCenterModule.class, WXSDKEngine.getModuleClass("geolocation"));
        call("getCurrentLocation", "sign", "cb");
        // The city "(null)" and the description "null" are dropped. addressDetail joins province,
        // district and street into "四川省武侯区人民南路", while address is the street alone.
        feed(false, fix(30.65, 104.06, 20f, "四川省", "(null)", "武侯区", "人民南路", "null"));

        Map<?, ?> answer = (Map<?, ?>) callbacks("cb").get(0);
        assertEquals("sign", answer.get("type"));
        assertEquals("人民南路", answer.get("address"));
        assertEquals("四川省武侯区人民南路", answer.get("addressDetail"));
        // Coordinates come back as strings, not numbers.
        assertEquals("104.06", answer.get("longitude"));
        assertEquals("30.65", answer.get("latitude"));
    }

    @Test
    public void aFailedFixAnswersMinusOne() throws Exception {
        call("getCurrentLocation", "sign", "cb");
        AMapLocation failed = fix(0, 0, 0);
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        feed(false, failed);

        Map<?, ?> answer = (Map<?, ?>) callbacks("cb").get(0);
        // A reading with an error code still answers once, with "-1" strings for both coordinates
        // and the request's type.
        assertEquals("-1", answer.get("longitude"));
        assertEquals("-1", answer.get("latitude"));
        assertEquals("sign", answer.get("type"));
    }

    @Implements(GeocodeSearch.class)
    public static class ShadowGeocodeSearch {
        static RegeocodeQuery query;
        static GeocodeSearch.OnGeocodeSearchListener listener;

        @Implementation
        protected void getFromLocationAsyn(RegeocodeQuery regeocodeQuery) {
            query = regeocodeQuery;
        }

        @Implementation
        protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener searchListener) {
            listener = searchListener;
        }
    }

    @Test
    @Config(shadows = ShadowGeocodeSearch.class, instrumentedPackages = "com.amap.api.services.geocoder")
    public void anEmptyAddressIsFilledByReverseGeocoding() throws Exception {
        call("getCurrentLocation", "sign", "cb");
        // All five address parts are empty or "null"-like, so no callback is sent yet. Instead, a
        // reverse geocode is asked for at the reading's own point.
        feed(false, fix(30.65, 104.06, 20f, "null", "", "(null)", null, ""));
        assertTrue(callbacks("cb").isEmpty());
        assertEquals(30.65, ShadowGeocodeSearch.query.getPoint().getLatitude(), 1e-9);
        assertEquals(104.06, ShadowGeocodeSearch.query.getPoint().getLongitude(), 1e-9);

        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("四川省成都市武侯区(null)人民南路四段null");
        // The literal "(null)" and "null" are removed from the formatted address. The cleaned text
        // becomes both address and addressDetail.
        ShadowGeocodeSearch.listener.onRegeocodeSearched(new RegeocodeResult(ShadowGeocodeSearch.query, address), 1000);

        Map<?, ?> answer = (Map<?, ?>) callbacks("cb").get(0);
        assertEquals("四川省成都市武侯区人民南路四段", answer.get("address"));
        assertEquals("四川省成都市武侯区人民南路四段", answer.get("addressDetail"));

        // A failed reverse geocode still answers with the fix.
        call("getCurrentLocation", "sign", "cb2");
        feed(false, fix(30.66, 104.07, 20f, "", "", "", "", ""));
        // A null result with a failing code still answers the second callback with the reading's
        // coordinates.
        ShadowGeocodeSearch.listener.onRegeocodeSearched(null, 1804);
        assertEquals("104.07", ((Map<?, ?>) callbacks("cb2").get(0)).get("longitude"));
    }

    @Test
    public void withoutPermissionOnlyTheToastShows() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        call("getCurrentLocation", "sign", "cb");
        // Only the toast appears. No callback is sent and, from the shown assertions, no location
        // request is answered.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("定位权限"));
        assertTrue(callbacks("cb").isEmpty());
    }

    @Test
    public void getLocationSendsTheMostAccurateOfFiveFixes() throws Exception {
        call("getLocation", "patrol");
        float[] accuracy = {30, 10, 50, 20, 40};
        // No event may be sent before all five readings have arrived.
        for (int i = 0; i < accuracy.length; i++) {
            assertTrue(inst.getGlobalEvents("currLocationInfo").isEmpty());
            feed(true, fix(30.65, 104.06, accuracy[i], "四川省", "成都市", "", "街道" + i, ""));
        }
        List<Map<String, Object>> events = inst.getGlobalEvents("currLocationInfo");
        assertEquals(1, events.size());
        // Smaller accuracy values win. The lowest of {30, 10, 50, 20, 40} is 10 at index 1, so the
        // event carries "街道1".
        assertEquals("街道1", events.get(0).get("address"));
        assertEquals("patrol", events.get(0).get("type"));
    }

    @Test
    public void getLocationFallsBackToTheBestFixAfterTheWait() throws Exception {
        call("getLocation", "patrol");
        feed(true, fix(30.61, 104.06, 30, "四川省", "成都市", "", "甲", ""));
        // With only two readings, no event is sent at once.
        feed(true, fix(30.62, 104.06, 10, "四川省", "成都市", "", "乙", ""));
        assertTrue(inst.getGlobalEvents("currLocationInfo").isEmpty());
        // After four seconds with no more readings, the module sends the better of the two,
        // accuracy 10, whose street is "乙".
        Thread.sleep(4000);
        assertEquals("乙", inst.getGlobalEvents("currLocationInfo").get(0).get("address"));
    }

    @Test
    public void carLocationRecordsFixesApartWhileRecordingAndStopClearsAll() throws Exception {
        LocationService.lastLocation = fix(1, 1, 5);
        JSONObject options = new JSONObject();
        options.put("INTERVAL", 5000);
        options.put("TIME", 1000);
        options.put("DISTANCE", 15);
        call("startCarLocal", options);
        // The DISTANCE option becomes LocationService.Distance, the minimum gap in metres between
        // kept points.
        assertEquals(15, LocationService.Distance);

        // The LOCATION_CLOCK alarm reaches the receiver, which starts the service.
        alarm("LOCATION_CLOCK").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Robolectric only records the service start, so the service is built and started by hand
        // to get its listener.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        service.locationListener.onLocationChanged(fix(30.0, 104.0, 5));
        service.locationListener.onLocationChanged(fix(30.0001, 104.0, 5));   // ~11 m: dropped
        // The gap is measured from the last kept point, 30.0, so the two rejected-then-accepted
        // steps are 0.0001° ≈ 11 m and 0.00015° ≈ 17 m. Measuring from 30.0001 would give only
        // about 6 m.
        service.locationListener.onLocationChanged(fix(30.00015, 104.0, 5));  // ~17 m: kept
        call("pauseLocation");
        // A reading made while paused is not recorded.
        service.locationListener.onLocationChanged(fix(30.01, 104.0, 5));
        call("goonCarLocation");
        // After resuming, the same point is recorded about 1.1 km from the last kept one. That
        // gives three points: 30.0, 30.00015 and 30.01.
        service.locationListener.onLocationChanged(fix(30.01, 104.0, 5));
        assertEquals(3, LocationService.locationData.size());
        assertEquals(3, LocationService.locationPathData.size());
        assertEquals(30.00015, (Double) LocationService.locationData.get(1).get("latitude"), 1e-9);
        // Each kept point stores its distance from the previous kept point, here at least the 15 m
        // threshold.
        assertTrue((Double) LocationService.locationData.get(1).get("distance") >= 15);
        call("sendEventLocationData");
        List<Map<String, Object>> sent = inst.getGlobalEvents("currLocationInfo");
        // The latest "currLocationInfo" event carries the three recorded points as LOCATION_LIST.
        assertEquals(3, ((List<?>) sent.get(sent.size() - 1).get("LOCATION_LIST")).size());

        call("stopCarLocal");
        // Stopping clears both the point list and the path list.
        assertTrue(LocationService.locationData.isEmpty());
        assertTrue(LocationService.locationPathData.isEmpty());
        // LongRunningService is stopped before LocationService.
        assertEquals(LongRunningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The close broadcast reaches the receiver, which stops the service again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withAnUploadUrlTheRecordedFixesAreSentAndSentAgainLater() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // The URL and token are static and must be set before startCarLocal for the upload path to
        // be taken.
        LocationService.locationUrl = server.url("/track").toString();
        LocationService.token = "tk";
        JSONObject options = new JSONObject();
        options.put("INTERVAL", 5000);
        options.put("TIME", 1000);
        options.put("DISTANCE", 15);
        call("startCarLocal", options);
        // With an upload URL, starting records the LongRunningService start.
        assertEquals(LongRunningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A point is put straight into the shared list so the upload has something to send.
        LocationService.locationData.add(JSON.parseObject("{\"latitude\":30.65,\"longitude\":104.06}"));

        Robolectric.buildService(LongRunningService.class).create().startCommand(0, 1);
        // Waits up to 10 s for the upload request, and fails on a null request if none arrives.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // The request body is JSON holding the token and the recorded points as LOCATION_LIST.
        JSONObject body = JSON.parseObject(request.getBody().readUtf8());
        assertEquals("tk", body.getString("token"));
        assertEquals(104.06, body.getJSONArray("LOCATION_LIST").getJSONObject(0).getDoubleValue("longitude"), 1e-9);
        // After the upload, an alarm aimed at LongRunningService is scheduled, which repeats the
        // upload later.
        assertNotNull(alarm(null));
    }

    @Test
    public void navigationNamesBaiduAndAmapIntents() {
        call("getLocalMapName", "names");
        // The answer is a String array of the two supported map names, in this order.
        assertArrayEquals(new String[]{"百度地图", "高德地图"}, (String[]) callbacks("names").get(0));

        JSONObject target = JSON.parseObject("{\"name\":\"百度地图\",\"lat\":\"30.65\",\"lon\":\"104.06\",\"address\":\"天府广场\"}");
        call("toNavigation", target);
        Intent baidu = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        String data = baidu.getDataString();
        // Takes the text between "latlng:" (7 characters, hence +7) and "|name:", then splits it
        // at the comma into latitude and longitude.
        String[] latLng = data.substring(data.indexOf("latlng:") + 7, data.indexOf("|name:")).split(",");
        // The GCJ-02 point in BD-09, latitude first.
        assertEquals(30.656159, Double.parseDouble(latLng[0]), 1e-6);
        assertEquals(104.066464, Double.parseDouble(latLng[1]), 1e-6);

        target.put("name", "高德地图");
        call("toNavigation", target);
        Intent amap = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        // The AMap intent keeps the given coordinates unconverted, as dlat and dlon.
        assertTrue(amap.getDataString().contains("dlat=30.65&dlon=104.06&dname="));
        // getQueryParameter decodes the destination name, so it matches the original text.
        assertEquals("天府广场", amap.getData().getQueryParameter("dname"));

        // With activity checking on, the intent no longer resolves because no such app is
        // installed. The module then shows the not-installed toast instead of starting anything.
        shadowOf(app).checkActivities(true);
        call("toNavigation", target);
        assertEquals("未检测到高德地图!请先安装!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenPoiComesBackAsTheGetLocationEvent() {
        // The arguments are longitude first, then latitude.
        call("getLocationDetailWithLocation", "104.06", "30.65");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationCenterModule.ONCE_LOCATION_RETURN_CODE, started.requestCode);
        // The picker is built from the exact intent the module started, so its extras match what
        // the module sent.
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        PoiSearch nearby = ReflectionHelpers.getField(picker, "poisearch");
        // A nearby POI search starts on creation with a fixed category string.
        assertEquals("030000|050000|060000|070000|170000", nearby.getQuery().getCategory());

        // A failed reverse geocode adds no row. The row checked below comes only from the
        // successful one.
        picker.onRegeocodeSearched(null, 1804);
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("四川省成都市天府广场");
        picker.onRegeocodeSearched(new RegeocodeResult(
                new RegeocodeQuery(new LatLonPoint(30.65, 104.06), 500, GeocodeSearch.AMAP), address), 1000);
        ListView list = picker.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("当前位置", ((TextView) row.findViewById(R.id.poiTitle)).getText().toString());
        // The current-location row is first and starts checked.
        assertEquals(View.VISIBLE, row.findViewById(R.id.poiChecked).getVisibility());
        picker.findViewById(R.id.checkinbtn).performClick();
        // With a point chosen, pressing the check-in button finishes the picker.
        assertTrue(picker.isFinishing());

        ShadowActivity shadowPicker = shadowOf(picker);
        // Hands the picker's result back to the home activity under the original request. The
        // module turns that result into the "getLocation" global event.
        shadowOf(activity).receiveResult(started.intent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        // The event's "location" value is a JSON string, not an object, so it is parsed again
        // here.
        JSONObject location = JSON.parseObject((String) inst.getGlobalEvents("getLocation").get(0).get("location"));
        assertEquals("当前位置", location.getString("title"));
        assertEquals("四川省成都市天府广场", location.getString("snippet"));
    }

    @Test
    public void onlyTheLatestSearchFillsThePickersList() {
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class).setup().get();
        TextView keyword = picker.findViewById(R.id.editText);
        keyword.setText("咖");
        PoiSearch first = ReflectionHelpers.getField(picker, "poisearch");
        // Each text change starts a new PoiSearch, so first and latest are different objects.
        keyword.setText("咖啡");
        PoiSearch latest = ReflectionHelpers.getField(picker, "poisearch");
        ArrayList<PoiItem> old = new ArrayList<>();
        old.add(new PoiItem("A", new LatLonPoint(30.65, 104.06), "咖喱屋", ""));
        ArrayList<PoiItem> items = new ArrayList<>();
        items.add(new PoiItem("B", new LatLonPoint(30.66, 104.07), "咖啡馆", ""));
        picker.onPoiSearched(PoiResult.createPagedResult(latest.getQuery(), latest.getBound(), null, null, 20, 1, items), 1000);
        picker.onPoiSearched(PoiResult.createPagedResult(latest.getQuery(), latest.getBound(), null, null, 20, 1, items), 1000);
        // The result for the older query arrives last and is ignored. The latest result, delivered
        // twice, appears only once, giving one row.
        picker.onPoiSearched(PoiResult.createPagedResult(first.getQuery(), first.getBound(), null, null, 20, 1, old), 1000);

        ListView list = picker.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("咖啡馆", ((PoiItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void checkinBeforeAnyPointKeepsThePickerOpen() {
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // With no point yet, check-in shows a toast and the picker is not finished.
        picker.findViewById(R.id.checkinbtn).performClick();
        assertFalse(picker.isFinishing());
        assertEquals("请定位后重试，定位中。。。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localMapShowsTheDaysTrackFromTheGivenUrl() throws Exception {
        // The one queued response holds two track points.
        server.enqueue(new MockResponse().setBody(
                "{\"data\":[{\"longitude\":104.06,\"latitude\":30.65},{\"longitude\":104.07,\"latitude\":30.66}]}"));
        JSONObject params = new JSONObject();
        params.put("token", "tk");
        params.put("URL", server.url("/track").toString());
        params.put("UID", "u9");
        params.put("DAY_TIME", "2024-05-01");
        // The upper-case keys in params are read by the module and sent on to the track screen.
        call("showLocalMap", params);

        Intent next = shadowOf(app).getNextStartedActivity();
        // The track screen is the search package's MainActivity, not the app's own.
        assertEquals(com.syneRio.core.location.search.MainActivity.class.getName(), next.getComponent().getClassName());
        Activity track = Robolectric.buildActivity(com.syneRio.core.location.search.MainActivity.class, next).setup().get();
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // The track request is a form body with lower-case keys token, uid and day_time, in that
        // order.
        assertEquals("token=tk&uid=u9&day_time=2024-05-01", body);
        TextView info = track.findViewById(R.id.trackInfo);
        // The response is handled asynchronously, so the test waits until the info text shows the
        // point count.
        idleUntil(() -> info.getText().toString().contains("个点"));
        // The info text joins the day, "共", the number of returned points (2) and "个点".
        assertEquals("2024-05-01 共 2 个点", info.getText().toString());
    }
}
