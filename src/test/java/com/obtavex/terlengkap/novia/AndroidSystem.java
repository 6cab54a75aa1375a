package com.obtavex.terlengkap.novia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part under Robolectric, which records startService and bindService
 * calls and runs none of them: it keeps one running instance of each service, hands it the
 * start intents and the bindings, and waits for the work the services hand to their threads.
 * AsyncTasks run their background work at once, on the thread that executes them.
 */
final class AndroidSystem {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class; every intent for that class reaches the same instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Classes whose onBind returned a binder. An intent to one of them without an action is taken
     * as a bind record.
     */
    private final Set<Class<?>> bindable = new HashSet<>();
    /**
     * Shared by all services, so every onStartCommand gets a distinct id, starting at 1.
     */
    private int startId;

    AndroidSystem() {
        // A new process: no receivers or cache maps left over from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The running instance of a service, created and made bindable on first use.
     */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() calls onCreate, as the system would before any start or bind.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
            // Called once with a null intent only to learn whether the service can be bound.
            IBinder binder = service.onBind(null);
            if (binder != null) {
                bindable.add(cls);
                // Robolectric hands this binder to the ServiceConnection of any later bindService
                // for the class.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return cls.cast(service);
    }

    /**
     * Hands each recorded start intent to its service on the main thread, without waiting.
     * Robolectric records a bindService as a start too: a bind only creates the service.
     */
    void deliver() {
        // getNextStartedService removes each intent it returns. Intents that onStartCommand
        // records while the loop runs are taken in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The class comes from the intent's explicit component, so every start intent must
                // name its service class.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(cls);
                // An intent without an action to a bindable service is treated as a bindService
                // record and only creates the service. Starts of such services therefore need an
                // action, as all of the test's starts have.
                if (intent.getAction() != null || !bindable.contains(cls)) {
                    // Called directly on the test's main thread. Services that hand work to their
                    // own threads return at once; run() waits for that work.
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                // An intent naming a class that can't be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Delivers the start intents and runs what they lead to until every thread is idle.
     */
    void run() {
        Looper main = Looper.getMainLooper();
        while (true) {
            deliver();
            // Idles every looper except the main one, so work handed to service threads finishes
            // before the main looper runs what those threads posted.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main) {
                    shadowOf(looper).idle();
                }
            }
            // Stops only when the main looper has nothing due and no start intent is left
            // recorded.
            if (shadowOf(main).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            // Main-looper messages, such as local broadcasts, may start services or post work to
            // other threads, hence another round.
            shadowOf(main).idle();
        }
    }
}
