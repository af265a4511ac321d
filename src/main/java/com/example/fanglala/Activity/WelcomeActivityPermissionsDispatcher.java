/*
 * Checks the two permissions in PERMISSIONS for WelcomeActivity and calls its onPermissionGranted
 * when both are held. Otherwise it asks the system with request code 0, either directly or through
 * the activity's showRationale. handlePermissionResult calls onPermissionGranted for that code
 * only when every result is a grant.
 */
package com.example.fanglala.Activity;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WelcomeActivityPermissionsDispatcher {
    private static final String[] PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    /**
     * Ties the system's reply in handlePermissionResult to this request.
     */
    private static final int REQUEST_GETPERMISSION = 0;

    static void checkPermissions(WelcomeActivity target) {
        if (PermissionUtils.hasSelfPermissions((Context) target, PERMISSIONS)) {
            target.onPermissionGranted();
        } else {
            // 是否需要先显示权限说明
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                target.showRationale(new GetPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_GETPERMISSION);
            }
        }
    }

    static void handlePermissionResult(WelcomeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPermissionGranted();
                }
                break;
            default:
                break;
        }
    }

    private static final class GetPermissionPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so that a pending request does not keep the activity alive; proceed does
         * nothing once the activity is gone.
         */
        private final WeakReference<WelcomeActivity> activityRef;

        private GetPermissionPermissionRequest(WelcomeActivity target) {
            this.activityRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            final WelcomeActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_GETPERMISSION);
        }

        @Override
        public void cancel() {
            // As with a denied permission, nothing is called.
        }
    }
}
