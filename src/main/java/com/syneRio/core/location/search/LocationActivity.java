/*
 * Lets the user pick a location on an AMap map and return it as a PoiItem to the calling activity.
 * The start point comes from "lat"/"lng" intent extras, or else from a single fresh location fix,
 * and firstLocation then centres the map and searches nearby places. A pin stays fixed at the
 * screen centre, and each finished camera move records the centre as the check-in point. It also
 * requests a reverse geocode for that point and a nearby POI search, and both results land in the
 * shared resultData list shown by the adapter. A keyword box runs its own searches, tapping a row
 * recentres the map, and the check-in button returns finalData.
 */
package com.syneRio.core.location.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.module.LocationCenterModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.umcrash.UMCrash;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * All map, location, POI, geocoder and click callbacks arrive on this one instance and coordinate
 * only through the fields below.
 */
public class LocationActivity extends Activity implements
        AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, AMapLocationListener, PoiSearch.OnPoiSearchListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private MapView mapView;
    private AMap aMap;
    private AMapLocationClient mlocationClient;

    /**
     * Follows the map centre after every finished camera move, and is set to the own position in
     * firstLocation.
     */
    private LatLng checkinpoint; //签到点
    private Button locbtn;
    private TextView checkinbtn;
    /**
     * Set only in firstLocation; keyword searches use it as the centre of their 30 km bound, so
     * before a fix they run without a bound.
     */
    private LatLng mlocation;//自身位置
    private WifiManager mWifiManager;
    /**
     * Passed to the adapter once in init and afterwards only changed in place, each change
     * followed by notifyDataSetChanged.
     */
    private List<PoiItem> resultData;
    private ListView listView;
    private SearchResultAdapter searchResultAdapter;
    private Marker locationMarker;
    /**
     * Each flag is set just before a programmatic camera move, so that onCameraChangeFinish keeps
     * the list highlight; that method then clears it.
     */
    private boolean isItemClickAction;
    private boolean isLocationAction;
    /**
     * The most recent search; onPoiSearched compares each reply's query and bound with it to drop
     * stale replies.
     */
    private PoiSearch poisearch;
    private EditText editText;
    /**
     * Null until firstLocation runs; onCameraChangeFinish searches only once it is set, so drags
     * before the first fix trigger no search.
     */
    private LatLonPoint searchLatlonPoint;
    GeocodeSearch geocodeSearch;//地理编码搜索实现类
    /**
     * The item that check-in returns: the reverse-geocoded centre row, a tapped row, or an item
     * built from checkinpoint in checkin.
     */
    PoiItem finalData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_poi);
        mapView = findViewById(R.id.map);
        // The map view gets the saved state before its map is fetched in init.
        mapView.onCreate(savedInstanceState);
        resultData = new ArrayList<>();
        // Privacy consent is recorded before init and initLocation build any AMap client.
        AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        // init runs first because firstLocation, reached below, moves the camera through aMap.
        init();
        try {
            initLocation();
            String lng = getIntent().getStringExtra("lng");
            String lat = getIntent().getStringExtra("lat");
            System.out.println(lng + " _ " + lat);
            // Missing or blank extras start a live fix; otherwise, for example, lat "31.2" and lng
            // "121.4" give firstLocation(31.2, 121.4), and a non-numeric value throws
            // NumberFormatException into the catch below.
            if (lng == null || lat == null || lng.trim().length() <= 0 || lat.trim().length() <= 0) {
                startLocation();
            } else {
                firstLocation(Double.parseDouble(lat), Double.parseDouble(lng));
            }
        } catch (Exception e) {
            // Failures from building the client or parsing the extras are reported to both crash
            // services and shown as a long toast; the activity stays open without a start point.
            e.printStackTrace();
            //bugly
            CrashReport.postCatchedException(e);
            //umeng
            UMCrash.generateCustomLog(e, "LOCATION_ERROR");
            ToastCompat.makeText(this, e.getMessage(), ToastCompat.LENGTH_LONG).show();
        }
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // Keeps an existing map object, so repeated calls don't refetch it.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapLoadedListener(this);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        listView = findViewById(R.id.listview);
        searchResultAdapter = new SearchResultAdapter(this);
        searchResultAdapter.setData(resultData);
        listView.setAdapter(searchResultAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        locbtn = findViewById(R.id.locbtn);
        locbtn.setOnClickListener(this);
        checkinbtn = findViewById(R.id.checkinbtn);
        checkinbtn.setOnClickListener(this);
        try {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
        }

        //输入搜索关键字
        editText = findViewById(R.id.editText);
        // Every edit starts a new keyword search, including when the box is cleared; each one
        // replaces poisearch, so only the newest reply is shown.
        TextWatcher textWatcher = new TextWatcher() {//为edittext设置监听事件
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                doSearchQuery(keyword);//按关键字搜索
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };
        editText.addTextChangedListener(textWatcher);
        // Shows the soft keyboard when the box gains focus and hides it when focus leaves.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {//为edittext设置焦点监听，当得到焦点时弹出输入法
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) LocationActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(v,
                            InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager inputManager = (InputMethodManager) LocationActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * 初始化定位
     */
    private void initLocation() throws Exception {
        AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        //初始化client
        mlocationClient = new AMapLocationClient(this.getApplicationContext());

        // 设置定位回调监听
        mlocationClient.setLocationListener(this);
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getOption() {
        // A new option is built on each startLocation call: one high-accuracy fix with address, no
        // cache, and a 30 s network timeout.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度模式
        option.setHttpTimeOut(30000);//设置网络请求超时时间为30秒
        option.setNeedAddress(true);
        option.setLocationCacheEnable(false);
        // One-shot mode gives a single onLocationChanged per startLocation, so the locate button
        // and checkin each ask for exactly one fresh fix.
        option.setOnceLocation(true);
        return option;
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // 设置定位参数
        mlocationClient.setLocationOption(getOption());
        // 启动定位
        mlocationClient.startLocation();

    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        // Nulling the client makes a second call do nothing.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }


    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(final CameraPosition cameraPosition) {
        // A user drag sets neither flag, and the new centre no longer matches any row, so the
        // highlight is cleared.
        if (!isItemClickAction && !isLocationAction) {
            searchResultAdapter.setSelectedPosition(-1);
            searchResultAdapter.notifyDataSetChanged();
        }

        if (isItemClickAction) {
            isItemClickAction = false;
        }

        if (isLocationAction) {
            isLocationAction = false;
        }
        // The point under the centre pin becomes what check-in returns.
        checkinpoint = cameraPosition.target;
        // Taps stay blocked until a first fix exists; after that they are re-enabled at the end of
        // this method, and a POI reply can block them again.
        clickAble = false;
        if (searchLatlonPoint != null) {
            // After a row tap, query is false, so the camera move from that tap does not re-search
            // and replace the list the user picked from; it is then reset so later moves search
            // again.
            if (query) {
                LatLonPoint searchLatlonPoint = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                // The reverse geocode adds a current-position row at the head, and the POI search
                // refills the list within 500 m of the new centre.
                getAddressByLatlng(cameraPosition.target);
                doSearchQueryAround(searchLatlonPoint);
            }
            query = true;
            clickAble = true;
        }
    }

    @Override
    public void onMapLoaded() {
        // The marker is added once the map has loaded, when projecting the camera target to screen
        // pixels is possible.
        addMarkerInScreenCenter();
    }

    private void addMarkerInScreenCenter() {
        LatLng latLng = aMap.getCameraPosition().target;
        Point screenPosition = aMap.getProjection().toScreenLocation(latLng);
        locationMarker = aMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.purple_pin)));
//设置Marker在屏幕上,不跟随地图移动
        locationMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
        // The location client is released after the map view, and only here.
        destroyLocation();
    }

    /**
     * 定位回调函数
     */

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        //可在其中解析amapLocation获取相应内容。
        if (amapLocation != null) {
            // Failures are only logged; the user can retry with the locate button or the check-in
            // button.
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                firstLocation(amapLocation.getLatitude(), amapLocation.getLongitude());
            } else {
                //定位失败:
                Log.e("AmapErr", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 启动第一次定位后配置
     *
     * @param lat
     * @param lng
     */
    public void firstLocation(double lat, double lng) {
        mlocation = new LatLng(lat, lng);
        searchLatlonPoint = new LatLonPoint(lat, lng);
        checkinpoint = mlocation;
        // Makes the camera finish caused by the moves below keep the list highlight.
        isLocationAction = true;
        // First centres the map on the fix at zoom 16, then zooms to 19 while keeping that centre.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mlocation, 16f));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(19f));
        if (searchLatlonPoint != null) {
            doSearchQueryAround(searchLatlonPoint);
        }
    }

    private void doSearchQueryAround(LatLonPoint latLonPoint) {
        // Empty keyword with fixed type codes, so the reply lists places of those types near the
        // point.
        PoiSearch.Query query = new PoiSearch.Query("", "030000|050000|060000|070000|170000", "");//搜索类型
        query.setPageSize(20);//每页多少条
        query.setPageNum(0);//第几页
        try {
            poisearch = new PoiSearch(this, query);
            poisearch.setOnPoiSearchListener(this);
            // A 500 m circle around the point; the last argument asks for results in distance
            // order.
            poisearch.setBound(new PoiSearch.SearchBound(latLonPoint, 500, true));
            // The list is emptied before the asynchronous call; its reply replaces the list.
            resultData.clear();
            poisearch.searchPOIAsyn();
        } catch (Exception e) {

        }
    }

    private void doSearchQuery(String keyWord) {
        // Non-empty input is trimmed, so "  cafe " is searched as "cafe".
        if (keyWord.length() > 0) {
            keyWord = keyWord.trim();
        }
        PoiSearch.Query query = new PoiSearch.Query(keyWord, "", "");//eidttext输入的关键字
        query.setPageSize(20);//每页多少条
        query.setPageNum(0);//第几页
        // Results are limited to one city.
        query.setCityLimit(true);//设置是否只搜索本市数据
        try {
            poisearch = new PoiSearch(this, query);
            // The 30 km circle is centred on the own position from firstLocation, not on the map
            // centre.
            if (mlocation != null) {
                poisearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(mlocation.latitude, mlocation.longitude), 30000, true));
            }
            poisearch.setOnPoiSearchListener(this);
            resultData.clear();
            poisearch.searchPOIAsyn();
        } catch (Exception e) {

        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Taps stay blocked while a reply is handled, and are re-enabled only when rows arrive.
        clickAble = false;
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // A reply to an earlier search is dropped; searches overlap while typing or dragging.
            if (poiResult != null && (!poiResult.getQuery().equals(poisearch.getQuery()) || !Objects.equals(poiResult.getBound(), poisearch.getBound()))) {
                return;
            }
            if (poiResult != null && poiResult.getPois().size() > 0) {
                List<PoiItem> data = poiResult.getPois();
                // finalData, the reverse-geocoded "current position" item, is kept at the head of
                // the list: it is prepended to data, unless it already leads, and data replaces
                // the list.
                if (finalData != null && !data.get(0).equals(finalData)) {
                    data.add(0, finalData);
                }

                // The list contents are replaced in place, so the adapter keeps the same list
                // object.
                resultData.clear();
                resultData.addAll(data);
                searchResultAdapter.notifyDataSetChanged();
                clickAble = true;
            } else {
                // With no rows, the list stays as the search start left it, cleared, plus any
                // geocode row added since.
                ToastCompat.makeText(this, "无搜索结果", ToastCompat.LENGTH_SHORT).show();
                searchResultAdapter.notifyDataSetChanged();
            }

        } else {
            // The error code from the service is shown in the toast.
            ToastCompat.makeText(this, "搜索失败，错误 " + rCode, ToastCompat.LENGTH_SHORT).show();
            searchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.locbtn) {
            startLocation();
        } else if (v.getId() == R.id.checkinbtn) {
            checkin();
        }
    }

    private void checkin() {
        // The result carries finalData under "locationData", or the point itself when no address
        // or row came yet. If no point exists yet, location is restarted and the activity stays open.
        if (checkinpoint != null) {
            if (finalData == null) {
                finalData = new PoiItem("ID", new LatLonPoint(checkinpoint.latitude, checkinpoint.longitude), "当前位置", "");
            }
            Intent intent = new Intent();
            intent.putExtra("locationData", finalData);
            // The caller reads the result code defined in LocationCenterModule together with the
            // "locationData" extra.
            setResult(LocationCenterModule.ONCE_LOCATION_RETURN_CODE, intent);
            finish();
        } else {
            startLocation();
            ToastCompat.makeText(this, "请定位后重试，定位中。。。", ToastCompat.LENGTH_SHORT).show();
        }

    }

    private void getAddressByLatlng(LatLng mposition) {
        LatLonPoint latLonPoint = new LatLonPoint(mposition.latitude, mposition.longitude);
        // Looks up an address within 500 m of the point, in AMap coordinates; the reply arrives in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A failed or empty reply is dropped, and the list gets no current-position row.
        if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        String formatAddress = result.getRegeocodeAddress().getFormatAddress();
        // The row's point is the queried one, the map centre at request time, and its snippet is
        // the formatted address.
        PoiItem poiItem = new PoiItem("ID", result.getRegeocodeQuery().getPoint(), "当前位置", formatAddress);
        poiItem.setCityName("");
        poiItem.setAdName("");
        poiItem.setDirection("");
        poiItem.setProvinceName("");
        // The row goes to the head, where onPoiSearched also keeps finalData, and it becomes the
        // default selection, so a check-in right after a drag returns the centre address.
        resultData.add(0, poiItem);
        finalData = resultData.get(0);
        searchResultAdapter.setSelectedPosition(0);
        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * clickAble gates row taps while searches are pending; query lets onCameraChangeFinish skip
     * one search after a row tap.
     */
    boolean clickAble = false;
    boolean query = true;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While a search is pending, taps only show a long toast.
            if (clickAble) {
                // Tapping the row that is already highlighted does nothing.
                if (position != searchResultAdapter.getSelectedPosition()) {
                    PoiItem poiItem = (PoiItem) searchResultAdapter.getItem(position);
                    finalData = poiItem;
                    LatLng latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    // Set before the camera move so that onCameraChangeFinish keeps this row
                    // highlighted.
                    isItemClickAction = true;
                    //定位到选择的地址
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                    searchResultAdapter.setSelectedPosition(position);
                    searchResultAdapter.notifyDataSetChanged();
                    query = false;
                }

            } else {
                ToastCompat.makeText(LocationActivity.this, "请勿频繁点击,查询中", ToastCompat.LENGTH_LONG).show();
            }
        }
    };

}
