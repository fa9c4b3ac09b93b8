/*
 * Runs a sticky background service that polls the AMap location client at a fixed interval and
 * records fixes into static lists that other code can read. onStartCommand sets up the Wi-Fi close
 * delegate when it reports itself useful, then startLocation configures the client and registers
 * locationListener. Each callback keeps a successful fix only if it lies far enough from the last
 * stored one, then appends a map of address, coordinates and time. onDestroy calls stopLocation,
 * which halts updates and clears locationData, while locationPathData keeps the whole path.
 */
package com.syneRio.core.location;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

	public class LocationService extends NotiService {

	/**
	 * 高德定位服务
	 */
	private AMapLocationClient mLocationClient;
	private AMapLocationClientOption mLocationOption;
	public static final String RECEIVER_ACTION = "location_in_background";

	/**
	 * 定位数据
	 */
	private int locationCount;
	/**
	 * Last stored fix, not the last received one; distance filtering is measured from it.
	 */
	public static AMapLocation lastLocation;
	/**
	 * Unlike locationData, this list is not cleared by stopLocation, so it accumulates across
	 * stops.
	 */
	public static List<Map> locationPathData = new ArrayList<Map>();
	public static List<Map> locationData = new ArrayList<Map>();
	public static String locationUrl = "";
	public static String token = "";
	/**
	 * When false, callbacks are ignored and nothing is recorded.
	 */
	public static boolean recordStatus = true;
	public static int interval = 15000;
	/**
	 * Minimum distance from lastLocation for a new fix to be stored, as returned by
	 * AMapUtils.calculateLineDistance.
	 */
	public static int Distance = 15;
	public static int alarmTime = 2000;
	private IWifiAutoCloseDelegate mWifiAutoCloseDelegate = new WifiAutoCloseDelegate();
	private boolean mIsWifiCloseable = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// 设置关闭WIFI委托对象
		if (mWifiAutoCloseDelegate.isUseful(this.getApplicationContext())) {
			// Records the delegate's answer once per start so the listener can check it cheaply.
			mIsWifiCloseable = true;
			mWifiAutoCloseDelegate.initOnServiceStarted(this
					.getApplicationContext());
		}
		try {
			startLocation();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a client there is nothing to record.
			stopSelf();
		}
		// Asks the system to recreate the service after it is killed, which restarts location
		// through onStartCommand.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.unApplyNotiKeepMech();
		this.stopLocation();
		// The client is released only after stopLocation has halted updates.
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * 开启定位
	 * 
	 * @throws Exception
	 */
	void startLocation() throws Exception {

		// The client is reused across starts, but the options are rebuilt each time, so a changed
		// interval takes effect on the next start.
		if (mLocationClient == null) {
			mLocationClient = new AMapLocationClient(getApplicationContext());
		}

		// 初始化定位参数
		mLocationOption = new AMapLocationClientOption();
		// 设置是否只定位一次
		mLocationOption.setOnceLocation(false);
		// 关闭缓存机制
		mLocationOption.setLocationCacheEnable(false);
		// 设置定位间隔,单位毫秒
		mLocationOption.setInterval(interval);

		// Needed so province, city, district and street are filled for the address entry.
		mLocationOption.setNeedAddress(true);

		// 给定位客户端对象设置定位参数
		mLocationClient.setLocationOption(mLocationOption);
		// 设置定位监听对象
		mLocationClient.setLocationListener(locationListener);
		mLocationClient.startLocation();

	}

	/**
	 * 停止定位
	 */
	void stopLocation() {
		if (mLocationClient != null) {
			// 停止定位
			mLocationClient.stopLocation();
			// 清空缓存数据
			locationData.clear();
		}
	}

	/**
	 * 定位回调监听
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation location) {
			if(location != null && recordStatus == true){
				
				// The time stamp is when the callback ran; the fix's own time goes into
				// locationStr.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("address", (location.getProvince() + location.getCity() + location.getDistrict() + 
						location.getStreet() + location.getDescription()));
				map.put("locationStr", amapLocationToString(location));
				map.put("longitude", location.getLongitude());
				map.put("latitude", location.getLatitude());
				map.put("time", sdf.format(date));

				// The map is built for every callback, but only fixes without an error code are
				// stored.
				if(location.getErrorCode() == AMapLocation.LOCATION_SUCCESS){
				
				// The first fix is stored unconditionally and has no distance entry.
				if(lastLocation == null){
					lastLocation = location;
					
					locationData.add(map);
					
					locationPathData.add(map);
					
				}else{
					
					double distance = getDistance(lastLocation.getLongitude(),lastLocation.getLatitude(),
											   	  location.getLongitude(),location.getLatitude());
					
					// With Distance 15, a fix 20 from lastLocation is stored and becomes the new
					// reference; one 10 away is dropped, so slow drift is measured against the
					// older stored point until it reaches 15.
					if((distance) >= Distance){
						
						map.put("distance", distance);
						
						lastLocation = location;
						
						locationData.add(map);
						
						locationPathData.add(map);
						
					}
					
				}
				
			}
		  }
			if (mIsWifiCloseable) {
			}
		}
	};
	
	/**
	 * Comma-separated latitude, longitude, provider, time, speed and bearing, in that order.
	 */
	private String amapLocationToString(AMapLocation location){
		StringBuffer sb = new StringBuffer();
		sb.append(location.getLatitude()).append(",");
		sb.append(location.getLongitude()).append(",");
		sb.append(location.getProvider()).append(",");
		sb.append(location.getTime()).append(",");
		sb.append(location.getSpeed()).append(",");
		sb.append(location.getBearing());
		return sb.toString();
}
	
	 /**
	  * Takes longitude before latitude and swaps them into the latitude-first order that LatLng
	  * expects.
	  */
	 private double getDistance(double longitude1, double latitude1,
			 					double longitude2, double latitude2) {
	
	// LatLng转换到高德坐标类型
		 LatLng point1 = new LatLng(latitude1, longitude1);
		 LatLng point2 = new LatLng(latitude2, longitude2);
	 
		 return AMapUtils.calculateLineDistance(point1, point2);
	 }
}
