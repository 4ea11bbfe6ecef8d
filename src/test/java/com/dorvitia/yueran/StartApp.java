package com.dorvitia.yueran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import com.dorvitia.yueran.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, as a fresh install: launches MainUnityActivity and prints
 * what it shows. Not part of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends the app's log output to the console along with these lines.
        ShadowLog.stream = System.out;
        MainUnityActivity activity = Robolectric.buildActivity(MainUnityActivity.class).setup().get();
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog showed in this run; otherwise the dialog may already be closed.
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no permission dialog");
            return;
        }
        Button agree = dialog.findViewById(R.id.btn_agree_high_opion);
        System.out.println("permission dialog shows the button \"" + agree.getText() + "\"");
        // A fresh install has nothing granted, so the click asks for every permission the dialog
        // covers.
        agree.performClick();
        System.out.println("it asks for " + Arrays.toString(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("after the click the dialog is " + (dialog.isShowing() ? "open" : "closed"));
    }
}
