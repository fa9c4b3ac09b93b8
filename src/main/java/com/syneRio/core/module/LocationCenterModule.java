/*
 * Exposes location features to Weex pages: one-shot position fixes from the AMap location SDK,
 * background tracking driven by an alarm and services, a place picker activity, and route handoff
 * to external map apps. getLocation starts five staggered fix requests and keeps the most accurate
 * result in locationMap. A watchdog thread then delivers the best stored fix after 3.5 seconds, or
 * falls back to one more request. getCurrentLocation makes a single request that is answered
 * through a stored callback id. Every fix ends in sendLocationInfoToPage, and endTaskSize,
 * endLocationTag, callBackId, onceLocationType and locationMap are shared by the JS calls,
 * listener callbacks and worker threads, so getLocation and getCurrentLocation reset parts of that
 * state before starting.
 */
package com.syneRio.core.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.trinea.android.common.util.RandomUtils;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.syneRio.core.AllowPermissions;
import com.syneRio.core.ENV;
import com.syneRio.core.MainActivity;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.location.LocationService;
import com.syneRio.core.location.LocationStatusManager;
import com.syneRio.core.location.LongRunningService;
import com.syneRio.core.location.Utils;
import com.syneRio.core.location.search.LocationActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXBridgeManager;
import com.taobao.weex.common.WXModule;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.umcrash.UMCrash;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationCenterModule extends WXModule {

    public final static String MODULE_TAG = "LocationCenterModule";

    public final static String ONCE_LOCATION_TAG = "ONCE_LOCATION_TAG";

    public final static String ALWAYS_LOCATION_TAG = "ALWAYS_LOCATION_TAG";

    /**
     * Caller-supplied label echoed back as "type" in every result map; cleared to "" once a result
     * has been delivered.
     */
    public String onceLocationType;

    // 伪齐射默认位置信息
    public HashMap locationMap = new HashMap();

    /**
     * Request code for LocationActivity launches; onActivityResult acts only on results carrying
     * this code.
     */
    public static int ONCE_LOCATION_RETURN_CODE =60130;

    /**
     * Passed to AllowPermissions.checkPermissions before getLocation, getCurrentLocation and the
     * permission-checked picker launches.
     */
    protected String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private boolean permissionCheck = true;

    /**
     * Only permission results with this code are acted on in onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 90;

    /**
     * Pushes the shared LocationService.locationData under LOCATION_LIST as a currLocationInfo
     * event, the same event name used for one-shot fixes, so page listeners tell them apart by
     * key.
     */
    @JSMethod
    public void sendEventLocationData() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("LOCATION_LIST", LocationService.locationData);
        mWXSDKInstance.fireGlobalEventCallback("currLocationInfo", map);
    }


    /**
     * Returns the AllowPermissions result unchanged and only adds a toast on denial; callers
     * return early on false without starting a request.
     */
    private  Boolean checkPermissions() {
        AllowPermissions allowPermissions =new AllowPermissions();
        Boolean granted = allowPermissions.checkPermissions((Activity) mWXSDKInstance.getContext(), permissions);
        if(granted==false){
        }else{
            return granted;
        }
        ToastCompat.makeText(mWXSDKInstance.getContext(), "很遗憾你把定位权限禁用了。请务必开启定位权限享受我们提供的服务吧。", ToastCompat.LENGTH_SHORT).show();
        return granted;
    }


    /**
     * An empty grantResults array counts as granted, since the loop has nothing to reject.
     */
    private boolean verifyPermissions(int[] grantResults) {
        // 验证是否允许权限
        for (int result : grantResults) {
            // Permission is not granted
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * A denial shows a toast and finishes the hosting activity, closing the page. A grant starts
     * one high-accuracy single fix, whose result goes out as a global event unless a callback id
     * is pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("111 "+ "requestCode "+ requestCode );
        /*
         * 如果 requestCode 不是 PERMISSION_REQUEST_CODE 的话，忽略
         */
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!verifyPermissions(grantResults)) {
                ToastCompat.makeText(mWXSDKInstance.getContext(), "很遗憾你把定位权限禁用了,请开启定位权限，并重新进入", ToastCompat.LENGTH_SHORT).show();
                permissionCheck = true;
                ((Activity) mWXSDKInstance.getContext()).finish();
            } else {
                ToastCompat.makeText(mWXSDKInstance.getContext(), "定位权限开启成功，正在定位中，请稍等", ToastCompat.LENGTH_SHORT).show();
                permissionCheck = false;
                onceLocationTypeInit();
            }
        }
    }


    //    记录位置
    public static void startLocationService() {
        // The broadcast is restricted to this app's package. Request code 0 with
        // FLAG_UPDATE_CURRENT makes repeated calls reuse and update the same PendingIntent instead
        // of adding new ones.
        Intent intent = new Intent("LOCATION_CLOCK");
        intent.setPackage(MainActivity.activityContext.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(MainActivity.activityContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) MainActivity.activityContext.getSystemService(Context.ALARM_SERVICE);
        // On KitKat and later setWindow schedules one delivery in a 1600 ms window that starts 3 s
        // in the past, so it fires at once; older releases use setRepeating with a 1600 ms
        // interval.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() - 3000, 1600, sender);
        } else {
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() - 3000, 1600, sender);
        }
        // The tracking status kept by LocationStatusManager is reset only after the alarm has been
        // armed.
        LocationStatusManager.getInstance().resetToInit(MainActivity.activityContext);
    }

    //    停止位置记录
    public void stopLocationService() {
        // Sends the close broadcast from Utils; nothing is sent once the page context is gone.
        if (mWXSDKInstance.getContext() != null) {
            mWXSDKInstance.getContext().sendBroadcast(Utils.getCloseBrodecastIntent());
        }
    }

    /**
     * Used by the permission grant, the watchdog fallback and getCurrentLocation: high-accuracy
     * mode with a single-result listener, so the first fix is delivered directly.
     */
    private void onceLocationTypeInit() {
        onceLocationTypeInit(null, false);
    }

    /**
     * Builds a fresh client per call, and the listener destroys it on its first callback. The
     * privacy calls run first on every call, ahead of constructing the client. Any exception is
     * only printed, leaving that request with no listener and no result.
     */
    public void onceLocationTypeInit(String type, boolean multiple) {
        AMapLocationClient.updatePrivacyShow(mWXSDKInstance.getContext(),true,true);
        AMapLocationClient.updatePrivacyAgree(mWXSDKInstance.getContext(),true);

        try {
            // 初始化定位
            AMapLocationClient locationClient = new AMapLocationClient(mWXSDKInstance.getContext());
            // 设置定位回调监听
            AMapLocationListener listener = new AMapLocationListener(ONCE_LOCATION_TAG, multiple);
            // The listener keeps the client so it can destroy it as soon as its fix arrives.
            listener.client = locationClient;
            locationClient.setLocationListener(listener);
            // 初始化定位参数
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            // 未指定类型时使用高精度模式，否则只用设备传感器定位
            if (type == null) {
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            } else {
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            }
            // 设置定位场景为签到
            locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
            // 设置定位模式为单次定位
            locationOption.setOnceLocation(true);
            locationOption.setOnceLocationLatest(true);
            // 返回地址信息
            locationOption.setNeedAddress(true);
            // 不允许模拟位置
            locationOption.setMockEnable(false);
            // 关闭缓存
            locationOption.setLocationCacheEnable(false);
            // 给定位客户端设置定位参数
            locationClient.setLocationOption(locationOption);
            // 启动定位
            locationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description: 定位监听
     */
    class AMapLocationListener implements com.amap.api.location.AMapLocationListener {
        /**
         * Only ONCE_LOCATION_TAG results are processed; a callback under any other tag is still
         * counted in endTaskSize.
         */
        private String tag;
        /**
         * True for the parallel requests from getLocation, whose results are compared so only the
         * best is sent; false for single requests, whose fix is sent straight away.
         */
        private boolean isAccuracy;
        // Each request's client gives one fix and is then destroyed.
        private AMapLocationClient client;

        public AMapLocationListener(String tag, boolean isAccuracy) {
            this.tag = tag;
            this.isAccuracy = isAccuracy;
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Destroying the client on its first callback stops it after one fix.
            if (client != null) {
                client.onDestroy();
            }
            // Every callback is counted, including failures and null locations, so endTaskSize
            // reaches taskSize after five callbacks even when some requests failed.
            endTaskSize++;
            if (null != aMapLocation) {
                //可在其中解析amapLocation获取相应内容。
                if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    if (tag.equals(ONCE_LOCATION_TAG)) {
                        // Null, "null" and "(null)" become "" so the concatenations below never
                        // show them. For example, province "P", city "(null)" and district "D"
                        // give an addressDetail starting "PD".
                        if (null == aMapLocation.getProvince() || aMapLocation.getProvince().equals("null") || aMapLocation.getProvince().equals("(null)")) {
                            aMapLocation.setProvince("");
                        } if (null == aMapLocation.getCity() || aMapLocation.getCity().equals("null") || aMapLocation.getCity().equals("(null)")) {
                            aMapLocation.setCity("");
                        } if (null == aMapLocation.getDistrict() || aMapLocation.getDistrict().equals("null") || aMapLocation.getDistrict().equals("(null)")) {
                            aMapLocation.setDistrict("");
                        } if (null == aMapLocation.getStreet() || aMapLocation.getStreet().equals("null") || aMapLocation.getStreet().equals("(null)")) {
                            aMapLocation.setStreet("");
                        } if (null == aMapLocation.getDescription() || aMapLocation.getDescription().equals("null") || aMapLocation.getDescription().equals("(null)")) {
                            aMapLocation.setDescription("");
                        }
                        final Map map = new HashMap();
                        map.put("type", onceLocationType);
                        // "address" is street plus description; "addressDetail" adds province,
                        // city and district in front.
                        map.put("address", aMapLocation.getStreet() + aMapLocation.getDescription());
                        map.put("addressDetail", aMapLocation.getProvince() + aMapLocation.getCity() + aMapLocation.getDistrict() + aMapLocation.getStreet() + aMapLocation.getDescription());

                        // Coordinates are sent as strings, matching the "-1" strings of the
                        // failure map.
                        map.put("longitude", "" + aMapLocation.getLongitude());
                        map.put("latitude", "" + aMapLocation.getLatitude());

                        //判断设配精度最小值
                        if(isAccuracy) {
                           // The first callback seeds the best fix; a smaller accuracy radius
                           // wins. With a stored 30.0, a new 12.5 replaces it and a new 40.0 does
                           // not.
                           if(endTaskSize == 1){
                               locationMap.put("accuracy", aMapLocation.getAccuracy());
                               locationMap.put("locationPoint", map);
                           }else{
                               // The stored value may be the Float from getAccuracy or the Integer
                               // 0 set at reset, so it is read back through String.valueOf and
                               // parseFloat, which accept both.
                               if(Float.parseFloat(String.valueOf(locationMap.get("accuracy"))) > aMapLocation.getAccuracy()){
                                   locationMap.put("accuracy", aMapLocation.getAccuracy());
                                   locationMap.put("locationPoint", map);
                               }
                               // The last of the five callbacks sends the stored best fix and
                               // returns, skipping reverse geocoding even when that fix has a
                               // blank address.
                               if(endTaskSize>=taskSize){
                                   System.out.println("定位详情最精准" +  endTaskSize );
                                   sendLocationInfoToPage((HashMap)locationMap.get("locationPoint"));
                                   return;
                               }
                           }
                        }
                        // A blank addressDetail, where all five parts are empty, triggers an
                        // asynchronous reverse geocode; the map is completed and sent from its
                        // callback instead of here.
                        if (String.valueOf(map.get("addressDetail")).trim().length() == 0) {
                            // 当前位置类
                            LatLonPoint latLonPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                            // 查询条件
                            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0f, GeocodeSearch.AMAP);
                            // 实例化对象
                            try {
                                GeocodeSearch geocoderSearch = new GeocodeSearch(mWXSDKInstance.getContext());
                                // 异步查询
                                geocoderSearch.getFromLocationAsyn(query);
                                // 回调
                                geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                                    // 解析 结果
                                    @Override
                                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                                        // A failed search leaves the address blank; the fix is still sent.
                                        String result = rCode == AMapException.CODE_AMAP_SUCCESS && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null ? regeocodeResult.getRegeocodeAddress().getFormatAddress() : "";
                                        // "(null)" is removed before "null", so "A(null)B" becomes
                                        // "AB"; the reverse order would leave "A()B".
                                        if(result!=null && result.indexOf("null")!=-1) { //去掉地址中的 "(null)" 和 "null" 例如: 四川省成都市武侯区(null)人民南路四段
                                            result = result.replaceAll("\\(null\\)","");
                                            result = result.replaceAll("null", "");
                                        }
                                        // The formatted address replaces both the
                                        // street-plus-description and the full-detail values.
                                        map.put("address", result);
                                        map.put("addressDetail", result);

                                        if(isAccuracy) {
                                            // The best fix is stored already; this one may be less accurate.
                                            if(endTaskSize>=taskSize){
                                                // On the final callback the stored best fix wins,
                                                // and this geocoded map is used only when nothing
                                                // was stored.
                                                Map best = (Map) locationMap.get("locationPoint");
                                                sendLocationInfoToPage(best != null ? best : map);
                                            }
                                        }else{
                                            // Storing the map lets the 3.5 s watchdog see a point;
                                            // the send that follows sets endLocationTag, so the
                                            // watchdog does not send it again.
                                            locationMap.put("locationPoint", map);
                                            sendLocationInfoToPage(map);
                                        }
                                    }

                                    @Override
                                    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                                    }
                                });


                            } catch (Exception e) {
                                // If the geocoder cannot be built, the fix goes out with its blank
                                // address: at once in single mode, and only on the last callback
                                // in multi mode.
                                if (!isAccuracy || endTaskSize >= taskSize) {
                                    sendLocationInfoToPage(map);
                                }
                            }
                        } else {
                            // Single mode sends at once; in multi mode the final-callback check
                            // above does the sending.
                            if(isAccuracy) {
                                if(endTaskSize>=taskSize){
                                    sendLocationInfoToPage(map);
                                }
                            }else{
                                sendLocationInfoToPage(map);
                            }
                        }
                    }
                } else {
                    // Coordinates of "-1" and an empty addressDetail mark a failed fix. It is sent
                    // in either mode and is consumed like a success, taking the pending callback
                    // id or firing the global event.
                    final Map map = new HashMap();
                    map.put("type", onceLocationType);
                    map.put("addressDetail", "");
                    map.put("longitude", "-1");
                    map.put("latitude", "-1");
                    sendLocationInfoToPage(map);
                    // The toast appends the SDK error code and message after a "|" separator.
                    ToastCompat.s( "当前位置GPS信号弱,请稍后或重启GPS开关后再重试!"+aMapLocation.getErrorCode() + "|" + aMapLocation.getErrorInfo());
                    Log.e("AmapError", "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }

        }
    }

    /**
     * Set by every send and cleared when a request starts; the watchdog in getLocation reads it so
     * an already delivered fix is not sent twice.
     */
    boolean endLocationTag = false;
    /**
     * A pending callback id takes one result and is then cleared, so later fixes of the same round
     * fall through to the currLocationInfo event. For example, getCurrentLocation with id "7"
     * answers callback 7 with the first fix.
     */
    private void sendLocationInfoToPage(Map map) {
        endLocationTag = true;
        if (String.valueOf(callBackId).trim().length() > 0) {
            System.out.println(2222);
            WXBridgeManager.getInstance().callback(mWXSDKInstance.getInstanceId(), callBackId,map);
            callBackId = "";
            onceLocationType = "";
        } else {
            System.out.println(3333);
            System.out.println(JSON.toJSON(map));
            sendCurrLocationInfoToPage(map);
        }
    }


    /**
     * Blocks the calling thread for 150 ms before firing the event. An interrupt skips the event
     * and reports the exception to both crash reporters, and onceLocationType is cleared either
     * way.
     */
    private void sendCurrLocationInfoToPage(Map map){
        try {
            Thread.sleep(150);
            mWXSDKInstance.fireGlobalEventCallback("currLocationInfo", map);
        } catch (InterruptedException e) {
            CrashReport.postCatchedException(e);
            UMCrash.generateCustomLog(e,"LOCATION_ERROR");
        }

        onceLocationType = "";
    }




    /*
     *   打开百度地图, passing location in AMAP coord.
     */
    public void openBaiduMap(String amapLatitude, String amapLongitude, String title) {
        // gd2bd takes latitude then longitude and returns "longitude,latitude", so index 0 is read
        // as longitude and index 1 as latitude.
        String baiduLatLng = gd2bd(amapLatitude,amapLongitude);
        String baidu = "mode=driving&src=Name|AppName";
        double bdLng = Double.parseDouble(baiduLatLng.split(",")[0]);
        double bdLat = Double.parseDouble(baiduLatLng.split(",")[1]);
        // The title is URI-encoded so a "|" or "&" in it cannot split the query. The intent: URI
        // names its target package in the fragment that Intent.parseUri reads.
        String baiduUrl = "intent://map/direction?destination=latlng:" +
                bdLat + "," +
                bdLng +
                "|name:" +  android.net.Uri.encode(title) + "&" +
                baidu + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

        try {
            Intent intent = Intent.parseUri(baiduUrl, 0);
            // Launches through MainActivity.activityContext, not the page context.
            MainActivity.activityContext.startActivity(intent); // 启动调用
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
                // A missing target app surfaces as ActivityNotFoundException and shows a long
                // toast; a malformed URI is only printed.
                ToastCompat.makeText(MainActivity.activityContext, "未检测到百度地图!请先安装!", ToastCompat.LENGTH_LONG).show();
        }
    }



    /*
     *   打开高德地图
     */
    public void openGaodeMap(String lat,String lon,String dname) {
        // Coordinates go through unconverted, unlike openBaiduMap, which converts them first; dev
        // and t are fixed at 0.
        StringBuffer stringBuffer  = new StringBuffer("androidamap://route?sourceApplication=").append("amap")
                .append("&dlat=").append(lat)
                .append("&dlon=").append(lon)
                .append("&dname=").append(android.net.Uri.encode(dname))
                .append("&dev=").append(0)
                .append("&t=").append(0);

        try {
            Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(stringBuffer.toString()));
            intent.setPackage("com.autonavi.minimap");
            MainActivity.activityContext.startActivity(intent);
        } catch (Exception e) {
            // Any launch failure, not only a missing app, shows the not-installed toast.
            ToastCompat.makeText(MainActivity.activityContext, "未检测到高德地图!请先安装!", ToastCompat.LENGTH_LONG).show();
        }
    }

    /**
     * Takes the radius and angle of the point (longitude, latitude), nudges both by small sine and
     * cosine terms, then adds fixed offsets. The result string is "x,y" with x the longitude.
     * Non-numeric input throws NumberFormatException from parseDouble.
     */
    String gd2bd(String gdy,String gdx){
        double x = Double.parseDouble(gdx);
        double y = Double.parseDouble(gdy);
        double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        String result = z * Math.cos(theta) + 0.0065 + "," + (z * Math.sin(theta) + 0.006);
        return result;
    }

    /**
     * Undoes gd2bd's steps in reverse order: the fixed offsets come off first, then the same small
     * radius and angle terms are subtracted. Also returns "x,y".
     */
    String bd2gd(String bdy,String bdx){
        double x = Double.parseDouble(bdx) - 0.0065;
        double y = Double.parseDouble(bdy) - 0.006;
        double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        String result = String.valueOf(z * Math.cos(theta))+ ","+String.valueOf(z * Math.sin(theta));
        return result;
    }

    /**
     * Arms the alarm, then copies INTERVAL, TIME and DISTANCE into LocationService statics. Each
     * value must be an Integer, and a missing key fails when unboxed. The upload service starts
     * only when locationUrl is longer than three characters, and the path list is replaced with a
     * new empty one.
     */
    @JSMethod
    public static void startCarLocal(Map map){
        startLocationService();

        LocationService.interval = (Integer)map.get("INTERVAL");
        LocationService.alarmTime =(Integer)map.get("TIME");
        LocationService.Distance =(Integer)map.get("DISTANCE");

        // 开启数据传输 //
        if (LocationService.locationUrl != null && LocationService.locationUrl.length() > 3) {
            Intent startIntent = new Intent(MainActivity.activityContext, LongRunningService.class);
            MainActivity.activityContext.startService(startIntent);
        }
        LocationService.locationPathData = new ArrayList();
    }

    @JSMethod
    public static void goonCarLocation(){
        // Only flips LocationService.recordStatus; the tracking services keep running.
        LocationService.recordStatus=true;
    }

    @JSMethod
    public static void pauseLocation(){
        // Pausing likewise leaves the services running and only clears the recording flag.
        LocationService.recordStatus=false;
    }

    @JSMethod
    public void stopCarLocal(){
        // Stops the upload and tracking services and sends the close broadcast, then empties the
        // shared lists; locationPathData is the list that startCarLocal created.
        Intent startIntent = new Intent(MainActivity.activityContext, LongRunningService.class);
        MainActivity.activityContext.stopService(startIntent);

        Intent startIntentLocation = new Intent(MainActivity.activityContext, LocationService.class);
        MainActivity.activityContext.stopService(startIntentLocation);

        stopLocationService();
        LocationService.locationData.clear();
        LocationService.locationPathData.clear();
    }

    /**
     * Storage key set to "location-" plus the current time on each getLocation call;
     * getCurrentLocation reuses whatever key was set last.
     */
    String LocationTag = "";
    /**
     * Weex callback id from getCurrentLocation; an empty value routes results to the
     * currLocationInfo global event.
     */
    String callBackId = "";

    @JSMethod(uiThread = true)
    public void getLocation(String onceLocationType) {
        if(!checkPermissions()){
            return ;
        }
        endLocationTag = false;
        locationMap.put("accuracy", 0);
        locationMap.put("locationPoint", null);

        // Resets the callback counter so this round's five callbacks count from zero.
        endTaskSize = 0;
        this.onceLocationType = onceLocationType;
        System.out.println("start location request");

        LocationTag = "location-" + System.currentTimeMillis();
        putStorage(LocationTag, "false");

        // With taskSize 5, tasks 0, 1 and 2 pass null for high-accuracy mode, and tasks 3 and 4
        // pass "gps", which selects device-sensor mode.
        for (int i = 0; i < taskSize; i++) {
            new Thread(new LocationTask(i > 2 ? "gps" : null)).start();
        }
        // Watchdog: after 3.5 s it starts one more single request if no fix was stored; otherwise
        // it sends the stored best unless a send already happened.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Map map = (Map) locationMap.get("locationPoint");
                if (map == null) {
                    onceLocationTypeInit();
                } else {
                    if (!endLocationTag) {
                        sendLocationInfoToPage(map);
                    }
                }

            }
        }).start();
    }


    /**
     * Number of parallel requests per getLocation, and the endTaskSize threshold at which the best
     * fix is sent.
     */
    int taskSize = 5;
    int endTaskSize = 0;

    /**
     * Each task runs on its own thread and waits a delay from RandomUtils.getRandom(100) so the
     * clients start staggered; an interrupt skips the request, leaving that round one callback
     * short.
     */
    class LocationTask implements Runnable {
        String type = null;

        public LocationTask(String type) {
            this.type = type;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(RandomUtils.getRandom(100));
                onceLocationTypeInit(type, true);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Resets the best fix and endLocationTag, records the callback id, then starts one
     * high-accuracy single fix. endTaskSize is not reset, but single mode never compares it.
     */
    @JSMethod(uiThread = true)
    public void getCurrentLocation(String onceLocationType, String id) {
        if(!checkPermissions()){
            return ;
        }
        endLocationTag = false;

        locationMap.put("accuracy", 0);
        locationMap.put("locationPoint", null);

        this.onceLocationType = onceLocationType;
        this.callBackId = id;
        putStorage(LocationTag, "false");

        onceLocationTypeInit();
    }

    @JSMethod(uiThread = true)
    public void showLocalMap(Map map) {
        // The search activity reads these statics, so they are set before startActivity; each
        // value is cast to String.
        com.syneRio.core.location.search.MainActivity.token = (String) map.get("token");
        com.syneRio.core.location.search.MainActivity.url = (String) map.get("URL");
        com.syneRio.core.location.search.MainActivity.uid = (String) map.get("UID");
        com.syneRio.core.location.search.MainActivity.day_time = (String) map.get("DAY_TIME");

        mWXSDKInstance.getContext().startActivity(new Intent(mWXSDKInstance.getContext(), com.syneRio.core.location.search.MainActivity.class));
    }


    @JSMethod(uiThread = true)
    public void getLocalMapName(JSCallback callback) {
        // These two names are the exact strings toNavigation compares against.
        callback.invoke(new String[]{"百度地图","高德地图"});
    }


    @JSMethod(uiThread = true)
    public void toNavigation(Map map) {
        String name = (String) map.get("name");
        String lat = (String) map.get("lat");
        String lon = (String) map.get("lon");
        String address = (String) map.get("address");
        // Only an exact match of the first name goes to openBaiduMap; any other name goes to
        // openGaodeMap, and a missing name throws NullPointerException.
        if(name.equals("百度地图")){
            openBaiduMap(lat,lon,address);
        }else{
            openGaodeMap(lat,lon,address);
        }
    }




    @JSMethod(uiThread = true)
    public void getLocationDetail() {
        // 请求码，返回码
        Intent it = new Intent(mWXSDKInstance.getContext(), LocationActivity.class);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, ONCE_LOCATION_RETURN_CODE);
    }



    @JSMethod(uiThread = true)
    public void getLocationDetailWithLocation(String lng, String lat) {
        if(!checkPermissions()){
            return ;
        }
        Intent it = new Intent(mWXSDKInstance.getContext(), LocationActivity.class);
        // Coordinates travel as string extras named lat and lng.
        it.putExtra("lat",lat);
        it.putExtra("lng",lng);
        // 请求码，返回码
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, ONCE_LOCATION_RETURN_CODE);
    }

    @JSMethod(uiThread = true)
    public void getLocationDetail(Map map) {
        // The map argument is not read; this differs from the no-argument form only by the
        // permission check.
        if(!checkPermissions()){
            return ;
        }
        // 请求码，返回码
        Intent it = new Intent(mWXSDKInstance.getContext(), LocationActivity.class);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, ONCE_LOCATION_RETURN_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the PoiItem under "locationData", serialises it with fastjson into "location" and
        // fires the getLocation global event. A picker that returns no Intent sends nothing.
        if (requestCode == ONCE_LOCATION_RETURN_CODE) {    //接受返回信息
            if (data != null) {
                Bundle bundle = data.getExtras();
                PoiItem poiItem = (PoiItem) bundle.get("locationData");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("location", JSON.toJSONString(poiItem));
                mWXSDKInstance.fireGlobalEventCallback("getLocation", map);
            }

        }
    }




    private static void putStorage(String key, Object val) {
        // Every key is scoped under MODULE_TAG in ENV storage, keeping this module's flags apart
        // from other modules' keys.
        ENV.putStorage(MODULE_TAG, key, val);
    }

    private static Object getStorage(String key) {
        return ENV.getStorage(MODULE_TAG, key);
    }
}
