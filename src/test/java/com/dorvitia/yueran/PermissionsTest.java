/*
 * Tests MainUnityActivity's permission dialogs under Robolectric. A non-cancelable dialog should
 * appear at launch while any needed permission is missing. Its agree button should request only
 * the missing ones with code 0 and close the dialog. A denied result should open a refusal dialog
 * with only a positive button. Each launch first grants the given permissions on the shared
 * application, and the activity checks them at start-up.
 */
package com.dorvitia.yueran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.dorvitia.yueran.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Grants before building, since the activity checks permissions during setup; grants add up
     * within one test.
     */
    private static MainUnityActivity launch(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(MainUnityActivity.class).setup().get();
    }

    @Test
    public void dialogShowsOnlyWhilePermissionsAreMissing() {
        // Only CAMERA is granted, so others are missing and the dialog shows.
        launch(Manifest.permission.CAMERA);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        Button agree = dialog.findViewById(R.id.btn_agree_high_opion);
        assertEquals("同意", agree.getText().toString());

        // Clears the recorded dialogs so the check below sees only the second launch's.
        ShadowDialog.reset();
        // Together with CAMERA, still granted from the first launch, these four leave nothing
        // missing, so no dialog is expected.
        launch(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreeRequestsTheMissingPermissionsAndCloses() {
        MainUnityActivity activity = launch(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_agree_high_opion).performClick();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // With CAMERA and READ_PHONE_STATE granted, only the other three are asked for, in this
        // order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusalShowsADialogWhoseOnlyButtonExits() {
        // With nothing granted the launch shows the permission dialog; the reset below drops it so
        // only dialogs from the results count.
        MainUnityActivity activity = launch();
        ShadowDialog.reset();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        int granted = PackageManager.PERMISSION_GRANTED;

        // All granted: no dialog follows.
        activity.onRequestPermissionsResult(0, asked, new int[]{granted, granted});
        assertNull(ShadowDialog.getLatestDialog());

        // One denial out of two is enough to open the refusal dialog.
        activity.onRequestPermissionsResult(0, asked, new int[]{granted, PackageManager.PERMISSION_DENIED});
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertFalse(shadowOf(refusal).isCancelable());
        assertTrue(refusal.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertFalse(refusal.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }
}
