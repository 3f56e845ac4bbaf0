/*
 * Plays Android's part for the tests. start loads the intent's component class, creates that
 * service the first time and keeps its controller in running, then sends it a start command with a
 * rising start id each time. A local receiver, registered when the host is built, adds every
 * listed broadcast to received and prints it when a log is given. runUntil repeatedly starts the
 * services the app asked for and idles the main looper until a condition holds, and await builds
 * on it to take a single broadcast out of received. close must be called at the end of a test.
 */
package com.mimenia.hamzan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part under Robolectric: runs each service that the app starts (one instance per
 * class, kept while the host lives), delivers local broadcasts and records those of the app.
 */
class Host {
    /**
     * Only actions in this list are recorded, so await can never see a broadcast whose action is
     * missing here.
     */
    static final String[] BROADCASTS = {
            "com.mimenia.hamzan.AudioCache.broadcast.STATUS_CHANGE",
            "com.mimenia.hamzan.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.mimenia.hamzan.AudioCache.broadcast.DOWNLOADING",
            "com.mimenia.hamzan.AudioCache.broadcast.DOWNLOADED",
            "com.mimenia.hamzan.AudioCache.broadcast.DELETED",
            "com.mimenia.hamzan.AudioCache.broadcast.SAVED",
            "com.mimenia.hamzan.AudioCache.broadcast.LOADED",
            "com.mimenia.hamzan.AudioCache.broadcast.CANCELLED",
            "com.mimenia.hamzan.AudioCache.broadcast.ERROR",
            "com.mimenia.hamzan.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "com.mimenia.hamzan.AudioCacheSaver.broadcast.ERROR",
            PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            PlaylistManager.BROADCAST_PLAYLIST_SAVED,
            PlaylistManager.BROADCAST_ERROR,
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * await removes entries from this list while looping over it, and the copy-on-write list
     * allows that without a ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Keyed by service class, so a second start of the same class reaches the instance created by
     * the first.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by every service, so each start command gets a new id; the first is 1.
     */
    private int startId;
    private final BroadcastReceiver receiver;

    Host(final PrintStream log) {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds every category the intent carries, so adding
        // the default category lets through broadcasts that carry it as well as those that carry
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // A null log, as PlaylistManagerTest passes, records broadcasts without printing
                // them.
                if (log != null) {
                    log.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Destroys the services it ran and stops listening: LocalBroadcastManager outlives a test.
     */
    void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Starts the intent's service as Android would: created once, then sent each start.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        Class<T> type;
        // A class name that cannot be loaded fails the test as an AssertionError instead of a
        // checked exception.
        try {
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            // create runs the service's onCreate once, with the first intent that started it.
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // withIntent sets the intent the service receives to this start's intent, not the one it
        // was created with.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /**
     * Runs what the app starts and delivers broadcasts until done says so; fails after ten
     * seconds.
     */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Starts are taken until none is left, so a start that a service makes while handling
            // an earlier one also runs in this pass.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            // Idling runs the work posted to the main looper, which is where LocalBroadcastManager
            // hands queued broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after done, so a condition met on the last pass still
            // counts.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("gave up waiting; received " + received);
            }
            try {
                // The short pause gives the services' background work time to progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits as runUntil for the first broadcast whose action ends with one of endings, and takes
     * it.
     */
    Intent await(String... endings) {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                // Matching by suffix keeps the endings short, but an ending shared by several
                // actions, such as "broadcast.ERROR", takes whichever of them is found first.
                if (Arrays.stream(endings).anyMatch(intent.getAction()::endsWith)) {
                    // The broadcast is removed so that a later await cannot return it again; two
                    // awaits with one ending take two broadcasts.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
