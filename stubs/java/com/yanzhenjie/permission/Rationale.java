// Stand-in for AndPermission 1.x's Rationale: the paused request, resumed or cancelled by the user.
package com.yanzhenjie.permission;

public interface Rationale {
    void cancel();

    void resume();
}
