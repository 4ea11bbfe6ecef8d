/*
 * Checks the device values that MainUnityActivity hands out under Robolectric. The device ID
 * should be the MD5 of IMEI and MAC when both can be read, and otherwise a random 32-digit hex
 * value. The phone number should appear only with both phone permissions, showToast should show a
 * long toast, and TestMainActivity should log the IMEI and number. Before each test the telephony
 * service reports a fixed IMEI and number. Each test then grants permissions and sets the MAC
 * before it launches, so the activity reads that state at start-up.
 */
package com.dorvitia.yueran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The tests compare the activity's answers against these exact strings, which the shadows
     * report.
     */
    private static final String IMEI = "861234567890123";
    private static final String MAC = "a4:50:46:12:34:56";
    private static final String NUMBER = "+8613800138000";

    /**
     * The launched activity reads the same application's system services, so state set on them
     * here is what it sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reportImeiAndNumber() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setLine1Number(NUMBER);
    }

    /**
     * ShadowWifiInfo.newInstance builds a WifiInfo; its MAC is set and it becomes the connection
     * info that WifiManager returns.
     */
    private void reportMac(String mac) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /**
     * Grants the permissions to the app as its manifest declares them, as the user would.
     */
    private void grant(String... permissions) {
        // Grants through the shadow application and, one permission at a time, through
        // PackageManager, so checks made either way see them.
        shadowOf(app).grantPermissions(permissions);
        for (String permission : permissions) {
            app.getPackageManager().grantRuntimePermission(app.getPackageName(), permission, Process.myUserHandle());
        }
    }

    private static MainUnityActivity launch() {
        // setup() drives the activity through create, start and resume, so start-up code runs
        // against state set before this call.
        return Robolectric.buildActivity(MainUnityActivity.class).setup().get();
    }

    @Test
    public void deviceIdIsTheMd5OfImeiAndMacWhenTheyCanBeRead() throws Exception {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        reportMac(MAC);
        // The digest input is the IMEI directly followed by the MAC, with no separator, encoded as
        // UTF-8.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((IMEI + MAC).getBytes(StandardCharsets.UTF_8));

        // Signum 1 reads the 16 bytes as a positive number, and %032X pads it to 32 uppercase hex
        // digits, so a digest with leading zero bytes still gives 32 characters.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), launch().getDeviceID());
    }

    @Test
    public void deviceIdIsRandomWhenNothingCanBeRead() {
        // No permission is granted and the MAC is empty, so neither value is readable.
        reportMac("");
        MainUnityActivity activity = launch();
        String first = activity.getDeviceID();

        assertTrue(first.matches("[0-9A-F]{32}"));
        // A fresh value is expected on each call, so the random ID is not kept between calls.
        assertNotEquals(first, activity.getDeviceID());
    }

    @Test
    public void phoneNumberNeedsReadPhoneStateAndCallPhone() {
        grant(Manifest.permission.READ_PHONE_STATE);
        assertEquals("", launch().getPhoneNumber());

        // Grants add up, so the second launch has both permissions.
        grant(Manifest.permission.CALL_PHONE);
        assertEquals(NUMBER, launch().getPhoneNumber());
    }

    @Test
    public void showToastShowsALongToast() {
        launch().showToast("hello Unity");

        assertEquals("hello Unity", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void testMainActivityLogsImeiAndNumber() {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        Robolectric.buildActivity(TestMainActivity.class).setup();

        assertEquals(IMEI, ShadowLog.getLogsForTag("IMEI").get(0).msg);
        assertEquals(NUMBER, ShadowLog.getLogsForTag("No.").get(0).msg);
    }
}
