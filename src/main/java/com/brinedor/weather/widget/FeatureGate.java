package com.brinedor.weather.widget;

/**
 * The switch of the periodic refresh, the bool resource periodic_refresh_enabled.
 */
public class FeatureGate {
    public static boolean isEnabled() {
        return App.getInstance().getResources().getBoolean(R.bool.periodic_refresh_enabled);
    }
}
