// Stand-in for XXPermissions (com.hjq.permissions), which no registry serves: the request's callback.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some or all of the asked permissions were granted; all tells which. */
    void onGranted(List<String> permissions, boolean all);

    /** These permissions were denied; never is true when the system will not ask again. */
    void onDenied(List<String> permissions, boolean never);
}
