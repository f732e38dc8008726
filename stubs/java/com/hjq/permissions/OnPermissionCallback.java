// Stand-in for the XXPermissions library's request callback.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** The permissions now granted; allGranted when that is every one requested. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** The permissions still denied; doNotAskAgain when the system will no longer ask for one of them. */
    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
