/*
 * Drives the app the way the launcher does and checks what start-up leaves behind: the crash keys
 * and engine directories set by the application, the window flags and services of MainActivity,
 * the storage permissions SplashActivity asks for before MainActivity starts, crash-log sharing,
 * crash reports and the console receiver. Each test first sets platform state through Robolectric
 * shadows, then starts the app, then reads the results from the shared log, the activities started
 * and the engine's recorded calls, through the helpers of AppTestBase, which ends the process
 * after every test.
 */
package com.pelvolin.warframemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.pelvolin.engine.Host;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Jobs 1, 2, 3, 17 and 19: start, startup permissions, crash-log sharing, crash reports, console. */
public class AppStartTest extends AppTestBase {
    /**
     * Short names for the two storage permissions, which the tests register as dangerous and write
     * into the startup-permission list.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void launcherIntentStartsTheEngineAndMainActivity() throws Exception {
        // A built-in speaker whose port gets a name and a 48000 Hz rate through reflection, so the
        // audio key expected below can show that name, padded, and that rate.
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        Object port = ReflectionHelpers.getField(speaker, "mPort");
        ReflectionHelpers.setField(port, "mName", "Speaker");
        ReflectionHelpers.setField(port, "mSamplingRates", new int[] {48000});
        // The speaker must be an output device before onCreate runs, because the audio keys are
        // asserted straight after it.
        shadowOf(app().getSystemService(AudioManager.class)).addOutputDevice(speaker, false);
        // With this external dir in place, the media dir handed to the engine is expected to end
        // in /shared/Android/media/ plus the package name.
        ShadowEnvironment.addExternalDir("shared");
        // Runs the application's start-up again, now with the speaker and the external dir in
        // place; the keys and engine directories checked below come from this run.
        app().onCreate();
        String keys = log("Crashlytics");
        assertTrue(keys, keys.contains("key BuildLabel = " + BuildConfig.BUILD_LABEL));
        assertTrue(keys, keys.contains("key RetailBuild = true"));
        assertTrue(keys, keys.contains("key AudioNativeSampleRate"));
        assertTrue(keys, keys.contains("key AudioHardwareInfo.DeviceInfo(Speaker             ) = Type: SPEAKER         | Rates: 48000 "));
        assertTrue(keys, keys.contains("key AudioInfo = rate 44100 Hz, burst 256 frames"));
        // The engine is expected to have been given an asset manager and a user data dir that ends
        // in a slash.
        assertNotNull(engine("setAssetManager"));
        assertTrue(((String) engine("setUserDataDir")[0]).endsWith("/"));
        assertTrue(((String) engine("setUserMediaDir")[0]).endsWith("/shared/Android/media/com.pelvolin.warframemobile/"));
        assertNull("a retail build hands no debug dir", engine("setDebugUserDataDir"));

        // Without a gyroscope the motion sensor stays stopped, so one is added before launch for
        // the check that the sensor runs.
        Host.addGyroscope();
        // The command is passed as the extra CMD and is expected on MainActivity's intent under
        // cmd, the key that ConsoleReceiver also reads.
        ActivityController<MainActivity> main = launch("CMD", "connect test");
        MainActivity activity = main.get();
        assertEquals("connect test", activity.getIntent().getStringExtra("cmd"));
        // MainActivity must keep the screen on and hide the status bar through the fullscreen UI
        // flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue(log("Evolution-MainActivity").contains("Billing initialized!"));
        assertTrue(log("Singular").contains("init: true"));
        assertTrue(Utils.IsMotionSensorRunning());
        // Nothing, such as a permission request or a share chooser, is expected to be started
        // after MainActivity.
        assertNull("no activity above MainActivity", nextStarted());
    }

    /**
     * Registers both storage permissions as dangerous, so they are not granted by default, then
     * stores the given list, which decides what SplashActivity asks for. The list is comma
     * separated, and an entry may start with (Manufacturer)| to apply to that manufacturer only.
     */
    private void requireStoragePermissions(String startupPermissions) throws Exception {
        PackageManager pm = app().getPackageManager();
        for (String name : new String[] {WRITE, READ}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(pm).addPermissionInfo(info);
        }
        // The meta-data key is MainActivity's canonical name followed by .StartupPermissions; the
        // package info is changed in place, so each call replaces the previous list.
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData
                .putString(MainActivity.class.getCanonicalName() + ".StartupPermissions", startupPermissions);
    }

