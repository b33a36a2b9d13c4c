/*
 * Renders the home-screen weather widget and reacts to the app's custom broadcasts. onReceive lets
 * the base class dispatch the standard widget callbacks, then routes custom actions. Main-app
 * install and removal swap the corner icon and click bindings, a data broadcast redraws from a
 * parcelled WeatherSetModel, and skin and refresh clicks reapply the background or show a spinner.
 * updateWidget starts from a full reset of the layout and layers several partial updates on top of
 * it. Click targets are PendingIntents for WeatherClientService with request code 0, kept apart
 * only by their action strings.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.DeviceUtils;
import com.brinedor.weather.widget.util.TextStyle;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set only by updateWidget on this instance once a weather model is present. onUpdate skips
     * drawing cached data when it is already true.
     */
    private boolean weatherLoaded = false;

    /**
     * Sends an implicit broadcast that carries only the action string. Any exception is printed
     * and not rethrown, so callers carry on.
     */
    public static void sendAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into the onUpdate, onEnabled and
        // onDisabled callbacks and ignores other actions, so the custom actions are handled below.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            // Main app installed: the settings icon goes on iv_setting and relativeLayout is
            // bound. Removal, the next case, swaps back to the logo.
            case "com.weather.widget.weatheralertandreportapp.INSTALLED_MAINAPP":
                setSettingsIcon(context);
                bindRelativeLayoutClickSafe(context);
                break;
            case "com.weather.widget.weatheralertandreportapp.REMOVE_MAINAPP":
                AppLogger.logEvent("移除主天气app");
                showLogo(context);
                bindRelativeLayoutClick(context);
                break;

            case "com.weather.widget.weatheralertandreportapp.ACTION_UPDATE_WEATHER":
                // A missing extra yields null, and updateWidget then returns without touching the
                // views.
                WeatherSetModel setModel = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, setModel);
                break;
            case "com.weather.widget.weatheralertandreportapp.CLICK_SKIN":
                // Only reapplies the background path already stored in preferences.
                applyBackground(context);
                break;
            case "com.weather.widget.weatheralertandreportapp.CLICK_REFRESH":
                AppLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the path last read by applyBackground and is overwritten on every call, including with
     * null.
     */
    private String backgroundPath;

    /**
     * 应用上次选择的小部件背景
     * @param context
     */
    private void applyBackground(Context context) {
        backgroundPath = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty stored path pushes nothing, so the widget keeps whatever background it
        // shows.
        if (backgroundPath == null || backgroundPath.equals("")) {
            return;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.processBitmap(BitmapUtils.loadBitmap(backgroundPath), 2));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update adds the background to what every instance of the provider shows.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every system update pass restarts the refresh schedule, which also sends an immediate
        // data request.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Cached data from WeatherDataManager is drawn only if this instance has not already
        // rendered a model. A null cache leaves the widget as it is.
        if (!weatherLoaded) {
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AppLogger.logEvent("添加桌面小部件");
        // Runs when the first instance is placed and starts the same schedule that onUpdate
        // restarts.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs after the last instance is removed: the service is stopped and the alarm cancelled
        // before the base call.
        AppLogger.logEvent("移除桌面小部件");
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * 点击刷新
     *
     */
    private void refreshWidget(final Context context) {
        // 获得AppWidget的布局
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        // 设置 转菊花 显示
        views.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        // The spinner shows in place of the refresh icon. This state is pushed at the end of the
        // method and reversed by the timer 5 × 1000 = 5000 ms later, whether or not new data has
        // arrived.
        views.setViewVisibility(R.id.progress, View.VISIBLE);
        // 调用API更新Widget
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Each click creates its own Timer, which owns one background thread. The task cancels the
        // Timer after its single run, so that thread ends after the delay.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and partially updates the widget with only the two
                // visibility changes, then ends the timer's thread.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
                timer.cancel();
            }
        };
        timer.schedule(task, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);

        // Pushed after the timer is armed, so the spinner stays visible until the task runs 5000
        // ms later.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }

    /**
     * Returns early on a null set model, a null weather model or a null config. weatherLoaded is
     * set before the config check, so a null config still counts as loaded. The custom background
     * and the click bindings are pushed as separate partial updates from this view.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null) {
            return;
        }
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        weatherLoaded = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }
        // Every update in this method targets all instances of this provider through the component
        // name.
        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        // RemoteViews满足动态的操作UI，而不是直接操作控件本身
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // A full update of the bare layout first; every update below is partial and adds to it.
        AppWidgetManager.getInstance(context).updateAppWidget(watchWidget, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
        // 设置显示天气图标等数据
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);

        // 设置 城市
        views.setTextViewText(R.id.city, weatherModel.getCity());
        // 设置天气描述
        views.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        //加载自定义背景
        applyBackground(context);
        //设置温度字体大小
        int size = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        // 设置天气图标
        views.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // 设置温度
        if (config.getTemperatureUnit() == 0) {//摄氏度
            // Temperatures are cast to int, which truncates toward zero, so 23.7 shows as 23° and
            // -2.6 as -2°. Unit 0 reads the Celsius fields and any other value reads the Fah
            // fields. The text is drawn into a bitmap with the custom typeface at the widget_sp
            // pixel size.
            views.setImageViewBitmap(R.id.temp,
             BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), TextStyle.getTypeface(), size, Color.WHITE));
        } else {
            views.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), TextStyle.getTypeface(), size, Color.WHITE));
        }
        // Runs after the temperature image is set and before the forecast rows are built. Its
        // helpers push their own updates, which reach the widget before this method's final
        // update.
        bindClickActions(context, views);

        //更新预测情况
        WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
        // At most five daily entries are used. The first fills the max_min text and each further
        // entry becomes an item row, so seven entries give the max_min text plus four rows. An
        // empty list adds no rows and leaves max_min untouched.
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> subList;
            if (dailyModel.getWeathers().size() > 5) {
                subList = dailyModel.getWeathers().subList(0, 5);
            } else {
                subList = dailyModel.getWeathers();
            }
            // Clearing the container before adding rows means only the rows added in this pass
            // appear in it.
            views.removeAllViews(R.id.linearLayout);
            //更新布局
            for (int i = 0; i < subList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo dailyInfo = subList.get(i);
                //今天不显示图标
                if (i == 0) {
                    //预测天气,除了第一天需要更新,其他天重新加布局
                    if (config.getTemperatureUnit() == 0) {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                    } else {
                        views.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                    }
                } else {
                    //重新加布局
                    RemoteViews dailyRemoteView = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        dailyRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                    } else {
                        dailyRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                    }
                    // The row label is DateUtils.formatWeekday applied to the entry's dt value.
                    // The icon uses the same id mapping as the current conditions.
                    dailyRemoteView.setTextViewText(R.id.item_week, DateUtils.formatWeekday(dailyInfo.getDt()));
                    dailyRemoteView.setImageViewResource(R.id.item_weather, getWeatherIconRes(dailyInfo.getWeatherIconID()));
                    views.addView(R.id.linearLayout, dailyRemoteView);
                }
            }
        }
        // This final partial update carries the texts, images, forecast rows and the skin and
        // refresh clicks. It lands after the reset and after the helpers' own partial updates.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }


    /**
     * Maps a weather icon id to a mipmap resource, and several ids share one image. Zero,
     * negatives and anything above 19 fall back to clear, so 7 gives brokenclouds while 20 gives
     * clear.
     */
    public int getWeatherIconRes(int weatherIconID) {
        int widgetIconResId = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                widgetIconResId = R.mipmap.nt_clear;
                break;
            case 2:
                widgetIconResId = R.mipmap.fewclouds;
                break;
            case 3:
                widgetIconResId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                widgetIconResId = R.mipmap.scatteredclouds;
                break;
            case 5:
                widgetIconResId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                widgetIconResId = R.mipmap.brokenclouds;
                break;
            case 7:
                widgetIconResId = R.mipmap.brokenclouds;
                break;
            case 8:
                widgetIconResId = R.mipmap.fog;
                break;
            case 9:
                widgetIconResId = R.mipmap.fog;
                break;
            case 10:
                widgetIconResId = R.mipmap.hazy;
                break;
            case 11:
                widgetIconResId = R.mipmap.rain;
                break;
            case 12:
                widgetIconResId = R.mipmap.rain;
                break;
            case 13:
                widgetIconResId = R.mipmap.rain;
                break;
            case 14:
                widgetIconResId = R.mipmap.rain;
                break;
            case 15:
                widgetIconResId = R.mipmap.snow;
                break;
            case 16:
                widgetIconResId = R.mipmap.tstorms;
                break;
            case 17:
                widgetIconResId = R.mipmap.snow;
                break;
            case 18:
                widgetIconResId = R.mipmap.snow;
                break;
            case 19:
                widgetIconResId = R.mipmap.rain;
                break;
        }
        return widgetIconResId;
    }

    /**
     * 唤醒app
     *
     * @param context
     */
    public void launchMainApp(Context context) {
        // Any failure is printed and not rethrown. When the package has no launch entry,
        // getLaunchIntentForPackage returns null and the addFlags call throws inside this try.
        try {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage("com.example.temperature.weather");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Puts the logo on iv_setting and makes it start the service with CLICK_WIDGET. This
     * PendingIntent is the same one bindRelativeLayoutClick builds, because request code,
     * component and action all match.
     */
    public void showLogo(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            views.setOnClickPendingIntent(
                    R.id.iv_setting,
                    PendingIntent.getService(context,
                            0,
                            new Intent(context,
                                    WeatherClientService.class).
                                    setAction("com.weather.widget.weatheralertandreportapp.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }

    /**
     * The same iv_setting view gets the settings icon and a CLICK_SETTING intent. That is a
     * separate PendingIntent from CLICK_WIDGET despite the shared request code 0, because the
     * actions differ.
     */
    public void setSettingsIcon(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        views.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class).setAction("com.weather.widget.weatheralertandreportapp.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }

    /**
     * Binds a tap anywhere on relativeLayout to the service with CLICK_WIDGET. Any exception while
     * building the binding is printed, and the update is still pushed.
     */
    public void bindRelativeLayoutClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            views.setOnClickPendingIntent(
                    R.id.relativeLayout,
                    PendingIntent.getService(context,
                            0,
                            new Intent(context,
                                    WeatherClientService.class).
                                    setAction("com.weather.widget.weatheralertandreportapp.CLICK_WIDGET"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }

    /**
     * Builds the same binding as bindRelativeLayoutClick but without a try block. An exception
     * reaches the caller, and no update is pushed.
     */
    public void bindRelativeLayoutClickSafe(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setOnClickPendingIntent(
                R.id.relativeLayout,
                PendingIntent.getService(context,
                        0,
                        new Intent(context,
                                WeatherClientService.class).
                                setAction("com.weather.widget.weatheralertandreportapp.CLICK_WIDGET"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), views);
    }

    /**
     * The skin and refresh bindings are only added to the caller's views, so they reach the widget
     * only when the caller pushes those views.
     */
    private void bindClickActions(Context context, RemoteViews views) {


        // Installation state picks logo versus settings icon, and then the click binding. Each
        // helper pushes its own partial widget update.
        if (!DeviceUtils.isMainAppInstalled(context)) {
            showLogo(context);
        } else {
            setSettingsIcon(context);
        }

        if (!DeviceUtils.isMainAppInstalled(context)) {
            bindRelativeLayoutClick(context);
        } else {
            bindRelativeLayoutClickSafe(context);
        }

        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.weather.widget.weatheralertandreportapp.CLICK_SKIN");
        // The skin and refresh PendingIntents share request code 0 but differ by action, so they
        // stay distinct. FLAG_UPDATE_CURRENT updates each one in place instead of creating a new
        // one.
        PendingIntent skinIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_skin, skinIntent);

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.weatheralertandreportapp.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);

    }
}
