package com.github.florent37.runtimepermission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.runtimepermission.callbacks.PermissionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Working replacement written for Spot (the florent37 RuntimePermission library is not served):
 * checks the activity's permission state, requests the missing permissions through a headless
 * PermissionFragment (the app's activities don't forward onRequestPermissionsResult) and reports
 * the result to a PermissionListener.
 */
public class RuntimePermission {

    private static final String FRAGMENT_TAG = "RuntimePermission";

    private final FragmentActivity activity;
    private final List<String> permissions;

    private RuntimePermission(FragmentActivity activity, String... permissions) {
        this.activity = activity;
        this.permissions = Arrays.asList(permissions);
    }

    public static RuntimePermission askPermission(FragmentActivity activity, String... permissions) {
        return new RuntimePermission(activity, permissions);
    }

    public void ask(PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onAccepted(this, new ArrayList<>(permissions));
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.setRequest(this, missing.toArray(new String[0]), listener);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    // Opens the system's settings page of this app, where the user can grant what was refused for good.
    public void goToSettings() {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    // Called by PermissionFragment with the system's answer to the request of the missing permissions.
    void onRequestResult(PermissionListener listener, String[] requested, int[] grantResults) {
        Map<String, Integer> answers = new HashMap<>();
        for (int i = 0; i < requested.length && i < grantResults.length; i++) {
            answers.put(requested[i], grantResults[i]);
        }
        List<String> accepted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> foreverDenied = new ArrayList<>();
        for (String permission : permissions) {
            Integer answer = answers.get(permission);
            boolean granted = (answer != null)
                    ? answer == PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                accepted.add(permission);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                denied.add(permission);
            } else {
                foreverDenied.add(permission);
            }
        }
        if (denied.isEmpty() && foreverDenied.isEmpty()) {
            listener.onAccepted(this, accepted);
        } else {
            listener.onDenied(this, denied, foreverDenied);
        }
    }
}
