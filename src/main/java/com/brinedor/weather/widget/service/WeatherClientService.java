/*
 * Dispatches widget taps, alarm ticks and weather requests by intent action. It either fetches
 * weather on a worker thread and broadcasts the result, forwards the action to WidgetProvider, or
 * launches the main app. The screen listener is registered in onCreate and removed in onDestroy,
 * so it hears screen changes only while the service is alive. Other classes start or stop it
 * through the two static helpers.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * Receives every weather request, periodic alarm and widget tap, and hands each on. While it runs
 * it listens for screen on and off, which reach no manifest receiver.
 */
public class WeatherClientService extends Service {
    /**
     * The same instance must reach both registerReceiver and unregisterReceiver, or the unregister
     * call throws.
     */
    private final ScreenListenerReceiver screenListener = new ScreenListenerReceiver();

    /**
     * startService creates the service first if it isn't running, then delivers the intent to
     * onStartCommand, where the action picks the branch.
     */
    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service recreated by the system receives a null intent, and an intent without
        // an action matches no case; both are ignored.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.weather.widget.weatheralertandreportappservice.REQUEST_WEATHER_DAT":
                    requestWeather();
                    break;
                // PeriodicRefreshReceiver applies its checks before it asks for weather.
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                case "com.weather.widget.weatheralertandreportapp.CLICK_REFRESH":
                case "com.weather.widget.weatheralertandreportapp.CLICK_SKIN":
                    WidgetProvider.sendAction(this, intent.getAction());
                    break;
                case "com.weather.widget.weatheralertandreportapp.CLICK_WIDGET":
                case "com.weather.widget.weatheralertandreportapp.CLICK_SETTING":
                    new WidgetProvider().launchMainApp(this);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which the check above skips.
        return START_STICKY;
    }

    /**
     * Fetches off the main thread and broadcasts a model that came back to WidgetProvider.
     */
    private void requestWeather() {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread because the fetch blocks; a null result means the
                // network or parse step failed, and then nothing is broadcast.
                WeatherSetModel model = WeatherDataManager.getInstance(context).requestWeather();
                if (model != null) {
                    context.sendBroadcast(new Intent("com.weather.widget.weatheralertandreportapp.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", model));
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
