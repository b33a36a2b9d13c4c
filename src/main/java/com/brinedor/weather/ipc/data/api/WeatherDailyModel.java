/*
 * Holds the forecast as a list of days that Gson fills. Each day stores its time, its Celsius
 * extremes and an icon number. The Fahrenheit getters convert on each call through
 * WeatherModel.toFahrenheit, so only Celsius is stored. Both classes are Serializable so that
 * WeatherSetModel can write the list into a parcel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel implements Serializable {
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * Each element of the list must be Serializable as well, since writing the outer model
     * serializes every day.
     */
    public static class WeatherDailyInfo implements Serializable {
        /** Unix time in seconds. */
        private long dt;
        private double tempMax;
        private double tempMin;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
