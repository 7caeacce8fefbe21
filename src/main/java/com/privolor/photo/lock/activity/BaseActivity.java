/*
 * Gives subclasses a single call, checkPermissions, that forwards to the inherited phone-state
 * permission request.
 */
package com.privolor.photo.lock.activity;

/**
 * Base of SettingActivity: the phone-state permission is asked with code 300, and the answer
 * arrives in onPermissionGranted or onPermissionDenied.
 */
public abstract class BaseActivity extends BasePermissionActivity {

    public void checkPermissions() {
        requestPhoneStatePermission();
    }
}
