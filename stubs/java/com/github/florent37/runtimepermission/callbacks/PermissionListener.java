package com.github.florent37.runtimepermission.callbacks;

import com.github.florent37.runtimepermission.RuntimePermission;

import java.util.List;

/*
 * Working replacement written for Spot (the florent37 RuntimePermission library is not served):
 * receives the outcome of RuntimePermission.ask().
 */
public interface PermissionListener {

    // Every asked permission is granted (already, or just now).
    void onAccepted(RuntimePermission runtimePermission, List<String> accepted);

    // At least one asked permission was refused; foreverDenied holds those the system
    // will not ask for again ("don't ask again"), denied the others.
    void onDenied(RuntimePermission runtimePermission, List<String> denied, List<String> foreverDenied);
}
