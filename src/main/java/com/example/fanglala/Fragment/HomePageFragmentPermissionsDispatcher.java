/*
 * Runs the location-permission flow for HomePageFragment and routes each outcome back to one of
 * its callbacks: granted, denied, or never-ask. requestLocationWithPermissionCheck starts the
 * flow, and onRequestPermissionsResult must be forwarded the same request code to finish it. When
 * a rationale is due, the fragment receives a PermissionRequest and decides whether to proceed or
 * cancel.
 */
package com.example.fanglala.Fragment;

import android.content.Context;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class HomePageFragmentPermissionsDispatcher {
    /**
     * Request code shared by the direct request, the rationale path's proceed(), and the result
     * check. A result with any other code is ignored.
     */
    private static final int REQUEST_GETPERMISSION = 1;

    private static final String[] locationPermissions = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    static void requestLocationWithPermissionCheck(HomePageFragment target) {
        // If the permission is already held, the callback fires at once and no system dialog is
        // shown.
        if (PermissionUtils.hasSelfPermissions((Context) target.getActivity(), locationPermissions)) {
            target.onLocationPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                // The fragment shows its own rationale and later calls proceed() or cancel() on
                // this request.
                target.proceedPermissionRequest(new GetPermissionPermissionRequest(target));
            } else {
                target.requestPermissions(locationPermissions, REQUEST_GETPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(HomePageFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermissionGranted();
                } else {
                    // After a denial, Android stops asking for a rationale once the user has
                    // chosen not to be asked again. That is how never-ask is told apart from a
                    // plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                        target.onLocationPermissionNeverAsk();
                    } else {
                        target.onLocationPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class GetPermissionPermissionRequest implements PermissionRequest {
        /**
         * A weak reference, so a pending rationale does not keep the fragment from being
         * collected. Both callbacks do nothing once it is gone.
         */
        private final WeakReference<HomePageFragment> fragmentRef;

        private GetPermissionPermissionRequest(HomePageFragment target) {
            this.fragmentRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            HomePageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.requestPermissions(HomePageFragmentPermissionsDispatcher.locationPermissions, HomePageFragmentPermissionsDispatcher.REQUEST_GETPERMISSION);
        }

        /**
         * Giving up the request is treated like a denial after a rationale: the fragment gets
         * onLocationPermissionDenied, unless it has been collected.
         */
        @Override
        public void cancel() {
            HomePageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onLocationPermissionDenied();
        }
    }
}
