/*
 * Uploads the recorded location fixes as JSON and reschedules itself with AlarmManager. Each
 * onStartCommand posts the token and a snapshot of LocationService.locationData to
 * LocationService.locationUrl asynchronously. It then sets a one-shot wakeup alarm alarmTime ms
 * later that starts this service again, which repeats the cycle. onDestroy cancels the pending
 * alarm by rebuilding the same PendingIntent.
 */
package com.syneRio.core.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.syneRio.core.http.OkHttpWXHttpAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the recorded fixes to LocationService.locationUrl, then again every
 * LocationService.alarmTime ms until it is stopped.
 */
public class LongRunningService extends Service {

    private static final OkHttpClient client = OkHttpWXHttpAdapter.CLIENT;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("token", LocationService.token);
        // The list is copied, so serialization works on a snapshot taken at this moment.
        data.put("LOCATION_LIST", new ArrayList<Map>(LocationService.locationData));
        Request request = new Request.Builder()
                .url(LocationService.locationUrl)
                .post(RequestBody.create(JSON.toJSONString(data), MediaType.parse("application/json; charset=utf-8")))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the response is closed, to free the connection; neither the reply nor its
                // status is read, and failures are only logged.
                response.close();
            }
        });
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm fires once, so the chain continues only because each start sets the next
        // alarm, even when an upload fails.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + LocationService.alarmTime, nextStart());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(nextStart());
        super.onDestroy();
    }

    /**
     * The request code, component and flags are the same on every call, so this PendingIntent
     * matches the one set in onStartCommand and cancel finds it.
     */
    private PendingIntent nextStart() {
        return PendingIntent.getService(this, 0, new Intent(this, LongRunningService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
