package com.privolor.photo.lock.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.privolor.photo.lock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses receive the request code in exactly one of the two callbacks for every request that
 * gets an answer.
 */
public abstract class BasePermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * May be called synchronously from checkAndRequestPermissions when nothing is missing, before
     * any dialog is shown.
     */
    public abstract void onPermissionGranted(int requestCode);

    public abstract void onPermissionDenied(int requestCode);


    /**
     * Code 200 is what WavePhotoActivity checks for in onPermissionGranted.
     */
    public void requestStoragePermissions() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        checkAndRequestPermissions(perms, 200);
    }


    public void requestPhoneStatePermission() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        checkAndRequestPermissions(perms, 300);
    }


    /**
     * This method takes an array of permissions and identifies which permissions have not  already been granted.
     * If there are permissions that have not already been granted, they're requested from the user.
     * If  all  the  permissions  have  already  been  granted,  a  callback to onPermissionGranted() is made immediately.
     *
     * @param perms       list of permissions
     */

    public void checkAndRequestPermissions(String[] perms, final int permsRequestCode) {

        String[] permissions = getDeniedPermissions(perms);

        // An empty array means every permission is already granted, so the grant callback fires
        // right away.
        if (permissions.length != 0) {
            boolean ask = false;

            int result = 0;

            for (String perm : permissions) {
                result += ContextCompat.checkSelfPermission(this, perm);
                ask = ask || ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
            }
            if (result != 0)// If not all permissions have been granted
            {
                //  - request the missing permissions from the user
                ActivityCompat.requestPermissions(this, permissions, permsRequestCode);

            } else
                onPermissionGranted(permsRequestCode);

        } else
            onPermissionGranted(permsRequestCode);

    }

    /**
     * This method identifies and returns the names of all the permissions which  are not already granted
     *
     * @param requestedPermissionsList list of requested permissions
     * @return Array of deniedPermissions or an empty array
     */

    public String[] getDeniedPermissions(String[] requestedPermissionsList) {
        List<String> deniedPermissions;

        deniedPermissions = new ArrayList<>();
        for (int i = 0; i < requestedPermissionsList.length; i++) {

            // Checked against the application context, so the result reflects the app as a whole.
            int status = ContextCompat.checkSelfPermission(getApplicationContext(), requestedPermissionsList[i]);
            if (status != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(requestedPermissionsList[i]);
            }
        }

        // The array is never null; it is empty when everything is granted.
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }



    /*  This method is called after requested permissions are answered. It checks the
        results and calls either onPermissionGranted() or onPermissionDenied()
        as needed.
   */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // Each grant result is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is 0
        // only when all are granted. For example, [0, -1] sums to -1 and counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int denied = 0;

        for (int grantResult : grantResults) {
            denied += grantResult;
        }
        // An empty result array, which comes back when the request is interrupted, goes to the
        // denied branch.
        if (grantResults.length > 0 && denied == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            try {
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.runtime_permission_msg), Snackbar.LENGTH_LONG).setAction(getString(R.string.SETTING), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Opens this app's own details page so the user can grant the permission
                        // by hand.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                }).setActionTextColor(Color.GREEN);

                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.CYAN);
                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when the snackbar fails, so the subclass is always told about the denial.
            onPermissionDenied(requestCode);
        }

    }
}
