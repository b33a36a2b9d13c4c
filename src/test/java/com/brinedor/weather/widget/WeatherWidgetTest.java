/*
 * Drives the widget end to end under Robolectric. Helpers add a widget, send broadcasts and then
 * idle the main looper, run started service intents, and read back the views the launcher holds.
 * The tests cover: the alarm, drawing in both units, parceling, fetching from a local HTTP server,
 * the refresh and skin taps, and launching the companion app. They also cover the companion's
 * install and removal, the alarm's device checks, the screen-on throttle, and teardown.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Tests of what the widget does, each through the receivers and the service as the manifest joins
 * them; a service that the code starts is run as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    /**
     * The package that DeviceUtils looks up and that taps launch.
     */
    private static final String MAIN_APP = "com.example.temperature.weather";
    /**
     * The action the service answers by fetching; weatherRequested searches started intents for
     * it.
     */
    private static final String REQUEST_WEATHER = "com.weather.widget.weatheralertandreportappservice.REQUEST_WEATHER_DAT";

    /**
     * Shadows of the app's widget and alarm managers, used to create widgets and to inspect and
     * fire alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Id of the widget from the latest addWidget; a second call in one test points the view
     * helpers at the new widget.
     */
    private int widgetId;

    /**
     * The path resolves against the working directory, so tests must run where stubs/weather.json
     * is reachable.
     */
    private static String sampleJson() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/weather.json")), StandardCharsets.UTF_8);
    }

    /**
     * Parsed with Gson as WeatherDataManager does, so the test model has the shape of a fetched
     * one.
     */
    private static WeatherSetModel sampleModel() throws Exception {
        return new Gson().fromJson(sampleJson(), WeatherSetModel.class);
    }

    /**
     * Each full update redraws the widget from that update alone, as a launcher does when it
     * re-creates the widget from the views that the system keeps.
     */
    private void addWidget() {
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The alarm and weather request that the first test checks follow from this call alone.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    /**
     * Looks the id up in the views held now; with recreation on, each full update replaces them,
     * so callers fetch again after an update instead of keeping a reference.
     */
    private <T extends View> T view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return text(widgets.getViewFor(widgetId), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads back the resource a drawable came from, so icons compare as resource ids, not pixels.
     */
    private int imageRes(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Edits the file PrefsHelper reads; a commit here is visible to the widget code on the next
     * read.
     */
    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences(PrefsHelper.PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * Runs everything queued on the main looper, where Robolectric's paused mode delivers
     * broadcasts; without it, receivers would not have run when the asserts check.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Goes through system delivery, so it reaches both manifest receivers and runtime ones such as
     * the service's screen listener.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * Robolectric registers a manifest receiver with its actions only, so a broadcast with a
     * package: URI misses it; it is delivered to InstallationReceiver as the system would.
     */
    private void packageBroadcast(String action, String pkg) {
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + pkg)));
        idle();
    }

    /**
     * Sends the broadcast the service sends after a fetch, skipping the network.
     */
    private void showWeather(WeatherSetModel model) {
        broadcast(new Intent("com.weather.widget.weatheralertandreportapp.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", model));
    }

    /** Runs the next service intent that was started, as Android would; returns its action. */
    private String runNextService() {
        // Removes one queued started intent; null when none is left since the last clear.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // Each run builds a fresh service instance, whose onCreate registers its own screen
        // listener.
        Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
        idle();
        return intent.getAction();
    }

    /** A tap on a widget view: its PendingIntent starts the service, which then runs. */
    private String tap(int id) {
        // Cleared first so the intent run below is the one the tap's PendingIntent started.
        shadowOf(app).clearStartedServices();
        view(id).performClick();
        return runNextService();
    }

    private boolean weatherRequested() {
        // Scans the whole list without removing anything, so it still finds a request after
        // runNextService consumed another intent.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (REQUEST_WEATHER.equals(started.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a launchable main activity for the companion package, so the package counts as
     * installed and has a launcher entry to start.
     */
    private void installMainApp() throws Exception {
        ComponentName main = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private HttpServer serve(String json) throws Exception {
        // Binds the loopback address on a fixed port; the fetch test passes only when the
        // weather_url resource leads to this port and path. A backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        server.createContext("/weather", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // text in the JSON arrives whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void addingTheWidgetSetsTheAlarmAndAsksForWeather() {
        addWidget();

        // One repeating wakeup alarm every 30 minutes, targeting the service with the periodic
        // action rather than a receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherClientService.class.getName(), alarmIntent.getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, alarmIntent.getAction());
        assertTrue(weatherRequested());
        // With no model yet, the body stays hidden.
        assertEquals(View.GONE, view(R.id.relativeLayout).getVisibility());
    }

    @Test
    public void weatherIsDrawnInTheConfiguredUnit() throws Exception {
        addWidget();
        showWeather(sampleModel());

        assertEquals(View.VISIBLE, view(R.id.relativeLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals("Lyon", text(R.id.city));
        assertEquals("Light rain", text(R.id.weather_des));
        assertEquals(R.mipmap.rain, imageRes(view(R.id.icon_weather)));
        assertEquals("23°/12°", text(R.id.max_min));
        Bitmap temp = ((BitmapDrawable) ((ImageView) view(R.id.temp)).getDrawable()).getBitmap();
        // Compares with a blank bitmap of the same size; any drawn pixel makes them differ, which
        // is all this checks of the temperature image.
        assertFalse("the temperature is drawn", temp.sameAs(Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), temp.getConfig())));
        // Today fills max_min; of the six days after it, four become rows.
        ViewGroup rows = view(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        // The weekday comes from the second daily entry in the default locale and time zone.
        assertEquals("Thu", text(rows.getChildAt(0), R.id.item_week));
        assertEquals("20°/10°", text(rows.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.fewclouds, imageRes(rows.getChildAt(0).findViewById(R.id.item_weather)));
        assertEquals("11°/-3°", text(rows.getChildAt(3), R.id.item_temp));

        // commit finishes before returning, so the receiver run by the next broadcast reads unit
        // 1.
        prefs().putInt("KEY_TEMPERATURE_UNIT", 1).commit();
        showWeather(sampleModel());
        assertEquals("74°/53°", text(R.id.max_min));
        rows = view(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        // Row 0 converts 20 to 20 * 9 / 5 + 32 = 68, and 10 to 50.
        assertEquals("68°/50°", text(rows.getChildAt(0), R.id.item_temp));
    }

    @Test
    public void modelSurvivesAParcel() throws Exception {
        // A real Parcel round trip runs writeToParcel and CREATOR, serializing both parts.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(sampleModel(), 0);
        // Rewinds so the read starts where the write began.
        parcel.setDataPosition(0);
        WeatherSetModel back = parcel.readParcelable(WeatherSetModel.class.getClassLoader(), WeatherSetModel.class);
        assertEquals("Lyon", back.getWeatherModel().getCity());
        assertEquals(7, back.getDailyModel().getWeathers().size());
        assertEquals(1797508800L, back.getDailyModel().getWeathers().get(1).getDt());
    }

    @Test
    public void requestedWeatherReachesTheWidgetAndStaysCached() throws Exception {
        // The changed city tells a fetched model apart from the sample that other tests broadcast
        // directly.
        String json = sampleJson().replace("Lyon", "Brest");
        HttpServer server = serve(json);
        try {
            addWidget();
            // The first started intent is the weather request from adding the widget; running it
            // starts the worker thread.
            assertEquals(REQUEST_WEATHER, runNextService());
            // The fetch runs on its own thread, so this polls up to 200 times at 50 ms, about 10
            // s. It idles the looper each time so the broadcast gets delivered.
            for (int i = 0; i < 200 && !"Brest".equals(text(R.id.city)); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("Brest", text(R.id.city));
        } finally {
            server.stop(0);
        }
        // getInstance returns the same manager while the application context is unchanged, so this
        // reads the model the service cached.
        WeatherDataManager manager = WeatherDataManager.getInstance(app);
        WeatherSetModel fetched = manager.getWeatherSetModel();
        // Nothing listens now: the request fails and the model fetched before stays.
        assertNull(manager.requestWeather());
        assertSame(fetched, manager.getWeatherSetModel());

        // A widget added later draws the cached model at once.
        addWidget();
        // Neither a broadcast nor a service run happens here, so the city can only come from the
        // cached model.
        assertEquals("Brest", text(R.id.city));
    }

    @Test
    public void tapOnRefreshShowsTheSpinnerAndAsksForWeather() throws Exception {
        addWidget();
        showWeather(sampleModel());

        // The refresh tap runs the service, which forwards the action to the provider; the weather
        // request it causes is only queued, never run.
        assertEquals("com.weather.widget.weatheralertandreportapp.CLICK_REFRESH", tap(R.id.iv_refresh));
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertTrue(weatherRequested());
        assertEquals("Lyon", text(R.id.city));

        // Sleeps 5.5 s of real time; by then the spinner is expected to end with no weather
        // arriving, so the old city stays.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals("Lyon", text(R.id.city));
    }

    @Test
    public void tapOnSkinAppliesTheStoredBackground() throws Exception {
        // A blank 80 by 40 PNG serves as the stored skin.
        File image = new File(app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        addWidget();
        // A stored background whose file is gone leaves the widget working.
        prefs().putString("KEY_LASTEST_WIDGET_BACKGROUND", new File(app.getFilesDir(), "gone.png").getPath()).commit();
        showWeather(sampleModel());
        assertEquals("Lyon", text(R.id.city));

        prefs().putString("KEY_LASTEST_WIDGET_BACKGROUND", image.getPath()).commit();
        assertEquals("com.weather.widget.weatheralertandreportapp.CLICK_SKIN", tap(R.id.iv_skin));
        Bitmap background = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        // The image arrives halved, as processBitmap with n = 2 gives: 80 / 2 = 40 and 40 / 2 =
        // 20.
        assertEquals(40, background.getWidth());
        assertEquals(20, background.getHeight());
        assertEquals("Lyon", text(R.id.city));
        // A second skin tap also runs through the service.
        assertEquals("com.weather.widget.weatheralertandreportapp.CLICK_SKIN", tap(R.id.iv_skin));

        // The next weather keeps the stored background.
        showWeather(sampleModel());
        assertTrue(((ImageView) view(R.id.widget_background)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tapsOnTheBodyAndTheSettingsIconLaunchTheMainApp() throws Exception {
        installMainApp();
        addWidget();
        showWeather(sampleModel());
        // With the main app installed, the settings slot shows the settings image instead of the
        // logo.
        assertEquals(R.mipmap.icon_settings, imageRes(view(R.id.iv_setting)));

        // Both views launch the companion in a new task, a flag Android requires when an activity
        // is started from a non-activity context such as a service.
        for (int id : new int[] {R.id.relativeLayout, R.id.iv_setting}) {
            tap(id);
            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals(MAIN_APP, launched.getComponent().getPackageName());
            assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void mainAppInstalledOnceOrRemovedSwitchesTheSettingsIcon() throws Exception {
        addWidget();
        // Before the install, the settings slot shows the app logo.
        assertEquals(R.mipmap.weather_logo, imageRes(view(R.id.iv_setting)));
        installMainApp();
        // Cleared so weatherRequested below counts only requests caused by the install broadcast.
        shadowOf(app).clearStartedServices();

        // An unrelated package changes nothing.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.other.app");
        assertNull(shadowOf(app).getNextStartedActivity());

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // The first install of the companion launches it, switches the icon and asks for weather.
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(R.mipmap.icon_settings, imageRes(view(R.id.iv_setting)));
        assertTrue(weatherRequested());

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertNull("only the first install launches it", shadowOf(app).getNextStartedActivity());

        // Removal brings the logo back.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        assertEquals(R.mipmap.weather_logo, imageRes(view(R.id.iv_setting)));
    }

    @Test
    public void periodicAlarmAsksForWeatherOnlyWhenTheDeviceCanRefresh() {
        addWidget();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Condition 0 has the screen on and a network up; 1 turns the screen off; 2 turns the
        // screen back on but removes the network. Only 0 expects a request.
        for (int condition = 0; condition < 3; condition++) {
            shadowOf(power).setIsInteractive(condition != 1);
            if (condition == 2) {
                shadowOf(network).setActiveNetworkInfo(null);
            }
            shadowOf(app).clearStartedServices();
            // Fires the alarm's PendingIntent, which starts the service with the periodic action.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, runNextService());
            assertEquals("screen on and network up: " + condition, condition == 0, weatherRequested());
        }
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() throws Exception {
        installMainApp();
        // Only create runs, which registers the screen listener; no start command is sent.
        Robolectric.buildService(WeatherClientService.class).create();

        shadowOf(app).clearStartedServices();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(weatherRequested());

        shadowOf(app).clearStartedServices();
        // A second screen-on right after the first starts no service at all.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        addWidget();
        // Delivers DISABLED to the provider, as the system does when the last widget goes; both
        // the service stop and the alarm cancel are expected.
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertEquals(WeatherClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
