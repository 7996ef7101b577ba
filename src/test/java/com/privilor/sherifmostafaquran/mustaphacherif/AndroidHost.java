/*
 * Stands in for the Android system's service lifecycle in tests. The constructor resets
 * process-wide statics and registers a binder for every service in the manifest except
 * IntentService subclasses. pump drains the recorded start requests into onStartCommand with
 * rising start ids, idles the main looper, then destroys each service whose stopSelf matched its
 * latest start. running keeps one instance per service class until it is destroyed; the next
 * request then creates a fresh one.
 */
package com.privilor.sherifmostafaquran.mustaphacherif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which records service starts and binds but runs
 * neither: each start goes to its service's onStartCommand (the service is created first), each
 * service that can be bound hands out its binder, and a service that stops itself is destroyed.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    AndroidHost() throws Exception {
        // A new process: none of the statics that earlier starts left behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audioplayer_1610892308_a2e67fab48_PlaylistManager.setPlaylist(null);
        Audioplayer_1609962478_b08a5e7127_PlaylistManager.setCurrentPlaylist(null);
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            final Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            // IntentService subclasses get no binder and are not created here; their start intents
            // still reach onStartCommand through pump.
            if (IntentService.class.isAssignableFrom(type)) continue;
            final Intent bind = new Intent(app, type);
            bindIntents.add(new Intent.FilterComparison(bind));
            // The service is created during construction, so every bindable service already runs
            // before a test starts anything, and bindService with that intent returns its binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(type).onBind(bind));
        }
    }

    /**
     * The running service of that type, created if none runs.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent returns the same instance until stopIfStopped removes it; the next call
        // then builds and creates a new one.
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Hands on what the app asked for and runs the main looper until condition holds.
     */
    void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is checked only after a pump and the condition, so a condition already true
        // never times out, and a wait may overrun by one pump plus 5 ms.
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    void pump() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // An action-less intent equal to a bind intent is treated as a bind, not a start, and
            // skipped; the tests' starts carry an action.
            if (intent.getAction() == null && bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            final Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // A running instance that already stopped itself is destroyed first, so this start
            // goes to a fresh instance.
            if (running.containsKey(type)) stopIfStopped(type);
            final Service service = service(type);
            // Start ids rise across all types: the first start gets 1 and the next start of any
            // service gets 2. lastStartIds keeps each type's latest id for stopSelf(id).
            lastStartIds.put(type, ++startId);
            service.onStartCommand(intent, 0, startId);
            stopIfStopped(type);
        }
        // Idling runs posted callbacks and local broadcasts, which may stop services; hence the
        // sweep after it.
        shadowOf(Looper.getMainLooper()).idle();
        // The key set is copied because stopIfStopped removes entries while it is iterated.
        for (Class<?> type : new HashSet<>(running.keySet())) stopIfStopped(type);
    }

    /**
     * stopSelf() stops a service, and stopSelf(id) does while id is its latest start.
     */
    private void stopIfStopped(Class<?> type) {
        final ServiceController<? extends Service> controller = running.get(type);
        final ShadowService shadow = shadowOf(controller.get());
        if (!shadow.isStoppedBySelf()) return;
        final int id = shadow.getStopSelfId();
        // Example: after starts 4 and 5, stopSelf(4) leaves the service running because 5 is its
        // latest start. stopSelf() leaves the id at 0 and always destroys.
        if (id == 0 || Integer.valueOf(id).equals(lastStartIds.get(type))) {
            running.remove(type);
            controller.destroy();
        } else {
            // Clearing both shadow fields forgets the refused stop, so later checks do not see it
            // as stopped.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        }
    }
}
