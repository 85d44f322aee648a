/*
 * Wires the app's activity and services together under Robolectric and pumps the main looper until
 * work settles. launch builds the manifest's launcher activity. run then hands each started
 * service's command to one cached instance per service class, repeating until none are queued.
 * await repeats run with short sleeps so background threads can post their results. As a rule,
 * before resets the support library's broadcast manager, and after ends the screen and the
 * services and waits for IntentService threads.
 */
package com.zenlanor.cma.clauncher.theme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlanor.cma.clauncher.download.DownloadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Joins the app's parts as Android would, in Robolectric: the manifest's launcher activity is
 * launched, bindService reaches the real DownloadService, and started services get their
 * commands. Used by Start and, as a rule that ends what a test started, by the tests.
 */
public class Host extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> controller;
    /** The service commands handed on, in order. */
    public final List<Intent> commands = new ArrayList<>();
    /**
     * Holds one instance per service class name, made on first use and kept, so a bind and every
     * later start command reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented for every command handed on, so successive onStartCommand calls get ids 1, 2, 3
     * and so on.
     */
    private int startId;

    public Host() {
        // DownloadService is built eagerly so its binder is registered before any activity binds;
        // every bind to that component then gets this one instance's binder.
        Service downloads = service(DownloadService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                downloads.onBind(null));
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // create() runs the service's onCreate before it is cached; a class name that does
                // not load becomes an IllegalStateException.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Launches the manifest's launcher activity and runs what it starts. */
    public ThemePreviewActivity launch() throws ClassNotFoundException {
        // The launch intent resolves the launcher activity from the manifest; setup() takes it
        // through create, start and resume and makes it visible.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        run();
        // The cast throws ClassCastException if the manifest's launcher is not a
        // ThemePreviewActivity.
        return (ThemePreviewActivity) controller.get();
    }

    /** Installs a package at that versionCode on the device. */
    public void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers a package that carries only its name and versionCode in Robolectric's package
        // manager.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The support library keeps its LocalBroadcastManager, and with it the application of the test
     * that made it, in a static field: each test's application gets its own.
     */
    @Override
    protected void before() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a manager on the current
        // application.
        instance.set(null, null);
    }

    /** Ends the screen and the services, and waits for the theme server requests in flight. */
    @Override
    protected void after() {
        if (controller != null) {
            // The controller is null when the test never launched a screen.
            controller.pause().stop().destroy();
        }
        services.values().forEach(Service::onDestroy);
        // Each thread whose name starts with "IntentService[" is joined for up to ten seconds, so
        // its work does not run on into the next test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs the main looper and hands each started service its command, until nothing is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // A command can start further services, so the queue is drained in a loop, idling the
        // looper after each command to run what it posted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            commands.add(intent);
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // run() comes before every check, so work that background threads posted reaches the main
        // thread. The deadline is checked only while the condition is false, and the 10 ms sleep
        // gives those threads real time.
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
