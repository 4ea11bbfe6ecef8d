/*
 * Reads device identifiers through Android system services, each only after a permission check,
 * and returns an empty string when a check fails. getDeviceID joins the IMEI and Wi-Fi MAC results
 * and turns them into a 32-character uppercase MD5 hex string, or into a random UUID when both
 * parts are empty.
 */
package com.dorvitia.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class Util {

    /**
     * Asks the package manager about the fixed package name given here, not about the package of
     * the supplied context.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission,
                "com.dorvitia.yueran")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getIMEI(Context context) {
        String IMEI = "";

        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            // 获取IMEI号
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 23 a runtime check for the CALL_PHONE permission is also required; if it is
            // not granted the IMEI stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    IMEI = tm.getDeviceId();
                }
            } else {
                IMEI = tm.getDeviceId();
            }
        }
        return IMEI;
    }

    public static String getMACAddress(Context context) {
        String MAC = "";
        if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo describes the current Wi-Fi connection, and the MAC string is
            // returned as the system reports it.
            WifiInfo info = wifi.getConnectionInfo();
            MAC = info.getMacAddress();
        }

        return MAC;
    }

    /**
     * 获取设备的唯一识别码
     */
    public static String getDeviceID(Context context) {

        String result = "";
        String IMEI = "";
        String MAC = "";

        // 获取IMEI号
        IMEI = getIMEI(context);

        // 获取当前手机的MAC地址
        MAC = getMACAddress(context);

        // The concatenation is what gets hashed. When it is empty the fallback is a UUID: 36
        // characters minus 4 dashes leaves 32 hex digits, the same length as the MD5 form, but it
        // differs on every call.
        result = IMEI + MAC;

        // 如果手机的IMEI和手机的MAC均为空，生成一个随机的识别码
        if (result.isEmpty())
            result = UUID.randomUUID().toString().toUpperCase(Locale.CHINA).replace("-", "");
        else {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bResult = result.getBytes();
                digest.update(bResult, 0, result.length());
                bResult = digest.digest();

                StringBuilder hash = new StringBuilder();
                for (int i = 0; i < bResult.length; i++) {
                    // Masking gives 0..255, and values up to 0x0F get a leading zero so that each
                    // byte yields two digits; for example 0x0A becomes "0a" and then "0A", and the
                    // 16-byte digest gives 32 characters.
                    int nTemp = bResult[i] & 0xff;
                    if (nTemp <= 0x0F) hash.append("0");

                    hash.append(Integer.toHexString(nTemp));
                }

                result = hash.toString().toUpperCase(Locale.CHINA);
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable, the unhashed concatenation of IMEI and MAC is returned.
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String getPhoneNumber(Context context) {
        String phoneNumber = "";

        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Same gate as getIMEI: on API 23 and later CALL_PHONE must also be granted, otherwise
            // an empty string comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    phoneNumber = tm.getLine1Number();
                }
            } else {
                phoneNumber = tm.getLine1Number();
            }
        }
        return phoneNumber;
    }
}
