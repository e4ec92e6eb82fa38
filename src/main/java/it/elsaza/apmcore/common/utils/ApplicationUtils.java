/*
 * Holds one eagerly created instance that checks four runtime permissions on an Activity
 * (microphone, external storage read and write, direct calling) and requests them, plus two fixed
 * notice strings for options locked in the Lite version.
 */
package it.elsaza.apmcore.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class ApplicationUtils {

    private static final ApplicationUtils applicationUtils = new ApplicationUtils();
    private final String advisor;
    private final String advisor2;

    private ApplicationUtils() {
        this.advisor = "Available in the full version only";
        this.advisor2 = "Option locked in the Lite version";
    }

    public static ApplicationUtils getInstance() {
        return applicationUtils;
    }

    /**
     * Any missing permission triggers one request for all four together.
     */
    public void checkPermissions(Activity activity) {
        // checkSelfPermission on Activity exists from API 23, the level at which runtime
        // permission requests begin.
        int permissionCheckMic = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int permissionCheckWrite = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckRead = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheckCall = activity.checkSelfPermission(Manifest.permission.CALL_PHONE);
        // Every branch makes the same call, so the order of the checks only decides which denied
        // permission is found first; at most one request is sent per call.
        if (permissionCheckMic != PackageManager.PERMISSION_GRANTED)
            this.makeRequest(activity);
        else if (permissionCheckRead != PackageManager.PERMISSION_GRANTED)
            this.makeRequest(activity);
        else if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
            this.makeRequest(activity);
        else if (permissionCheckCall != PackageManager.PERMISSION_GRANTED)
            this.makeRequest(activity);
    }

    private void makeRequest(Activity activity) {
        // Request code 101 is what the activity's onRequestPermissionsResult receives, together
        // with the results for all four permissions.
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
    }

    public String getAdvisor() {
        return advisor;
    }

    public String getAdvisor2() {
        return advisor2;
    }
}
