package com.sollabex.zja.smart.util.keyboard;

import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the phone's location service is on (by GPS or by network).
 */
public class LocationStateUtils {

    public static boolean isGpsOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