    @Test
    public void startupPermissionsAreAskedThenMainActivityStarts() throws Exception {
        // The spaces after the comma are expected to be ignored.
        requireStoragePermissions(WRITE + ", " + READ);
        SplashActivity splash = Host.<SplashActivity>start(Host.launcherIntent()).get();
        // WRITE covers READ, so only WRITE is asked for.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(WRITE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The request shows up as a started activity with the request-permissions action, and
        // MainActivity is not started until the request is answered.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        assertNull(nextStarted());

        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void startupPermissionsFollowTheManufacturer() throws Exception {
        // Of the entries (Other)|READ and (Acme)|WRITE, only the WRITE entry matches the
        // manufacturer set here, so only WRITE is asked for.
        ShadowBuild.setManufacturer("Acme");
        requireStoragePermissions("(Other)|" + READ + ",(Acme)|" + WRITE);
        SplashActivity splash = Host.<SplashActivity>start(Host.launcherIntent()).get();
        assertEquals(WRITE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // Forgets the earlier request so the next check sees only the second start; its list names
        // only another manufacturer, so with nothing to ask, SplashActivity goes straight to
        // MainActivity.
        shadowOf(splash).clearNextStartedActivities();
        requireStoragePermissions("(Other)|" + WRITE);
        Host.start(Host.launcherIntent());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionShowsTheRationaleThenAsksAgain() throws Exception {
        requireStoragePermissions(WRITE);
        SplashActivity splash = Host.<SplashActivity>start(Host.launcherIntent()).get();
        // Set after start-up and before the answer, so the denial is met with the rationale dialog
        // rather than the settings dialog.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.PERM_Caption_PermRequired), shadowOf(dialog).getTitle().toString());
        assertEquals("The game needs to write its files to storage.", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Drops the first request so that the request made after OK is the next started activity.
        shadowOf(splash).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());

        // A second denial shows the dialog again, and its negative button is expected to end the
        // process.
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.exits(() -> {
            again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }));
    }

    @Test
    public void aPermissionNotToBeAskedAgainSendsToTheAppSettings() throws Exception {
        requireStoragePermissions(WRITE);
        SplashActivity splash = Host.<SplashActivity>start(Host.launcherIntent()).get();
        // Clears the first request so that after the click the next started activity is the
        // settings screen; no rationale flag is set, so the denial counts as one not to be asked
        // again.
        shadowOf(splash).clearNextStartedActivities();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must approve this permission in App Settings:\n\nStorage", shadowOf(dialog).getMessage().toString());
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button is expected both to end the process and to open this app's details
        // page in the system settings, addressed by a package Uri.
        assertTrue(Host.exits(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), settings.getData());
    }

    /**
     * App.log holds the current log and App.log.0 the last one, both in the external files dir,
     * which the shared Uris below point into.
     */
    private static File writeLogs() throws Exception {
        File dir = app().getExternalFilesDir(null);
        Files.writeString(new File(dir, "App.log").toPath(), "current");
        Files.writeString(new File(dir, "App.log.0").toPath(), "last");
        return dir;
    }

    /**
     * Unwraps the chooser into its ACTION_SEND intent and returns the stream Uri being shared.
     */
    private static Uri sharedUri(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test
    public void theLastLogIsSharedAtLaunch() throws Exception {
        writeLogs();
        // With share_last_log set, the last log, App.log.0, is expected to be shared through the
        // file provider under its logs path, not the current App.log.
        Host.start(Host.launcherIntent().putExtra("share_last_log", true));
        // The newest first: MainActivity, then the share chooser before it.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Uri uri = sharedUri(nextStarted());
        assertEquals("content://com.pelvolin.warframemobile.fileshareprovider/logs/App.log.0", uri.toString());
    }

    @Test
    public void allLogsAreZippedAndAMissingIndexOnlyLogs() throws Exception {
        File dir = writeLogs();
        launch();
        AppApplication.Get().shareAllLogs();
        Uri uri = sharedUri(nextStarted());
        // The zip is looked for in the logs dir under the last segment of the shared Uri, so it
        // must be written beside the logs.
        File zip = new File(dir, uri.getLastPathSegment());
        assertTrue(zip.getName().endsWith("warframemobile.logs.zip"));
        try (ZipFile entries = new ZipFile(zip)) {
            assertNotNull(entries.getEntry("App.log"));
            assertNotNull(entries.getEntry("App.log.0"));
        }

        // Only App.log.0 exists as a numbered log, so index 5 is expected to log an error and
        // start nothing.
        AppApplication.Get().shareLog(5);
        assertTrue(log("Evolution-Utils").contains("shareLog: No such log at index 5"));
        assertNull(nextStarted());
    }

    @Test
    public void crashKeysAndTheFirstVulkanErrorAreReported() throws Exception {
        // The user_id pair is expected to be sent as the crash user rather than as a key, while
        // any other pair, such as level = 3, becomes a key; this works before any activity exists.
        AppApplication.Get().setCrashKeyValue("user_id", "player-7");
        AppApplication.Get().setCrashKeyValue("level", "3");
        assertTrue(log("Crashlytics").contains("user player-7"));
        assertTrue(log("Crashlytics").contains("key level = 3"));
        assertFalse(log("Crashlytics").contains("key user_id"));

        launch();
        // Clears the start-up logging so the count below holds only the Vulkan reports.
        ShadowLog.clear();
        Utils.ReportVkError("vkQueueSubmit(q)", "render.cpp", 42, "VK_ERROR_DEVICE_LOST", new String[] {"a", "b"});
        // The second Vulkan error is expected to send nothing, leaving one report in total.
        Utils.ReportVkError("vkAllocate(m)", "memory.cpp", 7, "VK_ERROR_OUT_OF_DEVICE_MEMORY", new String[0]);
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("Crashlytics").get(0);
        // The report is expected to carry the line, 42, and the backtrace lines a and b joined by
        // a newline.
        assertTrue(report.msg, report.msg.contains("VkErrorLine=42"));
        assertTrue(report.msg, report.msg.contains("VkErrorBacktrace=a\nb"));
        assertEquals(new StackTraceElement("VK_ERROR_DEVICE_LOST", "vkQueueSubmit(q)", "render.cpp", 42), report.throwable.getStackTrace()[0]);
    }

    @Test
    public void aConsoleBroadcastReachesTheEngine() throws Exception {
        launch();
        // Retail builds register no ConsoleReceiver, so the receiver is called directly to check
        // that its cmd extra reaches executeConsoleCommand.
        assertFalse("a retail build registers no console", shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ConsoleReceiver));
        new ConsoleReceiver().onReceive(app(), new Intent("android.intent.action.RUN").putExtra("cmd", "god mode"));
        assertEquals("god mode", engine("executeConsoleCommand")[0]);
    }
}
