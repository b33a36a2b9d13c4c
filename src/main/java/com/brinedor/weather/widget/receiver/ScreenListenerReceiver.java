/*
 * Listens for screen-on broadcasts and lets through at most one refresh per ten minutes, keeping
 * the last accepted time in preferences under screen_on. An accepted event restarts the periodic
 * schedule when the main app is installed. Otherwise it broadcasts a click-refresh action that the
 * widget provider handles.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.PrefsHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    private static final long SCREEN_REFRESH_INTERVAL = 600000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF://不需要处理
                    break;
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
            }
        }
    }

    /**
     * 屏幕亮了后，先读取上次保存的开屏时间，和当前时间做比较，如果超过{@link #SCREEN_REFRESH_INTERVAL}的时间间隔，
     * 则保存当前时间到sp，
     * 主app已安装时重新开启定时刷新，否则发刷新广播
     *
     * @param context
     */
    private void refreshOnScreenOn(Context context) {
        // These are wall-clock times, and the default of 0 lets the first screen-on pass. With
        // last 1,000,000 and now 1,500,000 the delta is 500,000 ms, which is under 600,000, so
        // nothing happens and the stored time is kept.
        long lastTime = PrefsHelper.getLong(context, "screen_on", 0L);
        final long currentTime = System.currentTimeMillis();
        final long timeDelta = currentTime - lastTime;

        if (timeDelta >= SCREEN_REFRESH_INTERVAL) {
            PrefsHelper.putLong(context, "screen_on", currentTime);
            if (DeviceUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, "com.weather.widget.weatheralertandreportapp.CLICK_REFRESH");
            }

        }

    }
}
