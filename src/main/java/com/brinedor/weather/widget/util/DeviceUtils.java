/*
 * Answers two questions for the widget: whether the companion package is installed, and whether
 * the screen and network currently allow a refresh.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

public class DeviceUtils {

    public static boolean isMainAppInstalled(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception becomes false.
        try {
            context.getPackageManager().getPackageInfo("com.example.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device condition of the periodic refresh: the screen is interactive and a network is
     * connected.
     */
    public static boolean canRefresh(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected in the expression below.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return pm.isInteractive() && network != null && network.isConnected();
    }
}
