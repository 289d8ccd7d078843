// The start program (README): launches the app in Robolectric, its host here, from the manifest's
// MAIN/LAUNCHER intent, follows the splash into MainActivity and prints what ran, with what the
// engine stand-in was handed. Run it with: mvn -B test -Dtest=StartApp
package com.pelvolin.engine;

import android.app.Activity;
import android.view.WindowManager;

import com.pelvolin.warframemobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.addGyroscope();
        Activity splash = Host.start(Host.launcherIntent()).get();
        System.out.println("launcher activity: " + splash.getClass().getSimpleName() + (splash.isFinishing() ? " (finished)" : ""));
        ActivityController<Activity> main = Host.follow(splash);
        if (main == null) {
            System.out.println("no activity started by the splash");
            return;
        }
        Activity activity = main.get();
        boolean keepScreenOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        System.out.println("running: " + activity.getClass().getSimpleName() + ", resumed, screen kept on: " + keepScreenOn
                + ", gyroscope running: " + ((MainActivity) activity).isMotionSensorRunning());
        System.out.println("engine calls:");
        synchronized (Engine.calls) {
            for (Engine.Call call : Engine.calls)
                System.out.println("  " + call);
        }
    }
}
