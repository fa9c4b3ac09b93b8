/*
 * Static helpers that read device identity. checkPermission tests a runtime permission: on API 23
 * and above it reflects on Context.checkSelfPermission, and below that it asks PackageManager.
 * getIMEI uses checkPermission to gate READ_PHONE_STATE reads. On API 26 and above, when no IMEI
 * comes back, it builds a 15-digit value from the first 14 characters of the device software
 * version. The last digit is a check digit computed by luhn, which uses calculate to sum the
 * digits of the doubled values.
 */
package com.syneRio.core.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Method;

/**
 * desc:设备工具类
 */

public class DeviceInfoUtil {

    /**
     * 校验权限
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any reflection failure counts as not granted, including a missing method or a result
            // that cannot be cast to int.
            try {
                //反射获取android.content.Context类
                Class<?> clazz = Class.forName("android.content.Context");
                //得到这个方法
                Method checkSelfPermission = clazz.getMethod("checkSelfPermission", String.class);
                //执行这个方法并获取返回值
                int result = (int) checkSelfPermission.invoke(context, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                } else {
                    hasPermission = false;
                }
            } catch (Exception e) {
                hasPermission = false;
            }
        } else {
            //6.0 以下
            PackageManager pm = context.getPackageManager();
            if (PackageManager.PERMISSION_GRANTED ==
                    pm.checkPermission(permission, context.getPackageName())) {
                hasPermission = true;
            } else {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * 获取imei码
     */
    public static String getIMEI(Context context) {
        String deviceID = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission, deviceID stays null and null is returned.
            if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        deviceID = telephonyManager.getImei();
                        if (!TextUtils.isEmpty(deviceID)) {
                            return deviceID;
                        }
                        // 取软件版本号前14位并补上Luhn校验位
                        String version = telephonyManager.getDeviceSoftwareVersion();
                        // The version must be longer than 14 characters, otherwise the result is
                        // null. If the first 14 characters are not all digits, luhn throws
                        // NumberFormatException. The inner catch takes it, and the method returns
                        // the null or empty IMEI value.
                        if (TextUtils.isEmpty(version) || version.length() <= 14) {
                            return null;
                        }
                        String imei14 = version.substring(0, 14);
                        return imei14 + luhn(imei14);
                    } else {
                        // Below API 26, the device id is returned as given, which may be null.
                        deviceID = telephonyManager.getDeviceId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        return deviceID;
    }

    public static int luhn(String a) {
        int total = 0;
        // Walks leftward two digits at a time from the last digit. The digit at i is doubled and
        // its digit sum added, and the digit at i-1 is added undoubled. For example, with "12": at
        // i=1, 2 doubles to 4, then digit 1 is added, giving a total of 5.
        for (int i = a.length() - 1; i >= 0; i -= 2) {
            int x = Integer.parseInt(String.valueOf(a.charAt(i)));
            x *= 2;
            total += calculate(x);
            if (i != 0) {
                int y = Integer.parseInt(String.valueOf(a.charAt(i - 1)));
                total += y;
            }
        }
        // Totals below 9 return 10 minus the total directly, so the "12" example gives check digit
        // 5.
        if (total >= 0 && total < 9) {
            return (10 - total);
        } else {
            String sum = String.valueOf(total);
            int temp = Integer.parseInt(String.valueOf(sum.charAt(sum.length() - 1)));
            // Otherwise only the last decimal digit of the total matters: a total of 30 gives 0,
            // and a total of 27 gives 10-7=3.
            if (temp == 0) {
                return 0;
            } else {
                temp = Integer.parseInt(String.valueOf(sum.charAt(sum.length() - 1)));
            }
            return (10 - temp);
        }
    }
    /**
     * Sums the decimal digits of n, for example 16 gives 1+6=7. luhn uses this to fold a doubled
     * digit back to one digit.
     */
    public static int calculate(int n) {
        int sum = 0;
        String temp = String.valueOf(n);
        for (int i = 0; i < temp.length(); i++) {
            sum += Integer.parseInt(String.valueOf(temp.charAt(i)));
        }
        return sum;
    }


}
