package com.github.florent37.runtimepermission;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.florent37.runtimepermission.callbacks.PermissionListener;

/*
 * Working replacement written for Spot (part of the RuntimePermission replacement): a headless
 * fragment that asks the system for the missing permissions, receives onRequestPermissionsResult,
 * hands the answer to its RuntimePermission and removes itself.
 */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 23;

    private RuntimePermission runtimePermission;
    private String[] permissions;
    private PermissionListener listener;

    public PermissionFragment() {
    }

    void setRequest(RuntimePermission runtimePermission, String[] permissions, PermissionListener listener) {
        this.runtimePermission = runtimePermission;
        this.permissions = permissions;
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // Re-created by the system without its request: nothing to ask any more.
            removeSelf();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] resultPermissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        PermissionListener resultListener = listener;
        listener = null;
        removeSelf();
        runtimePermission.onRequestResult(resultListener, resultPermissions, grantResults);
    }

    private void removeSelf() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
