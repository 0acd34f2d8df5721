// Stand-in for AndPermission 1.x's RationaleListener: told when a rationale should be shown.
package com.yanzhenjie.permission;

public interface RationaleListener {
    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
