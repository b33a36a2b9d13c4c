/*
 * Reacts to package install and removal broadcasts that name one fixed weather app package. On the
 * first install it sees, it records a preference flag, tells the widget through a broadcast, tries
 * to open that app, and starts the 30-minute refresh schedule. Later installs do nothing because
 * the flag stays set. On removal it only logs and broadcasts and leaves the flag alone, so a
 * reinstall does not repeat the activation.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppLogger;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.PrefsHelper;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Package broadcasts carry the package name as the data URI's scheme-specific part.
        // Without data there is nothing to compare, so the event is dropped.
        if (intent == null || intent.getData() == null) {
            return;
        }

        final String action = intent.getAction();
        String pkg = intent.getData().getSchemeSpecificPart();


        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.example.temperature.weather".equals(pkg)) {
                    //只激活一次
                    if (!PrefsHelper.getBoolean(context, "first_installed", false)) {
                        PrefsHelper.putBoolean(context, "first_installed", true);
                        AppLogger.logEvent("激活天气主app");
                        WidgetProvider.sendAction(context, "com.weather.widget.weatheralertandreportapp.INSTALLED_MAINAPP");
                        //启动主app并开启定时刷新
                        if (DeviceUtils.isMainAppInstalled(context)) {
                            PackageManager pm = context.getPackageManager();
                            // An activity start failure is swallowed, including the case where
                            // getLaunchIntentForPackage returns null for a package with no
                            // launcher entry and addFlags throws. The scheduling call below still
                            // runs.
                            try {
                                Intent launchIntent = pm.getLaunchIntentForPackage("com.example.temperature.weather");
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                //启动失败时忽略
                            }
                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.example.temperature.weather".equals(pkg)) {
                    AppLogger.logEvent("移除主天气app");
                    WidgetProvider.sendAction(context, "com.weather.widget.weatheralertandreportapp.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
