/*
 * A Weex map component built on the AMap SDK: it hosts a WeexMapView and turns point lists sent
 * from JS into single view-based markers or, past a size limit, one multi-point overlay. It
 * reports clicks, the address under the map centre and POI search results back to JS. Once the map
 * has loaded, or location permission is granted, a one-shot location fix sets the self-location
 * style and moves the camera. When a circle prop was given, that fix also draws a circle and a
 * centre marker, which then follow the camera. Camera-finish events keep finalLocation and radius
 * current, and searchPoi uses both as the bounds of an async POI search.
 */
package com.syneRio.core.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.base.WeexApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.umcrash.UMCrash;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The component is its own camera, map-loaded, location, POI-search and reverse-geocode listener,
 * so every SDK callback lands on this instance and shares the fields below.
 */
public class WXMapComponent extends WXComponent<WeexMapView> implements AMap.OnCameraChangeListener, AMapLocationListener, AMap.OnMapLoadedListener, PoiSearch.OnPoiSearchListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Created in initComponentHostView; every prop setter and listener reaches the AMap through
     * it, so they depend on the host view having been built first.
     */
    WeexMapView mapView;
    WXSDKInstance wxInstance;
    private AMapLocationClient mlocationClient;
    /**
     * Starts as an empty map. Any non-null value lets initSelfPoint set the self-location style
     * and makes onLocationChanged centre on the fix; null skips both and centres on the first
     * marker instead.
     */
    private Map diySelfPointConfig = new HashMap();
    /**
     * Set by the circle prop; onLocationChanged and onCameraChangeFinish only do circle work while
     * it is true.
     */
    private boolean withCircle = false;
    /**
     * Guards addCircleAndCenterMarker so the circle and centre marker are created on the first
     * successful fix only, however many fixes arrive.
     */
    private boolean initCircle = false;
    private PoiSearch poisearch;
    /**
     * Camera target after the last finished move; doSearchPoi uses it as the search centre, so it
     * stays null until the camera has settled once.
     */
    private LatLonPoint finalLocation;
    /**
     * Circle settings from the circle prop; addCircleAndCenterMarker also writes name and
     * coordinates into this same map before turning it into the centre marker's point.
     */
    private Map circleConfig = new HashMap();
    private Circle centerCircle;//中心点气泡
    /**
     * Used for camera moves after a location fix and sent as level in currAddress; only the
     * zoomLevel prop updates it, not user zooming.
     */
    private int zoomLevel = 13;
    /**
     * Shared by the circle, the reverse-geocode query and the POI search bound; stays 0 until the
     * circle prop updates a live circle or the circle is first drawn (3000 when no radius is
     * given).
     */
    private int radius = 0;
    /**
     * Assigned in an icon-load callback, so it can still be null while the circle already exists.
     */
    private Marker centerCircleMarker;
    private GeocodeSearch geocodeSearch;
    /**
     * Filled from addMarkItem callbacks, which for url icons run only after Glide finishes, so the
     * list can grow after pointList has returned.
     */
    private List<Marker> currMarkers = Collections.<Marker>synchronizedList(new ArrayList<Marker>());
    /**
     * The list last passed to pointList; marker and multi-point snippets hold indexes into it,
     * which click handlers use to read the point back.
     */
    private List<JSONObject> lastPointList;
    /**
     * Only one id is kept, so a search result is delivered to whichever id searchPoi stored last.
     */
    private String doSearchPoiCallBackId;
    /**
     * Non-null after the first list that reaches pointDetailLimit; pointList removes it before
     * drawing a new list.
     */
    MultiPointOverlay multiPointOverlay = null;

    /**
     * Stays true until a grant arrives in onRequestPermissionsResult, and is set back to true on a
     * denial.
     */
    private boolean permissionCheck = true;
    /**
     * 所需的全部权限
     */
    protected String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Compared with the request code in onRequestPermissionsResult; other codes are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 0X5A;

    /**
     * Called once the marker view is ready to be turned into a bitmap, either at once or after a
     * Glide load ends.
     */
    private interface LoadImageCallBack {
        void call();
    }

    interface Callback {
        void onSuccess(boolean yes);
    }

    private Boolean checkPermissions(Activity activity) {
        AllowPermissions ap = new AllowPermissions();
        return ap.checkPermissions(activity, permissions);
    }

    /**
     * Returns true only when every entry is PERMISSION_GRANTED; an empty array therefore counts as
     * granted.
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            // Verify that each required permission has been granted, otherwise return false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * On a denial it shows a toast and finishes the host activity. On a grant it clears
     * permissionCheck and calls onMapLoaded itself, so location and the self-point style start
     * without waiting for another map-loaded event.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("111 requestCode " + requestCode);
        // Results for any other request code pass through to super only.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!verifyPermissions(grantResults)) {
                ToastCompat.makeText(getContext(), "很遗憾你把定位权限禁用了,请开启定位权限，并重新进入", ToastCompat.LENGTH_SHORT).show();
                permissionCheck = true;
                ((Activity) wxInstance.getContext()).finish();
            } else {
                ToastCompat.makeText(getContext(), "定位权限开启成功，请重新进入", ToastCompat.LENGTH_SHORT).show();
                permissionCheck = false;
                // Safe to repeat: initLocation destroys any earlier client before creating a new
                // one.
                onMapLoaded();
            }
        }
    }

    public WXMapComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
        wxInstance = instance;
    }

    public WXMapComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        wxInstance = instance;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
    }


    @Override
    protected WeexMapView initComponentHostView(@NonNull Context context) {
        // Privacy consent is set before the map view and its location client are built, since the
        // location SDK expects it before use.
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        mapView = new WeexMapView(context);
        initMapView();
        // Only checks while permissionCheck is true; it becomes false once a grant arrives. The map
        // exists first: an answer can come at once (another request pending), and it loads the map.
        if (permissionCheck) {
            checkPermissions((Activity) getContext());
        }
        return mapView;
    }

    /**
     * Registers all map listeners in one place. The click handlers rely on marker snippets to find
     * their point data, via pointOf or lastPointList.
     */
    void initMapView() {
        mapView.getaMap().setOnCameraChangeListener(this);
        mapView.getaMap().setOnMapLoadedListener(this);
        // If the geocoder cannot be built, the error is logged to UMCrash and geocodeSearch stays
        // null.
        try {
            geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
            UMCrash.generateCustomLog(e, "WXMAP_ERROR");
        }


        mapView.getaMap().getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
        mapView.getaMap().getUiSettings().setZoomControlsEnabled(false);

        // Multi-point items carry their index in lastPointList as the snippet (see pointList), so
        // the clicked item maps straight back to the JS point.
        mapView.getaMap().setOnMultiPointClickListener(new AMap.OnMultiPointClickListener() {
            @Override
            public boolean onPointClick(MultiPointItem multiPointItem) {
                WXSDKManager.getInstance().fireEvent(wxInstance.getInstanceId(), getRef(), "pointClick", new HashMap<String, Object>() {
                    {
                        put("data", lastPointList.get(Integer.parseInt(multiPointItem.getSnippet())));
                    }
                });
                // Returning false leaves the SDK's own click handling in place, unlike the marker
                // listener below.
                return false;
            }
        });


        // Markers with showType "click" rebuild their icon on each click before the pointClick
        // event fires with the same point data.
        mapView.getaMap().setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker point) {
                if (point.getSnippet() != null) {
                    JSONObject pointObject = pointOf(point.getSnippet());
                    String showType = pointObject.getString("showType");
                    // The toggle alternates. For a click-type point without showText, the first
                    // render hides the text and stores showText=true; the first click then shows
                    // it and stores false, and so on.
                    if (showType != null && showType.equals("click")) {
                        // A fresh view is inflated because the old bitmap cannot be edited;
                        // buildIconView fills it and the callback swaps the marker icon.
                        LinearLayout markIconView = (LinearLayout) LayoutInflater.from(wxInstance.getContext()).inflate(R.layout.icon, null);
                        buildIconView(pointObject, markIconView, new LoadImageCallBack() {
                            @Override
                            public void call() {
                                point.setIcon(BitmapDescriptorFactory.fromView(markIconView));
                            }
                        });
                    }

                }

                WXSDKManager.getInstance().fireEvent(wxInstance.getInstanceId(), getRef(), "pointClick", new HashMap<String, Object>() {
                    {
                        put("data", pointOf(point.getSnippet()));
                    }
                });
                // Returning true consumes the click, so the SDK does not run its default marker
                // behaviour on top of this event.
                return true;
            }
        });

        // The info window sends the same pointClick payload as a marker click.
        mapView.getaMap().setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker point) {
                WXSDKManager.getInstance().fireEvent(wxInstance.getInstanceId(), getRef(), "pointClick", new HashMap<String, Object>() {
                    {
                        put("data", pointOf(point.getSnippet()));
                    }
                });
            }
        });

    }


    /**
     * The centre marker's snippet is its point as JSON text; the other markers' snippets index
     * lastPointList.
     */
    private JSONObject pointOf(String snippet) {
        // Example: a snippet "3" returns lastPointList.get(3), while a snippet "{...}" is parsed
        // into a new object each call.
        return snippet.startsWith("{") ? JSON.parseObject(snippet) : lastPointList.get(Integer.parseInt(snippet));
    }

    @WXComponentProp(name = "model")
    public void setMapModel(int model) {
        mapView.setMapModel(model);
    }

    @WXComponentProp(name = "showLocationButton")
    public void showLocationButton(boolean yes) {
        mapView.showLocationButton(yes);
    }

    @WXComponentProp(name = "showLocationPoint")
    public void showLocationPoint(boolean yes) {
        mapView.showLocationPoint(yes);
    }


    private int lastPointDetailLimit = -1;
    private int pointDetailLimit = 300;

    /**
     * The first call only records the limit. Example: limit 300 first, then 100 later; the stored
     * first value stays 300, so 100 differs and the last list is redrawn with the new threshold.
     */
    @WXComponentProp(name = "pointDetailLimit")
    public void pointDetailLimit(int limit) {
        if (this.lastPointDetailLimit == -1) {
            this.lastPointDetailLimit = limit;
        }
        this.pointDetailLimit = limit;
        if (this.lastPointDetailLimit != this.pointDetailLimit) {
            pointList(this.lastPointList);
        }

    }

    /**
     * Each call replaces the whole set: old markers and overlay go, then the list is drawn as
     * single markers if it is under pointDetailLimit, otherwise as one multi-point overlay.
     */
    @WXComponentProp(name = "pointList")
    public void pointList(List<JSONObject> pointList) {
        this.lastPointList = pointList;
        // Markers are removed from the map before the list is cleared, so none are left on screen
        // untracked.
        for (int i = 0; i < currMarkers.size(); i++) {
            currMarkers.get(i).remove();
        }
        this.currMarkers.clear();
        if (this.multiPointOverlay != null) {
            this.multiPointOverlay.remove();
        }



        // Strictly less than. With the default 300, a list of 299 points gives 299 markers, while
        // 300 points go to the overlay.
        if (pointList.size() < pointDetailLimit) {
            for (int i = 0; i < pointList.size(); i++) {
                JSONObject point = pointList.get(i);
                try {
                    // Each point's index becomes its snippet. An exception while building one
                    // point is reported to Bugly and the loop moves on to the next point.
                    addMarkItem(point, i, new AddMarkCallBack() {
                        @Override
                        public void call(Marker marker) {
                            currMarkers.add(marker);

                        }
                    });
                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                }
            }

        } else {
            MultiPointOverlayOptions overlayOptions = new MultiPointOverlayOptions();
            // The first point alone picks the icon for the whole overlay: showPointType "none", or
            // no such key, gives mini_logo, and any other value gives bigblue.
            if (pointList != null && pointList.size() > 0) {
                JSONObject pointObject = pointList.get(0);
                if (pointObject.containsKey("showPointType")) {
                    if (String.valueOf(pointObject.get("showPointType")).equals("none")) {
                        overlayOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mini_logo));//海量点设置图标
                    } else {
                        overlayOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.bigblue));//海量点设置图标
                    }
                } else {
                    overlayOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.mini_logo));//海量点设置图标
                }

            }


            // A 0.5/0.5 anchor centres each icon on its coordinate.
            overlayOptions.anchor(0.5f, 0.5f);//海量点设置锚点
            multiPointOverlay = mapView.getaMap().addMultiPointOverlay(overlayOptions);

            List<MultiPointItem> multiPointItemList = new ArrayList<>();
            for (int i = 0; i < pointList.size(); i++) {
                JSONObject point = pointList.get(i);

                double latitude = Double.parseDouble(String.valueOf(point.get("latitude")));
                double longitude = Double.parseDouble(String.valueOf(point.get("longitude")));

                // Points with a latitude or longitude of zero or below are skipped, but items keep
                // their original index as the snippet, so clicks still find the right entry.
                if (latitude > 0 && longitude > 0) {
                    MultiPointItem multiPointItem = new MultiPointItem(new LatLng(latitude, longitude));
                    multiPointItem.setSnippet(String.valueOf(i));
                    multiPointItemList.add(multiPointItem);
                }


            }
            multiPointOverlay.setItems(multiPointItemList);


        }
    }


    @WXComponentProp(name = "mapStyle")
    public void mapStyle(String mapStyle) {
        // The style file is read from data/<mapStyle> under the app's external Downloads
        // directory.
        String strStyleData = WeexApplication.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/data/" + mapStyle;
        mapView.getaMap().setMapCustomEnable(true);
        mapView.getaMap().setCustomMapStylePath(strStyleData);

        // The extra file sits beside the style file with its extension swapped. Example:
        // .../data/night.data becomes .../data/night_extra.data.
        String strStyleExtraData = strStyleData.substring(0, strStyleData.lastIndexOf(".")) + "_extra.data";

        //添加扩展数据文件时才需要使用
        mapView.getaMap().setCustomMapStyle(new CustomMapStyleOptions().setEnable(true).setStyleDataPath(strStyleData).setStyleExtraPath(strStyleExtraData));

    }


    /**
     * Before the first fix this only stores the config for addCircleAndCenterMarker. Once the
     * circle exists, a new radius takes effect at once and is also used for later geocode and POI
     * queries.
     */
    @WXComponentProp(name = "circle")
    public void addCircle(Map circleConfig) {
        this.withCircle = true;
        this.circleConfig = circleConfig;
        //动态变化
        if (this.centerCircle != null) {
            this.centerCircle.setRadius(Double.parseDouble(String.valueOf(circleConfig.get("radius"))));
            this.radius = Integer.parseInt(String.valueOf(circleConfig.get("radius")));
        }

    }


    @WXComponentProp(name = "selfPoint")
    public void selfPoint(Map diySelfPointConfig) {
        this.diySelfPointConfig = diySelfPointConfig;

    }

    /**
     * Takes the level as a string and parses it to an int; a non-numeric value throws before the
     * camera moves.
     */
    @WXComponentProp(name = "zoomLevel")
    public void zoomLevel(String zoomLevel) {
        this.zoomLevel = Integer.parseInt(zoomLevel);
        mapView.getaMap().moveCamera(CameraUpdateFactory.zoomTo(Integer.parseInt(zoomLevel)));
    }

    @WXComponentProp(name = "mapType")
    public void setMapType(int mapType) {
        mapView.setMapType(mapType);
    }


    /**
     * Runs on the UI thread; the result comes back later through onPoiSearched using the stored
     * callback id.
     */
    @JSMethod(uiThread = true)
    public void searchPoi(Map params, String callbackId) {
        this.doSearchPoiCallBackId = callbackId;
        doSearchPoi(params);
    }


    /**
     * Only acts when longitude is present, and latitude is then parsed as well, so both keys must
     * be sent together.
     */
    @JSMethod(uiThread = true)
    public void setCenter(Map center) {
        if (center != null && center.containsKey("longitude")) {
            double longitude = Double.parseDouble(String.valueOf(center.get("longitude")));
            double latitude = Double.parseDouble(String.valueOf(center.get("latitude")));
            mapView.getaMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }


    /**
     * Sets up a single high-accuracy fix with address lookup, a 30 s network timeout and no cached
     * location; the result arrives in onLocationChanged.
     */
    private void initLocation() {
        if (mlocationClient != null) {
            // Any previous client is destroyed first, so repeated calls from onMapLoaded leave
            // only one client running.
            mlocationClient.onDestroy();
        }
        try {
            mlocationClient = new AMapLocationClient(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置定位监听
        mlocationClient.setLocationListener(this);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度模式
        mLocationOption.setHttpTimeOut(30000);//设置网络请求超时时间
        mLocationOption.setNeedAddress(true);
        mLocationOption.setLocationCacheEnable(false);//不使用缓存定位
        mLocationOption.setOnceLocation(true);//只定位一次
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();// 启动定位
    }


    /**
     * Shows the user's own location using FOLLOW_NO_CENTER, so the map does not recentre on its
     * own; camera moves are left to onLocationChanged.
     */
    private void initSelfPoint() {
        if (this.diySelfPointConfig != null) {
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            // A transparent stroke and fill hide the accuracy circle around the self point.
            myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
            myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);


            //添加自己点标注

            if (this.diySelfPointConfig.containsKey("icon")) {
                LinearLayout markIconView = (LinearLayout) LayoutInflater.from(wxInstance.getContext()).inflate(R.layout.icon, null);
                CircleImageView markIcon = new CircleImageView(wxInstance.getContext());
                markIcon.setLayoutParams(new LinearLayout.LayoutParams(dip2px(Integer.parseInt(String.valueOf(this.diySelfPointConfig.get("icon_width")))), dip2px(Integer.parseInt(String.valueOf(this.diySelfPointConfig.get("icon_height"))))));
                markIcon.setImageResource(R.mipmap.logo);
                markIconView.addView(markIcon);
                loadIconToMarkerByUrl(markIcon, String.valueOf(this.diySelfPointConfig.get("icon")), new LoadImageCallBack() {
                    @Override
                    public void call() {
                        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromView(markIconView));//设置定位自己的图标
                        mapView.getaMap().setMyLocationStyle(myLocationStyle);
                    }
                });

            } else {
                mapView.getaMap().setMyLocationStyle(myLocationStyle);
            }


            // Enabled straight away, so for a url icon the SDK's default style shows until the
            // load callback applies the custom one.
            mapView.getaMap().setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位


        }

    }


    /**
     * The marker is added only inside the icon callback, so for url icons it appears after the
     * image loads and the caller's callback gets the marker at that later time.
     */
    public void addMarkItem(JSONObject point, int flagIndex, AddMarkCallBack addMarkCallBack) {
        LinearLayout markIconView = (LinearLayout) LayoutInflater.from(wxInstance.getContext()).inflate(R.layout.icon, null);

        LatLng latLng = new LatLng(Double.parseDouble(String.valueOf(point.get("latitude"))), Double.parseDouble(String.valueOf(point.get("longitude"))));


        final MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.title(String.valueOf(point.get("name")));
        //保证区分点
        if (flagIndex > -1) {
            markerOption.snippet(String.valueOf(flagIndex));
        } else {
            markerOption.snippet(point.toJSONString());
        }

        markerOption.draggable(false);


        buildIconView(point, markIconView, new LoadImageCallBack() {
            @Override
            public void call() {
                markerOption.icon(BitmapDescriptorFactory.fromView(markIconView));
                if (addMarkCallBack != null) {
                    Marker marker = mapView.getaMap().addMarker(markerOption);
                    addMarkCallBack.call(marker);
                } else {
                    mapView.getaMap().addMarker(markerOption);
                }

            }
        });


    }


    /**
     * Fills markIconView with an optional name label and then the icon layout, and calls the
     * callback once the view can be snapshotted. icon_width and icon_height are required for every
     * point.
     */
    private void buildIconView(JSONObject point, LinearLayout markIconView, LoadImageCallBack loadImageCallBack) {
        //点文字部分
        TextView markTextView;
        String showType = String.valueOf(point.get("showType"));
        // Labels exist only for showType "default" or "click"; any other value, including a
        // missing one, gets just the icon.
        if (showType.equals("default") || showType.equals("click")) {


            // Defaults when the keys are absent: a translucent dark background, light text, size
            // 16 and 18 px padding.
            String bgColor = point.containsKey("bgColor") ? String.valueOf(point.get("bgColor")) : "#99121212";
            // A click-type point hides its label by default and a default-type point shows it,
            // unless showText says otherwise.
            Boolean showText = point.containsKey("showText") ? point.getBoolean("showText") : !showType.equals("click");
            String textColor = point.containsKey("textColor") ? String.valueOf(point.get("textColor")) : "#efefef";

            float textSize = point.containsKey("textSize") ? Float.parseFloat(String.valueOf(point.get("textSize"))) : 16;
            int padding = point.containsKey("padding") ? Integer.parseInt(String.valueOf(point.get("padding"))) : 18;


            if (showText) {
                markTextView = new TextView(wxInstance.getContext());
                markTextView.setPadding(padding, padding, padding, padding);
                markTextView.setText(String.valueOf(point.get("name")));
                markTextView.setId(1000);
                markTextView.setTextSize(textSize);
                markTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                markTextView.setBackgroundColor(decode(bgColor));
                markTextView.setTextColor(decode(textColor));
                markTextView.setVisibility(View.VISIBLE);
                markIconView.addView(markTextView);
            }
            // Writes the opposite value back into the point, which is what makes the next click
            // show or hide the label.
            if (showType.equals("click")) {
                point.put("showText", !showText);
            }


        }
        //结束点文字部分


        //点环形图标部分
        ImageView markIconRing;

        //图标构造方式
        String iconType = String.valueOf(point.get("icon")).toLowerCase().contains("logo") ? "logo" : "url";
        if (point.containsKey("iconType")) {
            iconType = String.valueOf(point.get("iconType"));
        }

        //图标文字内容部分
        String iconText = point.containsKey("iconText") ? String.valueOf(point.get("iconText")) : "";


        // "water" loads a drawable named by the icon key (default "blue"), "url" leaves the image
        // empty for Glide to fill, and "logo" or any unknown type uses the logo resource.
        switch (iconType) {
            case "logo":
                markIconRing = new CircleImageView(wxInstance.getContext());
                markIconRing.setImageResource(R.mipmap.logo);
                break;
            case "water":
                String iconName = point.containsKey("icon") ? String.valueOf(point.get("icon")) : "blue";
                markIconRing = new ImageView(wxInstance.getContext());
                markIconRing.setImageResource(wxInstance.getContext().getResources().getIdentifier(iconName, "drawable", wxInstance.getContext().getPackageName()));
                break;
            case "url":
                markIconRing = new CircleImageView(wxInstance.getContext());
                break;
            default:
                markIconRing = new CircleImageView(wxInstance.getContext());
                markIconRing.setImageResource(R.mipmap.logo);
        }


        // Both the ring and its RelativeLayout take the point's icon size in dp, so an overlaid
        // iconText is centred on the icon itself.
        markIconRing.setLayoutParams(new RelativeLayout.LayoutParams(dip2px(Integer.parseInt(String.valueOf(point.get("icon_width")))), dip2px(Integer.parseInt(String.valueOf(point.get("icon_height"))))));
        //end点图标部分


        RelativeLayout iconLayout = new RelativeLayout(wxInstance.getContext());
        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(dip2px(Integer.parseInt(String.valueOf(point.get("icon_width")))), dip2px(Integer.parseInt(String.valueOf(point.get("icon_height"))))));
        iconLayout.addView(markIconRing);

        // iconText is drawn centred over the icon in the fixed colour resource, with 14 as the
        // default size.
        if (!iconText.equals("")) {
            int iconTextSize = point.containsKey("iconTextSize") ? Integer.parseInt(String.valueOf(point.get("iconTextSize"))) : 14;
            //点图标部分文字
            TextView markIconRingTextView = new TextView(wxInstance.getContext());
            markIconRingTextView.setText(iconText);
            markIconRingTextView.setTextSize(iconTextSize);
            markIconRingTextView.setTextColor(wxInstance.getContext().getResources().getColor(R.color.fff));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            markIconRingTextView.setLayoutParams(lp);
            iconLayout.addView(markIconRingTextView);
            markIconRingTextView.setPadding(0, 0, 5, 25);
        }


        markIconView.addView(iconLayout);
        // Only url icons wait for a network load; all other types call back at once.
        if (iconType.equals("url")) {
            loadIconToMarkerByUrl(markIconRing, String.valueOf(point.get("icon")), loadImageCallBack);
        } else {
            loadImageCallBack.call();
        }


    }

    /**
     * Calls the callback after the bitmap is set and also after a failed load, so the marker is
     * still added; on failure the view keeps whatever image it already had.
     */
    private void loadIconToMarkerByUrl(ImageView markIconRing, String iconUrl, LoadImageCallBack loadImageCallBack) {
        Glide.with(wxInstance.getContext())
                .asBitmap()
                .load(iconUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        markIconRing.setImageBitmap(resource);
                        loadImageCallBack.call();


                    }

                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        loadImageCallBack.call();
                    }
                });
    }


    /**
     * Runs on the first successful fix when a circle prop was given. It draws the circle around
     * the fix and adds a centre marker built from the circle config, which therefore also needs
     * icon_width and icon_height.
     */
    private void addCircleAndCenterMarker(Double latitude, Double longitude) {
        if (this.initCircle == false) {
            this.initCircle = true;
            CircleOptions circleOptions = new CircleOptions();
            Map circleConfig = this.circleConfig;


            circleOptions.center(new LatLng(latitude, longitude));

            // Radius defaults to 3000 and the fill to a translucent dark colour when the config
            // omits them.
            if (circleConfig.containsKey("radius")) {
                this.radius = Integer.parseInt(String.valueOf(circleConfig.get("radius")));
                circleOptions.radius(this.radius);
            } else {
                this.radius = 3000;
                circleOptions.radius(3000);
            }

            if (circleConfig.containsKey("fillColor")) {
                circleOptions.fillColor(decode(String.valueOf(circleConfig.get("fillColor"))));
            } else {
                circleOptions.fillColor(decode("#88121212"));
            }


            // The stroke is set only when the config has the stockColor or stockWidth keys;
            // otherwise the SDK defaults remain.
            if (circleConfig.containsKey("stockColor")) {
                circleOptions.strokeColor(decode(String.valueOf(circleConfig.get("stockColor"))));
            }


            if (circleConfig.containsKey("stockWidth")) {
                circleOptions.strokeWidth(Integer.parseInt(String.valueOf(circleConfig.get("stockWidth"))));
            }

            this.centerCircle = mapView.getaMap().addCircle(circleOptions);


            // The coordinates and the name "self" are written into the stored config, then a JSON
            // round trip turns it into the JSONObject that addMarkItem expects.
            circleConfig.put("name", "self");
            circleConfig.put("longitude", longitude);
            circleConfig.put("latitude", latitude);

            JSONObject pointItem = JSON.parseObject(JSON.toJSONString(circleConfig));


            addMarkItem(pointItem, -100, new AddMarkCallBack() {
                @Override
                public void call(Marker marker) {
                    // The marker is pinned to the fix's screen pixel once its icon is ready;
                    // onCameraChangeFinish later moves it to each new camera target.
                    Point point = mapView.getaMap().getProjection().toScreenLocation(new LatLng(latitude, longitude));
                    marker.setPositionByPixels(point.x, point.y);//固定在屏幕上的像素位置
                    centerCircleMarker = marker;

                }
            });


        }
    }


    /**
     * Missing keys default to an empty keyword, code and city, a page size of 50 and page 1. The
     * search is bounded by a circle of radius metres around finalLocation, so it relies on the
     * camera having settled and the circle being set.
     */
    private void doSearchPoi(Map searchData) {

        String keyword = searchData.containsKey("keyword") ? String.valueOf(searchData.get("keyword")) : "";
        String code = searchData.containsKey("code") ? String.valueOf(searchData.get("code")) : "";
        String city = searchData.containsKey("city") ? String.valueOf(searchData.get("city")) : "";
        int pageSize = searchData.containsKey("pageSize") ? Integer.parseInt(String.valueOf(searchData.get("pageSize"))) : 50;
        int pageNum = searchData.containsKey("pageNum") ? Integer.parseInt(String.valueOf(searchData.get("pageNum"))) : 1;


        PoiSearch.Query query = new PoiSearch.Query(keyword, code, city);

        query.setPageSize(pageSize);
        query.setPageNum(pageNum);
        query.setDistanceSort(true);//是否按距离排序
        try {
            poisearch = new PoiSearch(getContext(), query);
            poisearch.setOnPoiSearchListener(this);
            poisearch.setBound(new PoiSearch.SearchBound(this.finalLocation, this.radius, true));//设置以经纬度为中心
            // Results arrive asynchronously in onPoiSearched; an exception while building the
            // search is swallowed and no callback is sent.
            poisearch.searchPOIAsyn();
        } catch (Exception e) {

        }
    }


    /**
     * Divides by screen density and rounds half up. Example: 60 px at density 3.0 gives 20 dp.
     */
    public int px2dip(int pxValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Multiplies by density and adds 0.5 before truncating. Example: 15 dp at density 2.75 gives
     * 41.25 + 0.5, which truncates to 41 px.
     */
    public int dip2px(int dip) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5);
    }


    /**
     * Accepts "#RRGGBB" as opaque or "#AARRGGBB" with alpha first. Example: "#99121212" gives
     * alpha 0x99 (153) and red, green and blue 0x12. Any other length returns 0, which is fully
     * transparent.
     */
    private static int decode(String codeStr) {
        if (codeStr.length() == 7) {
            int color = Integer.decode(codeStr);
            return Color.argb(255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        } else if (codeStr.length() == 9) {
            int colorAlpha = Integer.decode("#" + codeStr.substring(1, 3));
            int color = Integer.decode("#" + codeStr.substring(3, 9));
            return Color.argb(colorAlpha & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        } else {
            return 0;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Each settled move records the new centre for POI search. In circle mode it also starts a
     * reverse geocode of the centre and moves the circle and centre marker to it.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        this.finalLocation = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);

        if (this.withCircle && this.centerCircle != null) {
            LatLonPoint latLonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
            // The current radius is passed as the query range, so a larger circle lets the
            // geocoder match farther afield.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, this.radius, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
            this.centerCircle.setCenter(cameraPosition.target);
            // The marker is set only once its icon has loaded.
            if (centerCircleMarker != null) {
                centerCircleMarker.setPosition(cameraPosition.target);
            }
        }

    }


    /**
     * The location client is released after the base teardown so it cannot call back into a
     * destroyed component.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * Called by the map when loading ends and again from onRequestPermissionsResult after a grant;
     * each call starts a fresh one-shot fix and reapplies the self-point style.
     */
    @Override
    public void onMapLoaded() {
        initLocation();
        initSelfPoint();
    }


    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }


    /**
     * Failed or empty results are dropped silently; otherwise the address parts are sent to JS as
     * a currAddress event, together with the current zoom level and the queried point.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        if (rCode != AMapException.CODE_AMAP_SUCCESS || regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null) {
            return;
        }
        String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
        // The centre is wrapped in a PoiItem so the event's coordinates and address fields come
        // from one object.
        PoiItem poiItem = new PoiItem("ID", regeocodeResult.getRegeocodeQuery().getPoint(), "当前位置", address);
        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
        final Map currAddress = new HashMap();
        currAddress.put("formattedAddress", address);
        currAddress.put("address", poiItem.getSnippet());
        currAddress.put("city", poiItem.getCityName());
        currAddress.put("citycode", poiItem.getCityCode());
        currAddress.put("district", regeocodeAddress.getDistrict());
        currAddress.put("adcode", poiItem.getAdCode());
        currAddress.put("township", regeocodeAddress.getTownship());
        currAddress.put("neighborhood", regeocodeAddress.getNeighborhood());
        currAddress.put("building", regeocodeAddress.getBuilding());
        currAddress.put("level", this.zoomLevel);
        currAddress.put("longitude", poiItem.getLatLonPoint().getLongitude());
        currAddress.put("latitiude", poiItem.getLatLonPoint().getLatitude());
        WXSDKManager.getInstance().fireEvent(wxInstance.getInstanceId(), getRef(), "currAddress", new HashMap<String, Object>() {
            {
                put("data", currAddress);
            }
        });

    }


    /**
     * Either way the stored callback id receives exactly one answer: an empty data list plus the
     * error code, or the mapped POIs plus the page count.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int code) {
        if (code != AMapException.CODE_AMAP_SUCCESS || poiResult == null) {
            WXSDKManager.getInstance().callback(wxInstance.getInstanceId(), this.doSearchPoiCallBackId, new HashMap<String, Object>() {
                {
                    put("data", new ArrayList<>());
                    put("code", code);
                }
            });
            return;
        }
        List<PoiItem> poiItems = poiResult.getPois();

        final List<Map> pointItemList = new ArrayList<>();
        // Each PoiItem becomes a flat map; title and photos are sent under two keys each, and
        // gridcode carries the same value as district.
        for (PoiItem poiItem : poiItems) {
            Map item = new HashMap();
            item.put("address", poiItem.getSnippet());
            item.put("uid", poiItem.getPoiId());
            item.put("name", poiItem.getTitle());
            item.put("type", poiItem.getTypeDes());
            item.put("typecode", poiItem.getTypeCode());
            item.put("tel", poiItem.getTel());
            item.put("distance", poiItem.getDistance());
            item.put("parkingType", poiItem.getParkingType());
            item.put("shopID", poiItem.getShopID());
            item.put("postcode", poiItem.getPostcode());
            item.put("longitude", poiItem.getLatLonPoint().getLongitude());
            item.put("latitude", poiItem.getLatLonPoint().getLatitude());
            item.put("website", poiItem.getWebsite());
            item.put("email", poiItem.getEmail());
            item.put("province", poiItem.getProvinceName());
            item.put("pcode", poiItem.getProvinceCode());
            item.put("city", poiItem.getCityName());
            item.put("citycode", poiItem.getCityCode());
            item.put("district", poiItem.getAdName());
            item.put("adcode", poiItem.getAdCode());
            item.put("gridcode", poiItem.getAdName());
            item.put("direction", poiItem.getDirection());
            item.put("businessArea", poiItem.getBusinessArea());
            item.put("images", poiItem.getPhotos());

            item.put("title", poiItem.getTitle());
            item.put("url", poiItem.getPhotos());


            pointItemList.add(item);
        }


        WXSDKManager.getInstance().callback(wxInstance.getInstanceId(), this.doSearchPoiCallBackId, new HashMap<String, Object>() {
            {
                //成功返回data数据
                put("data", pointItemList);
                put("extraData", new HashMap() {{
                    put("pageCount", poiResult.getPageCount());
                }});


            }
        });


    }


    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }


    /**
     * A successful fix draws the circle (once) when a circle prop is set; a failed one is only
     * logged. The camera step after that runs either way.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            // addCircleAndCenterMarker ignores every call after the first, so later fixes leave
            // the circle where the camera has moved it.
            if (this.withCircle) {
                addCircleAndCenterMarker(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }


        } else {
            //定位失败
            Log.e("AmapErr", "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
        }

        // diySelfPointConfig starts as an empty map, so unless the prop sets it to null the camera
        // follows a successful fix; otherwise it moves to the first marker, if any.
        if (this.diySelfPointConfig != null) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                mapView.getaMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), zoomLevel));
            }
        } else if (currMarkers.size() > 0) {
            // With a null self-point config, the camera goes to the first marker added so far,
            // which for url icons may not have loaded yet.
            mapView.getaMap().moveCamera(CameraUpdateFactory.newLatLngZoom(currMarkers.get(0).getPosition(), zoomLevel));
        }


    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
    }

    public static void updatePrivacyShow(Context context, boolean show, boolean contains) {
    }

    /**
     * Receives each marker only after addMarkItem has put it on the map.
     */
    private interface AddMarkCallBack {
        void call(Marker marker);
    }


}
