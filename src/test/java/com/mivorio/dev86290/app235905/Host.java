/*
 * Stands in for the device around the app under Robolectric. The constructor builds every service
 * the manifest lists and registers each one's binder for its component intent and for every
 * intent-filter action. It creates the services only after that. run() and runUntil() then drive
 * the app: each round idles the main looper, hands one queued startService intent to the matching
 * instance, and counts quiet rounds while IntentService workers stay busy. The services map is the
 * shared state: service() reads it, and run() swaps in a fresh instance when an IntentService
 * stops itself.
 */
package com.mivorio.dev86290.app235905;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of an Android device that Robolectric leaves to its host, and nothing more: it creates each of the
 * manifest's services once and binds them through the manifest's intent-filters, runs the services the app starts,
 * mounts external storage, gives MediaPlayer media info for any source, and runs the main looper.
 */
final class Host {
    /**
     * Duration in milliseconds that every source reports; tests idle the looper by this much to
     * reach the end of a track.
     */
    static final int MEDIA_DURATION_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the manifest class name, in manifest order; run() resolves started intents to these
     * same instances.
     */
    private final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * Counts starts across all services, so each onStartCommand gets a new, rising start id
     * beginning at 1.
     */
    private int startId;

    Host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets the same info, 60000 ms long, so MediaPlayer accepts any URI or
        // asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        PackageManager pm = app.getPackageManager();
        List<ServiceController<? extends Service>> controllers = new ArrayList<>();
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class));
            Service service = controller.get();
            ComponentName component = new ComponentName(app.getPackageName(), info.name);
            bind(new Intent().setComponent(component), component, service);
            // Each action gets its own package-scoped intent, so bindService with an implicit
            // action intent also reaches this service.
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(component)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext(); ) {
                    bind(new Intent(actions.next()).setPackage(app.getPackageName()), component, service);
                }
            }
            services.put(info.name, service);
            controllers.add(controller);
        }
        // created only once every binder is known, so a service may bind another in onCreate
        for (ServiceController<? extends Service> controller : controllers) {
            controller.create();
        }
    }

    /**
     * Calls onBind once per intent and stores the returned binder for bindService calls made with
     * an equal intent.
     */
    private void bind(Intent intent, ComponentName component, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Null when the class is not a manifest service; after run() recreates an IntentService,
        // this returns the new instance.
        return (T) services.get(type.getName());
    }

    /** Runs the main looper, the started services and their workers until nothing more happens. */
    void run() throws Exception {
        run(() -> false);
    }

    /**
     * Runs as run() does until done holds, for work that outlasts a quiet spell (a download, a fetch); 20 s at most.
     * Workers run on their own threads, as on a device: a busy one keeps the run going but never holds up the main
     * looper or done's check. Meanwhile the main looper's clock keeps up with the real one, so what the app posts
     * delayed comes due.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (long last = System.currentTimeMillis(); !done.getAsBoolean() && last < end; ) {
            run(done);
            long now = System.currentTimeMillis();
            // Advances the main looper clock by the real time the pass took, so a 150 ms pass runs
            // tasks posted with delays of up to 150 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void run(BooleanSupplier done) throws Exception {
        // Stops after 5 quiet rounds in a row (about 100 ms of sleeps), after 1000 rounds, or once
        // done holds.
        for (int quiet = 0, round = 0; quiet < 5 && round < 1000 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only one start is taken per round, so starts issued while handling one are delivered
            // in later rounds, in order.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
                Service service = services.get(resolved.serviceInfo.name);
                ShadowService shadow = shadowOf(service);
                // Clears the shadow's self-stop record so that the check below sees only what this
                // start did.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                service.onStartCommand(intent, 0, ++startId);
                // an IntentService that stops itself outright (stopSelf()) is destroyed, its queued starts dropped,
                // and the next start creates it anew, as on a device
                if (service instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
                    service.onDestroy();
                    services.put(resolved.serviceInfo.name, Robolectric.buildService(service.getClass()).create().get());
                }
                quiet = 0;
                continue;
            }
            quiet++;
            // A round stays quiet only if every IntentService's worker looper is idle; the looper
            // is read by reflection.
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    if (!shadowOf((Looper) looper.get(service)).isIdle()) {
                        quiet = 0;
                    }
                }
            }
            Thread.sleep(20);
        }
        // A final idle runs whatever the workers posted to the main thread during the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
