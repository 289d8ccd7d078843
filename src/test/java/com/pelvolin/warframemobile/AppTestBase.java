package com.pelvolin.warframemobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelvolin.engine.Engine;
import com.pelvolin.engine.Host;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import java.util.stream.Collectors;

/** What the job tests share: the app started as the launcher starts it, and what it told others. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @After
    public void endProcess() {
        Host.endProcess();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app from the launcher intent with the given extras and follows it into MainActivity. */
    static ActivityController<MainActivity> launch(String... extras) throws Exception {
        Intent intent = Host.launcherIntent();
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Activity splash = Host.start(intent).get();
        return Host.follow(splash);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Answers the activity's last permission request the way the system does. */
    static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under the tag, one a line. */
    static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** The arguments of the engine's latest call of that name, or null. */
    static Object[] engine(String name) {
        return Engine.last(name);
    }
}
