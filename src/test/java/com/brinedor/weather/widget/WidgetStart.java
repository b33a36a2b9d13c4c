package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Android (Robolectric) hosts the widget and this plays the launcher's part. It adds
 * one widget, runs each service intent that the widget starts as Android would, waits for the
 * weather from the backend at the weather_url setting (stubs/WeatherServer.java) and prints what
 * the widget shows. Not a test: run by name, mvn -q test -Dtest=WidgetStart [-Dunit=1 for °F].
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetStart {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(PrefsHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("KEY_TEMPERATURE_UNIT", Integer.getInteger("unit", 0)).commit();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = launcher.createWidget(WidgetProvider.class, R.layout.weather_widget);

        for (int i = 0; i < 200 && launcher.getViewFor(widgetId).findViewById(R.id.relativeLayout).getVisibility() != View.VISIBLE; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View widget = launcher.getViewFor(widgetId);
        assertEquals("no weather from " + app.getString(R.string.weather_url),
                View.VISIBLE, widget.findViewById(R.id.relativeLayout).getVisibility());

        System.out.println("City:    " + text(widget, R.id.city));
        System.out.println("Weather: " + text(widget, R.id.weather_des));
        System.out.println("Today:   " + text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println(text(row, R.id.item_week) + "      " + text(row, R.id.item_temp));
        }
    }
}
