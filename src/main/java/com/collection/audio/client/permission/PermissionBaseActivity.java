/*
 * Base activity that asks the platform for whichever requested runtime permissions are not yet
 * granted and reports the outcome to one listener. requestRunPermisssion stores the listener and
 * filters out permissions already held. It then either calls onGranted at once or issues a request
 * under a fixed code, and onRequestPermissionsResult matches that code and reports either full
 * success or the denied list. The listener field is shared by both methods, so a second request
 * made before the first answer arrives replaces the listener that receives the first result.
 */
package com.collection.audio.client.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionBaseActivity extends Activity {

    /**
     * Only results that carry this code are handled in onRequestPermissionsResult; any other code
     * falls through to the default branch.
     */
    private final static int PERMISSION_REQUESTCODE = 100;

    private PermissionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    public void requestRunPermisssion(String[] permissions, PermissionListener mListener) {
        this.mListener = mListener;
        List<String> mPermissionList = new ArrayList<String>();
        //收集尚未授予的权限
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        // An empty permissions array also leaves the list empty, so onGranted is called at once
        // without a platform request.
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), PERMISSION_REQUESTCODE);
        } else {
            //全部已授予，直接回调
            mListener.onGranted();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUESTCODE:
                // An empty results array calls neither listener method, so the caller gets no
                // answer for that request.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // permissions[i] pairs with grantResults[i]. For example, {CAMERA,
                    // RECORD_AUDIO} with {GRANTED, DENIED} ends in onDenied([RECORD_AUDIO]).
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        mListener.onGranted();
                    } else {
                        mListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }
}
