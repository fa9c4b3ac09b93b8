/*
 * Loads one user's daily location track and draws it as a polyline on an AMap map. The static
 * token, url, uid and day_time must be set before the activity starts. onCreate shows day_time,
 * then loadTrack posts the four values as a form on the shared OkHttp client. The reply is parsed
 * on the network thread and handed to showTrack, which switches to the UI thread and either shows
 * a failure toast or calls drawTrack. The MapView receives onCreate, onResume, onPause and
 * onDestroy from the activity's lifecycle.
 */
package com.syneRio.core.location.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.syneRio.core.R;
import com.syneRio.core.base.ToastCompat;
import com.syneRio.core.http.OkHttpWXHttpAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows on a map the track of user uid on day_time, loaded from url with token.
 */
public class MainActivity extends Activity {

    /**
     * These static inputs are set by the caller before launch and last only as long as the
     * process.
     */
    public static String token;
    public static String url;
    public static String uid;
    public static String day_time;

    private MapView mapView;
    private AMap aMap;
    private TextView trackInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_track);
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        trackInfo = findViewById(R.id.trackInfo);
        trackInfo.setText(day_time);
        loadTrack();
    }

    private void loadTrack() {
        // A null or unparseable url ends the load quietly: no request is sent, no toast shows, and
        // the info text keeps day_time.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        // String.valueOf sends a null field as the text "null", so the form builder is never given
        // null.
        Request request = new Request.Builder().url(httpUrl)
                .post(new FormBody.Builder().add("token", String.valueOf(token)).add("uid", String.valueOf(uid))
                        .add("day_time", String.valueOf(day_time)).build())
                .build();
        OkHttpWXHttpAdapter.CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showTrack(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is {"data": [{"longitude": .., "latitude": ..}, ...]}.
                JSONArray points = null;
                try {
                    // A non-JSON body, a missing data array or any other parse error leaves points
                    // null, which showTrack reports as a failure.
                    points = JSONObject.parseObject(response.body().string()).getJSONArray("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showTrack(points);
            }
        });
    }

    private void showTrack(final JSONArray points) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (points == null) {
                    ToastCompat.makeText(MainActivity.this, "轨迹加载失败", ToastCompat.LENGTH_SHORT).show();
                } else {
                    drawTrack(points);
                }
            }
        });
    }

    private void drawTrack(JSONArray points) {
        List<LatLng> track = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            JSONObject point = points.getJSONObject(i);
            // LatLng takes latitude first. getDoubleValue gives 0 for a missing field, so a point
            // without coordinates is placed at 0,0.
            track.add(new LatLng(point.getDoubleValue("latitude"), point.getDoubleValue("longitude")));
        }
        trackInfo.setText(getString(R.string.location_track_info, day_time, track.size()));
        // An empty data array still updates the count text, but it adds no line and leaves the
        // camera where it is.
        if (track.size() > 0) {
            aMap.addPolyline(new PolylineOptions().addAll(track).width(10).color(getResources().getColor(R.color.main)));
            // The camera centers on the first point at zoom 16.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(track.get(0), 16));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
