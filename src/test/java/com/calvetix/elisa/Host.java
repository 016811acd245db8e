/*
 * Stands in for the system around the screens. The constructor builds one AudioService and one
 * AudioCacheService and registers their binders for the two START actions, so any screen that
 * binds either action gets these same instances. runServices() drains the intents the app has
 * started. It sends those for the two bound services to the existing instances, calls
 * onHandleIntent directly for IntentService subclasses, and gives any other service a fresh
 * instance. idle() runs queued main-looper work, and waitFor() polls until work on real threads
 * reaches a state.
 */
package com.calvetix.elisa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system for the screens under test: it binds the app's two bound services,
 * delivers started intents to the services the manifest declares, and lets the main looper and
 * background tasks run.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service is created once per Host and reused for every intent to its class, so state
     * left by one started intent is seen by the next and by the tests.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    Host() {
        ShadowApplication shadowApp = shadowOf(app);
        bind(shadowApp, "com.calvetix.elisa.audio.action.START", AudioService.class, audioService);
        bind(shadowApp, "com.calvetix.elisa.AudioCache.action.START", AudioCacheService.class, cacheService);
    }

    /**
     * The binder comes from onBind(null) and answers any bindService call whose intent matches
     * this action and class.
     */
    private void bind(ShadowApplication shadowApp, String action, Class<? extends Service> cls, Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.onBind(null));
    }

    /** Delivers every started intent, as the system would, until none is left. */
    void runServices() {
        // Idling first lets pending main-looper work start its services before the queue is read.
        idle();
        Intent intent;
        // Delivering one intent may start more services, so the queue is read again after each
        // idle until it is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            idle();
        }
    }

    void start(Intent intent) {
        // Only intents with a component are handled, since the class is found from that
        // component's name.
        String name = intent.getComponent().getClassName();
        try {
            Class<?> cls = Class.forName(name);
            if (cls == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (cls == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Calling onHandleIntent directly runs the work on the test thread, so its result
                // exists when start returns. getDeclaredMethod only finds the method if the class
                // itself declares it.
                Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures.
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline uses wall-clock time, not the looper's clock, because the
        // awaited work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round idles so callbacks posted to the main looper by background threads run
            // before the condition is checked again.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs callbacks posted as the condition came true.
        idle();
    }
}
