/*
 * Takes the place of the device's service plumbing in tests. The constructor resets static app
 * state, creates the player and cache services, registers them as the answers to bind requests,
 * and sends AsyncTask work to a paused executor. After acting on a screen, a test calls run, which
 * alternates main-looper idling, background tasks and delivery of queued start intents until
 * nothing is left. deliver routes each intent by target class, reusing the shared player and cache
 * services and building a short-lived instance for anything else.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the app's parts under Robolectric as the device would: the bound services are created and
 * handed to the screens that bind them, started services get their intents (an IntentService a
 * new instance per intent, its work done at once), and background tasks run when asked.
 */
class AppHost {
    /**
     * The application that every screen and service in a test shares.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Not final because run replaces it after a cache service that was only bound has ended.
     */
    AudioCacheService cacheService;
    /**
     * AsyncTask work waits here until run calls runAll.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /** Whether the cache service got a start command, and the unbinds already seen. */
    private boolean cacheStarted;
    private int unbinds;

    AppHost() {
        // LocalBroadcastManager keeps one instance for good: a new app gets a new one.
        try {
            // Clearing the static field before any service is built makes every service and
            // receiver of this host share one new instance.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This one AudioService answers every bind and start of this host.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        ComponentName player = new ComponentName(app, AudioService.class);
        // A bind for either the start or the play action aimed at the player gets this same
        // service's binder.
        for (String action : new String[]{AudioService.ACTION_START, AudioService.ACTION_PLAY})
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(player),
                    player, audioService.onBind(new Intent()));
        createCacheService();
        // From here on AsyncTasks run only when run drains the executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The app's static state outlives a test in Robolectric's class loader: start afresh.
        Audio575158_PlaylistManager.setCurrentPlaylist(null);
        Audio575268_PlaylistManager.setCurrentPlaylist(null);
        Audio575275_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(PlaylistAdapter.CACHE_FILE, null);
        CachePreferences.cacheEnabled = true;
        CachePreferences.autoDownloadEnabled = false;
        // The device has its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every track plays for two seconds on the device's stand-in player.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Builds a new cache service and registers it for bind intents that name only its component,
     * so later binds reach the new instance.
     */
    private void createCacheService() {
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache),
                cache, cacheService.onBind(new Intent()));
    }

    /**
     * Delivers started services' intents and runs the work they cause until all is done. As on a
     * device, a cache service that was only bound ends when its clients unbind, and the next bind
     * gets a new one.
     */
    void run() {
        // Set when a bound-only cache service is destroyed; its replacement is made only once
        // everything has settled.
        boolean cacheEnded = false;
        // At most 100 rounds: work that keeps making more work ends in an exception instead of an
        // endless loop.
        for (int round = 0; round < 100; round++) {
            // Idling first lets pending binds, unbinds and posted messages happen before they are
            // counted.
            shadowOf(Looper.getMainLooper()).idle();
            int unbound = shadowOf(app).getUnboundServiceConnections().size();
            // A bound-only cache service ends when a new unbind has appeared and no connection is
            // still bound. One client dropping its only connection ends it; two clients with one
            // still bound do not.
            if (!cacheStarted && unbound > unbinds && shadowOf(app).getBoundServiceConnections().isEmpty()) {
                cacheService.onDestroy();
                cacheEnded = true;
            }
            // Storing the count means each unbind triggers the check only once.
            unbinds = unbound;
            // Background tasks run after the looper idles, and the looper idles again so that
            // results they post to the main thread are handled in the same round.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // One start intent is taken per round, so the work it causes settles before the next
            // intent is delivered.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // No intent is left, but work queued during the last idle still needs another
                // round.
                if (background.hasQueuedTasks()) continue;
                // A fresh cache service is registered only now, so the next bind after this run
                // reaches a live instance.
                if (cacheEnded) createCacheService();
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Hands a screen a playlist through its manager's save and load, as a saved playlist reaches it. */
    void showPlaylist(Class<?> manager, Playlist playlist) {
        try {
            // setCurrentPlaylist may be non-public, hence the declared lookup and setAccessible.
            Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            set.setAccessible(true);
            set.invoke(null, playlist);
            String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            // The key prefix of the extras comes from the action prefix:
            // "com.PrilaTo.TheBestOf.TaylorSwift.Audio575268.PlaylistManager." becomes
            // "com.PrilaTo.TheBestOf.TaylorSwift.PlaylistManager.extra.", and a prefix that does
            // not end that way is left unchanged.
            String extra = prefix.replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.");
            // SAVE runs before LOAD, so "injected.json" holds the playlist set above when it is
            // read back. Each intent names the manager class, so deliver builds a manager instance
            // for it.
            for (String action : new String[]{"SAVE", "LOAD"})
                deliver(new Intent(prefix + "action." + action, null, app, manager)
                        .putExtra(extra + "FILENAME", "injected.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // run then lets the loaded playlist reach the screens and services.
        run();
    }

    /** The context menu of a list row, as a long press fills it. */
    static Menu rowMenu(RecyclerView list, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // The row must already be bound in the list; otherwise the view holder lookup returns null
        // and this line throws.
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /** Picks the row menu's entry of a group, as a tap on it does. */
    static boolean choose(Activity screen, Menu menu, int group) {
        // The first entry of the group wins, and a group with no entry fails with an
        // AssertionError.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return screen.onContextItemSelected(menu.getItem(i));
        throw new AssertionError("no entry of group " + group);
    }

    /** Runs an IntentService's work for an intent on the given instance, as its worker thread would. */
    static void handle(Service service, Intent intent) {
        try {
            // getDeclaredMethod searches only the service's own class, so onHandleIntent must be
            // declared there and not merely inherited.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the service an intent names. Player and cache intents go to the shared instances with
     * flags 0 and start id 1. Any other service is built for that one intent, does its work at
     * once and is destroyed.
     */
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists bind intents with the started ones: those carry no action.
            if (intent.getAction() != null) {
                // Marks the cache service as started, which stops run from ending it when its
                // clients unbind.
                cacheStarted = true;
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                Service service = Robolectric.buildService(type, intent).create().get();
                // IntentService work goes straight to onHandleIntent, so it is done before deliver
                // returns.
                if (service instanceof IntentService) {
                    handle(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
                // Destroyed right away, so nothing carries over to the next intent for the same
                // class.
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
