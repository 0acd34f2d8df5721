// Stand-in for AndPermission 1.x's transparent PermissionActivity: asks the system for the permissions
// of one Request and hands the outcome back to it.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "KEY_INPUT_PERMISSIONS";
    private static Request pending;

    static void request(Context context, String[] permissions, Request request) {
        pending = request;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions == null || pending == null) finish();
        else requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = pending;
        pending = null;
        finish();
        if (request != null) request.deliver();
    }
}
