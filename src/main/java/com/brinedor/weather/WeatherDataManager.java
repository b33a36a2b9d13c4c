package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppLogger;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the weather from the backend at the weather_url setting and keeps the last model.
 * One per application.
 */
public class WeatherDataManager {
    private static WeatherDataManager instance;

    private final Context context;
    private volatile WeatherSetModel weatherSetModel;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new WeatherDataManager(app);
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    /**
     * Blocks on the network, so it runs off the main thread. Returns the fetched model, or null on
     * a network or parse failure, which keeps the model fetched before.
     */
    public WeatherSetModel requestWeather() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.weather_url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                WeatherSetModel model = new Gson().fromJson(reader, WeatherSetModel.class);
                if (model != null) {
                    weatherSetModel = model;
                }
                return model;
            }
        } catch (Exception e) {
            AppLogger.logEvent("weather request failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
