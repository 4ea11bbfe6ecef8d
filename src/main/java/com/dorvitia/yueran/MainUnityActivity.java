/*
 * Runs as a Unity player activity that asks for camera, storage, phone state and fine location
 * permissions on Android M and later. It first shows a custom dialog, and it exits the process if
 * any requested permission is denied. Its public methods give access to device ID, phone number,
 * toasts, file download, zip extraction and HTTP requests. Each asynchronous operation reports
 * back through callUnityFunc, which sends the caller's callback tag joined to a result string.
 * showPermissionsDialog must fill permissionsList through checkPermissions before
 * requestAuthorization reads it.
 */
package com.dorvitia.yueran;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.dorvitia.library.DownCallback;
import com.dorvitia.util.BSkyApp;
import com.dorvitia.util.FileDownloader;
import com.dorvitia.util.HttpParams;
import com.dorvitia.util.HttpTool;
import com.dorvitia.util.Util;
import com.dorvitia.util.ZipExtractorTask;
import com.dorvitia.yueran.resources.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainUnityActivity extends UnityPlayerActivity {
    /**
     * onRequestPermissionsResult matches on this code and ignores results for any other request
     * code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Holds only the permissions not yet granted. It stays null until showPermissionsDialog runs,
     * and requestAuthorization depends on it being filled.
     */
    private List<String> permissionsList;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runtime permissions exist only from M on, so older devices are never asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showPermissionsDialog();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showPermissionsDialog() {
        // A fresh list on each call keeps a repeated call from adding the same permission twice.
        permissionsList = new ArrayList<>();
        boolean granted = checkPermissions();
        if (!granted) {
            // Inflating with a null parent is allowed here because the dialog supplies the window.
            // The layout must contain btn_agree_high_opion, or findViewById returns null.
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null, false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog dialog = builder.setView(view).create();
            builder.setCancelable(false);
            ((Button) view.findViewById(R.id.btn_agree_high_opion)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The system prompt opens, and its answer arrives later in
                    // onRequestPermissionsResult.
                    requestAuthorization();
                    dialog.dismiss();
                }
            });
            // This stops back-button and outside-touch dismissal, so the agree button is the only
            // way to close the dialog.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestAuthorization() {
        ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), PERMISSION_REQUEST_CODE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkPermissions() {
        // Each missing permission is appended in a fixed order. For example, with only camera and
        // location missing, the list becomes [CAMERA, ACCESS_FINE_LOCATION] and the method returns
        // false.
        boolean granted = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
            granted = false;
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            granted = false;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            granted = false;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
            granted = false;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            granted = false;
        }
        return granted;
    }

    /**
     * An empty array returns true, so an empty result never triggers the exit dialog.
     */
    private boolean checkGrantResult(int[] grantResult) {
        for (int i = 0; i < grantResult.length; i++) {
            if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // A single denial is enough to show the blocking dialog.
                if (!checkGrantResult(grantResults)) {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("为保证你能正常使用阅燃，请在系统设置中手动开启阅燃申请的所有权限。")
                            .setCancelable(false).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // finish alone would leave the process running, so the process is
                            // ended with status 1.
                            System.exit(1);
                        }
                    }).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * get device id
     *
     * @return device id
     */
    public String getDeviceID() {
        return Util.getDeviceID(this);
    }

    /**
     * get phone number by sim card
     *
     * @return phone number
     */
    public String getPhoneNumber() {
        return Util.getPhoneNumber(this);
    }

    /**
     * show message
     *
     * @param content message's content
     */
    public void showToast(String content) {
        // The application context is used so the toast does not hold on to this activity.
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
    }

    /**
     * download file
     *
     * @param url          need download url
     * @param path         save file path
     * @param SUCCESS_TAG  success call this function
     * @param FAILED_TAG   failed call this function
     * @param PROGRESS_TAG progress call this function
     */
    public void downloadFile(String url, String path, final String SUCCESS_TAG, final String FAILED_TAG, final String PROGRESS_TAG) {
        // Each outcome is reported to Unity under the tag the caller chose. Success sends an empty
        // result, because the File is not forwarded.
        FileDownloader.download(url, path, new DownCallback<File>() {

            @Override
            public void onSuccess(File file) {
                callUnityFunc(SUCCESS_TAG, "");
            }

            @Override
            public void onLoading(long total, long current) {
                // Progress is sent only when both counts are positive, which avoids dividing by
                // zero. Multiplying by 1f forces float division: 512 of 2048 gives "0.25", where
                // integer division would give 0.
                if (total > 0 && current > 0) {
                    float progress = (current * 1f) / total;
                    callUnityFunc(PROGRESS_TAG, progress + "");
                }

            }

            @Override
            public void onFailure(String strMsg) {
                // The failure text goes to Unity unchanged.
                callUnityFunc(FAILED_TAG, strMsg);
            }

            @Override
            public void onStart() {

            }
        });
    }

    /**
     * extract zip file
     *
     * @param zipFile      zip full name
     * @param dir          extract path
     * @param SUCCESS_TAG  success call this function
     * @param FAIL_TAG     failed call this function
     * @param PROGRESS_TAG unused
     */
    public void extractZipFile(String zipFile, String dir, final String SUCCESS_TAG, final String FAIL_TAG, String PROGRESS_TAG) {
        // The failure message is dropped and FAIL_TAG receives an empty string. onExtracting is
        // empty, so PROGRESS_TAG is never called.
        ZipExtractorTask task = new ZipExtractorTask(zipFile, dir, new ZipExtractorTask.UnzipProgressListener() {
            @Override
            public void onSuccess() {
                callUnityFunc(SUCCESS_TAG, "");
            }

            @Override
            public void onFailure(String msg) {
                callUnityFunc(FAIL_TAG, "");
            }

            @Override
            public void onExtracting(long totalSize, long extractedSize) {

            }
        });
        // The task runs on the executor supplied by BSkyApp, not on the default one.
        task.executeOnExecutor(BSkyApp.getExecutor());
    }

    /**
     * http post or get request
     *
     * @param urlString    request url
     * @param method       post or get
     * @param outArguments post's params jsonArray string
     * @param SUCCESS_TAG  success call this function
     * @param FAIL_TAG     failed call this function
     */
    public void httpRequest(String urlString, String method, String outArguments, final String SUCCESS_TAG, final String FAIL_TAG) {
        // Only an exact, case-sensitive "POST" parses arguments. "GET", "post" or any other method
        // passes null params.
        HttpParams httpParams = null;
        if ("POST".equals(method)) {
            httpParams = parseParams(outArguments);
        } else if ("GET".equals(method)) {
        }
        HttpTool httpTool = new HttpTool(urlString, method, httpParams, new HttpTool.RequestCallback() {
            @Override
            public void onResponse(int errorInt, String responseString) {
                // An errorInt of 0 means success. In either case the response string is forwarded
                // as the result.
                if (errorInt == 0) {
                    callUnityFunc(SUCCESS_TAG, responseString);
                } else {
                    callUnityFunc(FAIL_TAG, responseString);
                }
            }
        });
        httpTool.execute();
    }

    /**
     * parse the param jsonArray string
     *
     * @param params jsonArray string of objects with "key" and "value"
     * @return parsed params, or null if the string is not a jsonArray
     */
    private HttpParams parseParams(String params) {
        // The result is null when the string is not a JSON array. If a later element lacks "key"
        // or "value", the exception stops the loop but the partly filled params are still
        // returned. For example, [{"key":"a","value":"1"},{"key":"b"}] yields params with only
        // a=1.
        HttpParams httpParams = null;
        try {
            JSONArray jsonArray = new JSONArray(params);
            httpParams = new HttpParams();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                //name 前和此处保持一致
                httpParams.add(jsonObject.getString("key"), jsonObject.getString("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpParams;
    }


    /**
     * unity's GameObject Function to receive message
     *
     * @param func           GameObject function name
     * @param functionResult return string
     */
    private static void callUnityFunc(String func, String functionResult) {
        // The message is tag + "|" + result. For example, tag "OnLoad" with result "0.25" becomes
        // "OnLoad|0.25". The result is appended without escaping, so it may itself contain "|".
        UnityPlayer.UnitySendMessage(Consts.UNITY_RECEIVER_GAMEOBJECT_NAME, Consts.UNITY_RECEIVER_FUNCTION_NAME
                , func + Consts.RESULT_SPLIT_CHAR + functionResult);
    }

}
