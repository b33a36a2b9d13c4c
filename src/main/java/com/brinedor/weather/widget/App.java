package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.util.PrefsHelper;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Read from the preferences at each call, so that a changed unit shows at the next update.
     */
    public WeatherConfig getWeatherConfig() {
        return new WeatherConfig(PrefsHelper.getInt(this, "KEY_TEMPERATURE_UNIT", 0));
    }
}
