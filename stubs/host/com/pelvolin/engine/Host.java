// Stand-in for the device that hosts the app: Robolectric starts it from the manifest's
// MAIN/LAUNCHER intent, as a launcher would, and follows the splash into MainActivity.
package com.pelvolin.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.core.content.FileProvider;

import com.pelvolin.warframemobile.KeyboardActivity;
import com.pelvolin.warframemobile.MainActivity;
import com.pelvolin.warframemobile.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Map;

public final class Host {
    private Host() {}

    /** The launcher intent for this app, as the launcher sends it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Gives the device a gyroscope, as most phones have. */
    public static void addGyroscope() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * Starts the activity that the intent names and brings it to the foreground; one that finishes
     * at once is taken through to its end, as the system does.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (controller.get().isFinishing())
            controller.pause().stop().destroy();
        return controller;
    }

    /** Follows the activity that the given one started last into the foreground, or null for none. */
    public static <T extends Activity> ActivityController<T> follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** Ends the process: no engine calls, activities or file roots are left for the next start. */
    public static void endProcess() {
        Engine.calls.clear();
        for (Class<?> activity : new Class<?>[] {SplashActivity.class, MainActivity.class, KeyboardActivity.class})
            ReflectionHelpers.setStaticField(activity, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "reportedVkError", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static final class Exit extends SecurityException {}

    /** Runs the action and tells whether it ended the process; the exit itself is trapped. */
    public static boolean exits(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit exit) {
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
