/*
 * Holds one temperature unit, fixed when the object is built; App builds a new one from the
 * preferences at each read.
 */
package com.brinedor.weather.ipc.data;

public class WeatherConfig {
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    /**
     * 0 is Celsius, anything else Fahrenheit.
     */
    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
