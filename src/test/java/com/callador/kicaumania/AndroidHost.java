/*
 * Makes Robolectric treat the app's services as a device would. start registers each bound
 * service's own binder and redirects the bind lookup to it. pump drains the main looper and
 * delivers queued starts to one cached instance per class. stop destroys those instances and drops
 * the local broadcast singleton. The state is static and so shared by every test in the JVM, so
 * start runs before a screen is built and stop after it is destroyed.
 */
package com.callador.kicaumania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part of running the app under Robolectric, as Android's system does it on a device:
 * one instance per service, created on first use; bindService answered with the service's own
 * binder; every startService (and PendingIntent sent to a service) delivered to that instance, an
 * IntentService's work run on its worker thread; and the MediaPlayer stand-in told how long each
 * placeholder track is.
 */
final class AndroidHost {
    /** Duration the MediaPlayer stand-in gives every data source, in ms. */
    static final int TRACK_DURATION = 1000;

    /** The screens bind with their services' START action (or none); a bind starts nothing. */
    private static final String BIND_ACTION_SUFFIX = ".action.START";

    /**
     * Maps a class name to its one created instance; filled lazily by service() and emptied only
     * by destroyServices.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Class names passed to start; pump uses them to skip the started-service entries filed for
     * binds.
     */
    private static final Set<String> bound = new HashSet<>();
    /**
     * Grows with every delivered start and is never reset, so each onStartCommand gets a distinct
     * id.
     */
    private static int startId;

    private AndroidHost() {
    }

    /** Readies the host: the MediaPlayer stand-in and the bound services. */
    static void start(String... boundServices) {
        // Clears instances left from an earlier run before new binders are taken from them.
        destroyServices();
        // Every data source reports TRACK_DURATION ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers every bindService with one binder; here each bind is answered by
        // the binder of the service its intent names, as on a device.
        ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        final Map<String, Object> byComponent = new HashMap<>();
        for (String name : boundServices) {
            bound.add(name);
            Intent intent = new Intent().setClassName(app, name);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, name), service(name).onBind(intent));
            // Registering sets the shadow's default connection data to this binder's entry; it is
            // copied per class name before the next round overwrites it.
            byComponent.put(name, ReflectionHelpers.getField(instrumentation, "defaultServiceConnectionData"));
        }
        // Swaps the per-intent lookup for one keyed by component class, so any bind intent naming
        // a registered service finds its data, whatever its action or extras; other intents get
        // the caller's fallback.
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                ComponentName component = ((Intent.FilterComparison) key).getIntent().getComponent();
                // An intent without an explicit component gives null here and so the fallback.
                Object data = (component != null ? byComponent.get(component.getClassName()) : null);
                return (data != null ? data : fallback);
            }
        });
    }

    /** Ends the run as the app's process ends: its services destroyed, its broadcasts gone. */
    static void stop() {
        destroyServices();
        // LocalBroadcastManager is a process-wide singleton that outlives a test; a new process
        // starts with none, so no receiver of this run hears the next one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Each service runs its own onDestroy before the instances and bound names are forgotten.
     */
    private static void destroyServices() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        bound.clear();
    }

    /** The intent Android's launcher sends to open a screen. */
    static Intent launcherIntent(Class<?> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), screen.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Built and created through Robolectric's service controller, so onCreate has run
                // before the instance is bound or started.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (S) service;
    }

    /**
     * Runs the app until it is quiet: main-looper tasks, the services it started, their
     * worker threads and AsyncTasks, for at most the given time.
     */
    static void pump(long maxMillis) {
        Application app = RuntimeEnvironment.getApplication();
        // A wall-clock deadline, because work on other threads advances in real time rather than
        // in looper time.
        long end = System.currentTimeMillis() + maxMillis;
        int quietRounds = 0;
        // Ends after five straight rounds with no started intent, each 10 ms apart, giving
        // background work about 50 ms to post more.
        while (quietRounds < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                quietRounds++;
                sleep(10);
                continue;
            }
            // Any delivered start resets the count, since that service may start or post more
            // work.
            quietRounds = 0;
            String name = next.getComponent().getClassName();
            // Robolectric files each bindService intent as a started service too; a bind starts nothing.
            if (bound.contains(name) && (next.getAction() == null || next.getAction().endsWith(BIND_ACTION_SUFFIX))) {
                continue;
            }
            Service service = service(name);
            // Flags 0 marks a fresh start, not a redelivery or retry.
            service.onStartCommand(next, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService.onStartCommand only queues the intent on its worker looper; idling
                // that looper runs onHandleIntent before the next round.
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        // A last idle runs whatever the final service posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pump() {
        pump(10000);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
