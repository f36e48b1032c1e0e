package com.dorvano.the.nature.healing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/**
 * The device's part for the tests and the runner, on Robolectric: the station server, mounted
 * storage, a media player that plays what the server or the disk has, and the services the app
 * binds and starts (started intents are run by their service, as the system would).
 */
final class Host {
    /**
     * Static, so the instances live for one start/stop pair. pump delivers started commands to
     * these same objects.
     */
    static AudioService audioService;
    static AudioCacheService audioCacheService;
    /**
     * Gives each delivered command a higher start id, as the system does.
     */
    private static int startId;
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Host() {
    }

    static void start() throws Exception {
        StationServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Decides per data source whether the media opens and how long it lasts.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        Application app = RuntimeEnvironment.getApplication();
        // A fresh app process: no cache loaded yet (the registry is static, so a test would see
        // the last test's cache).
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        audioCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        // The player's binder answers every bind but the screens' binding of the cache service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), audioCacheService.onBind(new Intent()));
    }

    /**
     * Media that the station server serves or a file that exists plays (streams for an hour, files
     * for three seconds); other media fails to open.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            // DataSource keeps its key in a private field, which is read by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String name = (String) field.get(source);
            if (name.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                // A real request to the station server. Only status 200 lets the media open.
                int status = connection.getResponseCode();
                connection.disconnect();
                // 3600000 ms is one hour for live streams ending in ";". Other files get 3000 ms,
                // three seconds.
                return status == 200 ? new ShadowMediaPlayer.MediaInfo(name.endsWith(";") ? 3600000 : 3000, 0) : null;
            }
            // Keys that are not absolute paths, such as the "asset@" keys, always open. Absolute
            // paths open only if the file exists.
            return !name.startsWith("/") || new File(name).exists() ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null;
        } catch (Exception e) {
            // Any failure, reflection included, means the media fails to open.
            return null;
        }
    }

    /**
     * Runs what the app set going until nothing is left: the main thread's messages, the services
     * it started and the results of its background tasks.
     */
    @SuppressWarnings("unchecked")
    static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // quiet counts rounds in a row that found nothing. Five rounds of 20 ms wait at least 100
        // ms for background threads to post results, and any work found resets it to 0.
        for (int quiet = 0; quiet < 5; ) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                Class<?> cls = Class.forName(next.getComponent().getClassName());
                // The bound services get commands on their existing instances, so their state
                // stays the one the screens see.
                Service running = cls == AudioService.class ? audioService
                        : cls == AudioCacheService.class ? audioCacheService : null;
                // Robolectric lists bind requests with the started services: those are skipped.
                if (running != null) {
                    // Intents without an action and ACTION_START are not delivered as commands.
                    if (next.getAction() != null && !next.getAction().equals(AudioService.ACTION_START)) {
                        running.onStartCommand(next, 0, ++startId);
                    }
                } else {
                    // Any other started service is run as an IntentService on this thread, to
                    // completion.
                    Robolectric.buildIntentService((Class<IntentService>) cls, next).create().handleIntent().destroy();
                }
                quiet = 0;
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            } else {
                Thread.sleep(20);
                quiet++;
            }
        }
    }

    /**
     * Opens a station from the home screen's list, as a tap on its title does, and runs it until it
     * has loaded its playlist.
     */
    static Activity openStation(Activity home, String name) throws Exception {
        ListView list = (ListView) home.findViewById(R.id.stations);
        // Each station's title resource is named after it with "_activity_title".
        String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // No break here: every row with the title is clicked, and only the first activity
                // started is opened below.
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<?> station = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(station);
        pump();
        return (Activity) station.get();
    }

    /**
     * Leaves a station with Back, as the system then stops and destroys it.
     */
    static void back(Activity station) throws Exception {
        station.onBackPressed();
        for (ActivityController<?> screen : screens) {
            if (screen.get() == station) {
                // Stops and destroys the screen in lifecycle order. The break after remove keeps
                // the loop from iterating the changed list.
                screen.pause().stop().destroy();
                screens.remove(screen);
                break;
            }
        }
        pump();
    }

    /**
     * Turns the device: the station is recreated from its saved state, before anything it set
     * going has run.
     */
    static Activity rotate(Activity station) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == station) {
                // recreate passes the saved state on. Nothing is pumped, so pending work runs on
                // the new instance afterwards.
                return (Activity) screen.recreate().get();
            }
        }
        // Null for a screen not opened through openStation.
        return null;
    }

    /**
     * Closes the opened screens and the services, so that nothing of them reaches the next test.
     */
    static void stop() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Runs the work the destroyed screens queued before the services themselves are destroyed.
        pump();
        audioService.onDestroy();
        audioCacheService.onDestroy();
    }

    /**
     * The playlist's rows.
     */
    static List<View> rows(Activity station) {
        // Rows are the children of the first child of R.id.recycler, so only laid-out rows are
        // listed.
        ViewGroup rows = (ViewGroup) ((ViewGroup) station.findViewById(R.id.recycler)).getChildAt(0);
        List<View> result = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            result.add(rows.getChildAt(i));
        }
        return result;
    }

    /**
     * Long-presses a row and picks the context menu entry of this group (the action).
     */
    static boolean contextAction(Activity station, int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        // The row fills the menu as a long press would.
        rows(station).get(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                station.onContextItemSelected(menu.getItem(i));
                pump();
                return true;
            }
        }
        // False when no entry has this group. Nothing is selected and nothing is pumped then.
        return false;
    }

    /**
     * Picks an entry of the options menu.
     */
    static void menu(Activity station, int id) throws Exception {
        // getOptionsMenu is null until the menu has been created.
        MenuItem item = shadowOf(station).getOptionsMenu() != null ? shadowOf(station).getOptionsMenu().findItem(id) : null;
        if (item != null) {
            station.onOptionsItemSelected(item);
        } else {
            // Up and other entries the options menu does not hold.
            shadowOf(station).clickMenuItem(id);
        }
        pump();
    }

    static void click(Activity station, int id) throws Exception {
        station.findViewById(id).performClick();
        pump();
    }

    /**
     * The texts a view shows, one per line; buttons by their description.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden views and everything inside them are left out.
        if (!view.isShown()) {
            return;
        }
        // Empty text views add no line. Image buttons show as their description in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageButton) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The texts of the dialog on screen, or "".
     */
    static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }
}
