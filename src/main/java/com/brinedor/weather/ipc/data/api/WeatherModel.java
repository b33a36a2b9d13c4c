/*
 * Holds the current weather as Gson fills it, and is Serializable so WeatherSetModel can write it
 * into a parcel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * The current weather. Temperatures are in °C; the °F getters compute from them.
 */
public class WeatherModel implements Serializable {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;

    /**
     * Package-private so the daily model shares the formula. For example, 20 gives 20 * 9 / 5 + 32
     * = 68, and the double operand keeps fractions: 12.5 gives 54.5.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }
}
