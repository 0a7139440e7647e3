/*
 * Callback pair through which a permission request reports either full success or the list of
 * refused permissions.
 */
package com.collection.audio.client.permission;

import java.util.List;

public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermission);
}
