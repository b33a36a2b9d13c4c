/*
 * Drives periodic weather refresh through AlarmManager. schedulePeriodicRefresh requests data at
 * once and then sets an inexact repeating 30-minute alarm. cancelPeriodicRefresh removes that
 * alarm. onReceive turns a PERIODIC_ALARM_ACTION broadcast into the same data request. Scheduling
 * and receiving both return early when FeatureGate is off, and onReceive also needs
 * DeviceUtils.canRefresh to pass.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 小部件定时更新SDK的receiver
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final long MICROS_PER_SECOND = 1000000L;
    //轮询更新时间间隔1s
    public static final int MILLIS_PER_SECOND = 1000;
    //轮询更新间隔1分钟
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    //轮询更新间隔1 小时
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;

    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.weatheralertandreportapp.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FeatureGate.isEnabled()) {
            return;
        }
        //两个条件都满足才需要定时刷新
        if (!DeviceUtils.canRefresh(context)) {
            return;
        }

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startWithAction(context, "com.weather.widget.weatheralertandreportappservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }

    }


    /**
     * Each call cancels any alarm registered under the same service intent before setting it
     * again, so repeated calls restart the countdown rather than stacking alarms. For example, a
     * call at elapsed time 1,000,000 ms puts the first run at 1,000,000 + 1,800,000 = 2,800,000
     * ms. The immediate data request is sent on every call, even when the alarm is only being
     * restarted.
     */
    public static void schedulePeriodicRefresh(Context context) {
        if (!FeatureGate.isEnabled()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startWithAction(context, "com.weather.widget.weatheralertandreportappservice.REQUEST_WEATHER_DAT");
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(alarmIntent);

        // Elapsed realtime matches ELAPSED_REALTIME_WAKEUP and ignores wall-clock changes. The
        // interval is 30 min, and the first run is also 30 min from now.
        long currentTime = SystemClock.elapsedRealtime();

        //每30分钟刷新一次
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime + 30 * MILLIS_PER_MINUTE,
                30 * MILLIS_PER_MINUTE, alarmIntent);

    }


    /**
     * Rebuilds the PendingIntent with the same request code 0, component and action as
     * schedulePeriodicRefresh, so AlarmManager matches and removes that alarm. It does not check
     * FeatureGate, so cancelling still runs when scheduling is switched off.
     */
    public static void cancelPeriodicRefresh(final Context context) {
        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent alarmIntent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);

        am.cancel(alarmIntent);
    }

}
