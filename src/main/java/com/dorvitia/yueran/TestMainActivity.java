package com.dorvitia.yueran;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dorvitia.util.Util;

/**
 * Stand-alone activity that logs the IMEI and phone number.
 */
public class TestMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imei = Util.getIMEI(this);
        String phoneNo = Util.getPhoneNumber(this);
        // Log.e throws on a null message, and Util passes on null when no ID or number is stored.
        Log.e("IMEI", String.valueOf(imei));
        Log.e("No.", String.valueOf(phoneNo));
    }
}
