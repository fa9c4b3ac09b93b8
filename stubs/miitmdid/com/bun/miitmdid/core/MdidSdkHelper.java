// Stand-in for the MSA device id SDK (com.bun.miitmdid, not served by any registry here): the device's id
// service. The OAID is a random id made once per install and kept in the app's preferences.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    public static void InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        SharedPreferences preferences = context.getSharedPreferences("miitmdid", Context.MODE_PRIVATE);
        String stored = preferences.getString("oaid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString("oaid", stored).apply();
        }
        final String oaid = stored;
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
    }
}
