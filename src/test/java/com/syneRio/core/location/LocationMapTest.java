/*
 * These Robolectric tests start MainActivity with its home script served by a local MockWebServer.
 * They then create the "bubu-map" component on the resulting Weex instance through WXBridgeManager
 * and check how its attributes and listener callbacks drive the AMap view. ShadowAMap keeps camera
 * moves, the marker-click listener and the custom style in static fields so tests can inspect or
 * trigger them, and private WXMapComponent fields are read by reflection. Each test calls the
 * component's location, camera, geocode or POI callbacks directly, then reads back the events and
 * callbacks the bridge recorded for the instance.
 */
package com.syneRio.core.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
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
import com.syneRio.core.base.WeexApplication;
import com.syneRio.core.base.WeexBasicActivity;
import com.syneRio.core.common.SQLiteHelper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The bubu-map component as WeexApplication registers it, on the home page's instance. */
@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {

    /**
     * Only one response is ever queued, and the home page load takes it. A later request to this
     * server, such as the icon URL in aCameraMoveBeforeTheCentreIconHasLoadedMovesTheCircle, gets
     * no answer while the test runs.
     */
    private final MockWebServer home = new MockWebServer();
    /**
     * Set in setUp from WeexBasicActivity.mInstance. Its id keys every component creation, fired
     * event and callback lookup below.
     */
    private WXSDKInstance inst;

    @Before
    public void setUp() throws Exception {
        // Clears the static helper so a database helper left over from an earlier test is not
        // reused with this test's application.
        ReflectionHelpers.setStaticField(SQLiteHelper.class, "dbHelper", null);
        // Granted before the activity starts, so startup and the map's location features run with
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        home.enqueue(new MockResponse().setBody("home"));
        // Must be set before the activity is built, because the activity loads its page from this
        // URL during setup.
        Constant.MAIN_URL = home.url("/index.js").toString();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Read only after setup(), once the activity's lifecycle has produced the instance.
        inst = WeexBasicActivity.mInstance;
    }

    @After
    public void tearDown() throws Exception {
        home.shutdown();
    }

    /**
     * Builds the component by its registered tag. Callers pass a LinkedHashMap, so the attributes
     * reach the component in the order they were put.
     */
    private WXMapComponent map(Map<String, Object> attrs) {
        return (WXMapComponent) WXBridgeManager.getInstance().createComponent(inst.getInstanceId(), "bubu-map", attrs);
    }

    /**
     * The fields are joined by plain concatenation, so the name must not contain a quote. Every
     * point shares the "logo" icon at 20 by 20 with the "default" and "none" display types.
     */
    private static Object point(String name, double lat, double lng) {
        return JSON.parseObject("{\"name\":\"" + name + "\",\"latitude\":" + lat + ",\"longitude\":" + lng
                + ",\"icon\":\"logo\",\"icon_width\":20,\"icon_height\":20,\"showType\":\"default\",\"showPointType\":\"none\"}");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        Field field = WXMapComponent.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /**
     * Only the provider and coordinates are set. The error code keeps its default, which the tests
     * treat as a successful reading.
     */
    private static AMapLocation fix(double lat, double lng) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    @Implements(AMap.class)
    public static class ShadowAMap {
        static AMap.OnMarkerClickListener markerClick;
        static CustomMapStyleOptions style;
        static CameraUpdate moved;

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            moved = update;
        }

        @Implementation
        protected void setOnMarkerClickListener(AMap.OnMarkerClickListener listener) {
            markerClick = listener;
        }

        @Implementation
        protected void setCustomMapStyle(CustomMapStyleOptions options) {
            style = options;
        }
    }

    @Test
    @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
    public void propsReachTheMapAndPointsBecomeMarkers() throws Exception {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("model", 1);
        attrs.put("showLocationButton", false);
        attrs.put("showLocationPoint", true);
        attrs.put("mapType", AMap.MAP_TYPE_SATELLITE);
        attrs.put("mapStyle", "gray_hill.data");
        attrs.put("pointList", JSONArray.parseArray("[" + point("甲", 30.65, 104.06) + "," + point("乙", 30.66, 104.07) + "]"));
        WXMapComponent component = map(attrs);

        AMap aMap = component.getHostView().getaMap();
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        assertFalse(aMap.getUiSettings().isMyLocationButtonEnabled());
        assertTrue(aMap.isMyLocationEnabled());
        // The "model" attribute of 1 is expected to become my-location type 1.
        assertEquals(1, aMap.getMyLocationStyle().getMyLocationType());
        List<Marker> markers = field(component, "currMarkers");
        assertEquals(2, markers.size());
        assertEquals("乙", markers.get(1).getTitle());
        // The second point's snippet is "1", which matches its position in the list.
        assertEquals("1", markers.get(1).getSnippet());
        assertEquals(30.66, markers.get(1).getPosition().latitude, 1e-9);
        // mapStyle reads the style that the app copied from its assets at start.
        File style = new File(WeexApplication.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "data/gray_hill.data");
        assertTrue(style.isFile());
        assertEquals(style.getPath(), ShadowAMap.style.getStyleDataPath());
        // The extra style path is the main path with ".data" replaced, for example
        // ".../data/gray_hill.data" becomes ".../data/gray_hill_extra.data".
        assertEquals(style.getPath().replace(".data", "_extra.data"), ShadowAMap.style.getStyleExtraPath());
    }

    @Test
    public void aListAtTheDetailLimitBecomesOneOverlay() throws Exception {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("pointDetailLimit", 2);
        attrs.put("pointList", JSONArray.parseArray("[" + point("甲", 30.65, 104.06) + "," + point("乙", 30.66, 104.07) + "]"));
        WXMapComponent component = map(attrs);
        assertNotNull(component.multiPointOverlay);
        assertTrue(((List<?>) field(component, "currMarkers")).isEmpty());
    }

    @Test
    @Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
    public void theCircleIsDrawnAtTheFirstFixAndFollowsTheRadiusProp() throws Exception {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("circle", JSON.parseObject("{\"radius\":500,\"fillColor\":\"#88121212\",\"icon\":\"logo\",\"icon_width\":20,\"icon_height\":20}"));
        WXMapComponent component = map(attrs);
        AMapLocation failed = fix(0, 0);
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        // Cleared first because the static may still hold a move from an earlier test, and the
        // failed reading must not produce a new one.
        ShadowAMap.moved = null;
        component.onLocationChanged(failed);
        assertNull(ShadowAMap.moved);
        // The first reading without an error creates the circle centred on it, here at latitude
        // 30.65.
        component.onLocationChanged(fix(30.65, 104.06));
        Circle circle = field(component, "centerCircle");
        assertEquals(500, circle.getRadius(), 1e-9);
        assertEquals(30.65, circle.getCenter().latitude, 1e-9);
        // The "#AARRGGBB" string "#88121212" is expected as the int 0x88121212, with alpha in the
        // top byte.
        assertEquals(0x88121212, circle.getFillColor());
        assertNotNull(field(component, "centerCircleMarker"));
        // Calls the listener the component registered with AMap, as a tap on the centre marker
        // would. The component then fires "pointClick" with the name "self".
        ShadowAMap.markerClick.onMarkerClick(field(component, "centerCircleMarker"));
        Map<?, ?> clicked = (Map<?, ?>) WXSDKManager.getInstance()
                .getFiredEvents(inst.getInstanceId(), component.getRef(), "pointClick").get(0).get("data");
        assertEquals("self", clicked.get("name"));

        // A later addCircle with only a radius changes the existing Circle object, the same
        // reference read above. It also updates the stored radius field instead of drawing a
        // second circle.
        component.addCircle(JSON.parseObject("{\"radius\":800}"));
        assertEquals(800, circle.getRadius(), 1e-9);
        assertEquals(800, (int) (Integer) field(component, "radius"));
    }

    @Test
    public void aCameraMoveBeforeTheCentreIconHasLoadedMovesTheCircle() throws Exception {
        Map<String, Object> attrs = new LinkedHashMap<>();
        // The icon URL points at the home server, which has nothing queued for it, so the centre
        // icon is still loading when the camera moves.
        attrs.put("circle", JSON.parseObject("{\"radius\":500,\"icon\":\"" + home.url("/self.png") + "\",\"icon_width\":20,\"icon_height\":20}"));
        WXMapComponent component = map(attrs);
        component.onLocationChanged(fix(30.65, 104.06));
        // The camera settles at 30.66, and the circle follows that position rather than staying at
        // the 30.65 reading.
        component.onCameraChangeFinish(new CameraPosition(new LatLng(30.66, 104.07), 15, 0, 0));
        assertEquals(30.66, ((Circle) field(component, "centerCircle")).getCenter().latitude, 1e-9);
    }

    @Test
    public void theSelfPointIsShownWhenTheMapHasLoaded() {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("selfPoint", Collections.emptyMap());
        WXMapComponent component = map(attrs);
        // selfPoint, even an empty one, takes effect only at onMapLoaded. It enables the location
        // layer with type 6.
        component.onMapLoaded();
        AMap aMap = component.getHostView().getaMap();
        assertTrue(aMap.isMyLocationEnabled());
        assertEquals(6, aMap.getMyLocationStyle().getMyLocationType());
    }

    @Test
    public void theCentreAddressIsReportedWithTheZoomLevel() {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("zoomLevel", "15");
        WXMapComponent component = map(attrs);
        // A failing result code fires no "currAddress" event: the only event read below comes from
        // the later success.
        component.onRegeocodeSearched(null, 1804);
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("四川省成都市天府广场");
        address.setDistrict("青羊区");
        component.onRegeocodeSearched(new RegeocodeResult(
                new RegeocodeQuery(new LatLonPoint(30.65, 104.06), 500, GeocodeSearch.AMAP), address), 1000);

        Map<?, ?> data = (Map<?, ?>) WXSDKManager.getInstance()
                .getFiredEvents(inst.getInstanceId(), component.getRef(), "currAddress").get(0).get("data");
        assertEquals("四川省成都市天府广场", data.get("formattedAddress"));
        assertEquals("青羊区", data.get("district"));
        // The zoomLevel attribute was given as the string "15" but comes back as the integer 15.
        assertEquals(15, data.get("level"));
        // The "latitiude" key carries the query point's latitude, 30.65, not a value from the
        // address.
        assertEquals(30.65, (Double) data.get("latitiude"), 1e-9);
    }

    @Test
    public void searchPoiAsksAroundTheCentreAndAnswersTheCallback() throws Exception {
        WXMapComponent component = map(new LinkedHashMap<>());
        component.onCameraChangeFinish(new CameraPosition(new LatLng(30.65, 104.06), 15, 0, 0));
        // The method arguments are the search options followed by the callback id "poi".
        JSONArray args = JSONArray.parseArray("[{\"keyword\":\"咖啡\",\"city\":\"成都\",\"pageSize\":10},\"poi\"]");
        WXBridgeManager.getInstance().callComponentMethod(component, "searchPoi", args);

        PoiSearch search = field(component, "poisearch");
        assertEquals("咖啡", search.getQuery().getQueryString());
        assertEquals("成都", search.getQuery().getCity());
        assertEquals(10, search.getQuery().getPageSize());
        // The search bound is centred on the camera position that was set before the call.
        assertEquals(30.65, search.getBound().getCenter().getLatitude(), 1e-9);

        // A failure answers the same callback id with the result code, so the callbacks list gains
        // one entry per answer.
        component.onPoiSearched(null, 1804);
        Map<?, ?> failure = (Map<?, ?>) WXBridgeManager.getInstance().getCallbacks(inst.getInstanceId(), "poi").get(0);
        assertEquals(1804, failure.get("code"));
        ArrayList<PoiItem> items = new ArrayList<>();
        items.add(new PoiItem("B001", new LatLonPoint(30.651, 104.061), "咖啡馆", "人民南路1号"));
        // The paged result reports 25 items in pages of 10. The pageCount expected below is 25 /
        // 10 rounded up, which is 3.
        component.onPoiSearched(PoiResult.createPagedResult(search.getQuery(), search.getBound(), null, null, 10, 25, items), 1000);
        Map<?, ?> answer = (Map<?, ?>) WXBridgeManager.getInstance().getCallbacks(inst.getInstanceId(), "poi").get(1);
        Map<?, ?> first = (Map<?, ?>) ((List<?>) answer.get("data")).get(0);
        assertEquals("咖啡馆", first.get("name"));
        assertEquals("人民南路1号", first.get("address"));
        assertEquals(104.061, (Double) first.get("longitude"), 1e-9);
        assertEquals(3, ((Map<?, ?>) answer.get("extraData")).get("pageCount"));
    }
}
