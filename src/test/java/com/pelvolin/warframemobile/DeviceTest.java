/*
 * Checks the bridges between the engine and the device: notification permission, settings and
 * scheduled alarms, gyroscope speeds, input devices and controller rumble, device and storage
 * facts, and the extraction of packaged assets. Most tests launch MainActivity first, since
 * several Utils answers stay at defaults until it exists, then call the static Utils and
 * Notifications entry points and read back either their return values or the engine's recorded
 * callbacks. Devices, sensors, alarms and memory figures are set through Robolectric shadows, and
 * controller motors are replaced by RecordingVibrator so that the effects they play can be read.
 */
package com.pelvolin.warframemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.CombinedVibration;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.Surface;

import com.pelvolin.engine.Engine;
import com.pelvolin.engine.Host;

import org.junit.Test;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** Jobs 10 to 14: notifications, motion sensor, input devices and rumble, device facts, assets. */
public class DeviceTest extends AppTestBase {
    @Test
    public void notificationPermissionAskedInGameReachesTheEngine() throws Exception {
        MainActivity main = launch().get();
        // Without the permission, the request goes to MainActivity, and the engine hears nothing
        // until the answer arrives.
        Notifications.RequestAuthorization();
        assertNull(engine("nativeOnAuthorizationResult"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        // A grant is passed to nativeOnAuthorizationResult as true.
        assertEquals(true, engine("nativeOnAuthorizationResult")[0]);

        // Clears the recorded calls so the next check proves a fresh answer; with the permission
        // already held, the request is expected to answer true at once.
        Engine.calls.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notifications.RequestAuthorization();
        assertEquals(true, engine("nativeOnAuthorizationResult")[0]);

        // GetSettings is expected to report 1 while notifications are enabled and 2 after they are
        // turned off.
        Notifications.GetSettings();
        assertEquals(1, engine("nativeOnSettingsResult")[0]);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Notifications.GetSettings();
        assertEquals(2, engine("nativeOnSettingsResult")[0]);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        long now = ShadowSystem.currentTimeMillis();
        // Scheduling the same id twice keeps one alarm, the later one: 120.5 seconds becomes
        // 120500 ms, and the trigger may fall up to 10 s after that.
        Notifications.Schedule("daily", 60f, "Old title", "Old text");
        Notifications.Schedule("daily", 120.5f, "Reward ready", "Come back");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 120500 && alarm.getTriggerAtMs() < now + 130500);

        // Firing the alarm and idling the looper posts the notification under the id's hashCode,
        // with the later title, the app icon and a tap that opens SplashActivity.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        Notification posted = shadowOf(notifications).getNotification("daily".hashCode());
        assertEquals("Reward ready", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertEquals(SplashActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // After another id is scheduled, cancelling daily removes its notification and leaves one
        // alarm scheduled, the one for weekly.
        Notifications.Schedule("weekly", 5f, "Weekly", "Text");
        Notifications.Cancel("daily");
        assertNull(shadowOf(notifications).getNotification("daily".hashCode()));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // The receiver also posts when handed an empty intent, giving one notification; CancelAll
        // then clears every notification and alarm.
        new NotificationReceiver().onReceive(app(), new Intent());
        assertEquals(1, shadowOf(notifications).size());
        Notifications.CancelAll();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void gyroscopeSpeedsFollowTheDisplayRotation() throws Exception {
        // Before a launch the speeds read 0.
        assertEquals(0f, Utils.GetGyroAngularSpeedX(), 0f);
        // The gyroscope must exist before launch for the sensor to start.
        Host.addGyroscope();
        MainActivity main = launch().get();
        assertTrue(Utils.IsMotionSensorRunning());
        SensorManager sensors = app().getSystemService(SensorManager.class);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // At rotation 0 the event (1, 2, 3) is expected to come out as (1, -2, 3), with only Y
        // negated.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {1f, 2f, 3f}).build());
        assertArrayEquals(new float[] {1f, -2f, 3f}, new float[] {Utils.GetGyroAngularSpeedX(), Utils.GetGyroAngularSpeedY(), Utils.GetGyroAngularSpeedZ()}, 0f);

        // At rotation 90 the same event is expected as (-1, 2, -3), so the signs follow the
        // display rotation current at each event.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {1f, 2f, 3f}).build());
        assertArrayEquals(new float[] {-1f, 2f, -3f}, new float[] {Utils.GetGyroAngularSpeedX(), Utils.GetGyroAngularSpeedY(), Utils.GetGyroAngularSpeedZ()}, 0f);

        // Disabling is expected to stop the sensor and unregister MainActivity as its listener.
        Utils.EnableMotionSensor(false);
        assertFalse(Utils.IsMotionSensorRunning());
        assertFalse(shadowOf(sensors).hasListener(main));
    }

    @Test
    public void noGyroscopeLeavesTheSensorStopped() throws Exception {
        // With no gyroscope, enabling is expected to leave the sensor not running.
        launch();
        Utils.EnableMotionSensor(true);
        assertFalse(Utils.IsMotionSensorRunning());
    }

    /**
     * Builds a device with controller number 1, a descriptor made from its id and a vibrator, and
     * registers it with the input manager so that Utils can find it by id.
     */
    private static InputDevice addInputDevice(int id, String name, int vendor, int product, int sources) {
        InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setName(name).setVendorId(vendor).setProductId(product)
                .setControllerNumber(1).setDescriptor("device-" + id).setSources(sources).setHasVibrator(true).build();
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    @Test
    public void inputDevicesAreNamedFromThePadTable() {
        // This vendor and product pair is expected to be renamed from the pad table; the
        // keyboard's pair is not in it, so the keyboard keeps its own name.
        addInputDevice(7, "Generic pad", 0x045E, 0x02E0, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        addInputDevice(8, "Desk keyboard", 0x0001, 0x0002, InputDevice.SOURCE_KEYBOARD);

        Utils.InputDeviceInfo pad = Utils.GetInputDeviceInfo(7);
        assertEquals("Xbox Wireless Controller", pad.name);
        assertEquals(0x045E, pad.vendorId);
        assertEquals(1, pad.controllerId);
        assertEquals("device-7", pad.descriptor);
        assertEquals("Desk keyboard", Utils.GetInputDeviceInfo(8).name);
        // An id with no device gives a placeholder with controller id -1 and the name Unknown.
        Utils.InputDeviceInfo unknown = Utils.GetInputDeviceInfo(99);
        assertEquals(-1, unknown.controllerId);
        assertEquals("Unknown", unknown.name);

        // A keyboard shares only the class bit with a gamepad.
        assertFalse(Utils.IsGamepad(8));
        assertFalse(Utils.IsGamepad(99));
        // Only device 7 counts as a gamepad, so the gamepad list has exactly one entry.
        assertTrue(Utils.IsGamepadAttached());
        assertEquals(1, Utils.GetGamepadDeviceInfos().size());
        assertEquals(7, Utils.GetGamepadDeviceInfos().get(0).deviceId);
    }

    @Test
    public void rumbleTicksAndDrivesTheControllerVibrators() throws Exception {
        MainActivity main = launch().get();
        // Plain Vibrate is expected to play a clock-tick haptic on MainActivity's window rather
        // than a motor effect.
        Utils.Vibrate(1f);
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(main.getWindow().getDecorView()).lastHapticFeedbackPerformed());

        InputDevice pad = addInputDevice(7, "Generic pad", 0x054C, 0x0CE6, InputDevice.SOURCE_GAMEPAD);
        RecordingVibrator low = new RecordingVibrator();
        RecordingVibrator high = new RecordingVibrator();
        // Replaces the pad's vibrator manager with two recording motors: id 0 is the low motor and
        // id 1 the high one.
        ReflectionHelpers.setField(pad, "mVibratorManager", new VibratorManager() {
            @Override
            public int[] getVibratorIds() {
                return new int[] {0, 1};
            }

            @Override
            public Vibrator getVibrator(int id) {
                return id == 0 ? low : high;
            }

            @Override
            public Vibrator getDefaultVibrator() {
                return low;
            }

            @Override
            public void vibrate(int uid, String opPkg, CombinedVibration effect, String reason, VibrationAttributes attributes) {}

            @Override
            public void cancel() {}

            @Override
            public void cancel(int usageFilter) {}
        });
        // A 250 ms rumble at strengths 0.5 and 1 is expected to reach the low motor as amplitude
        // 129/255 and the high motor as 1.0, both for 250 ms.
        Utils.VibrateDeviceId(7, 250, 0.5f, 1f);
        assertTrue(low.effect, low.effect.contains("amplitude=" + 129 / 255f) && low.effect.contains("duration=250"));
        assertTrue(high.effect, high.effect.contains("amplitude=1.0") && high.effect.contains("duration=250"));
        // A zero duration with zero strengths is expected to cancel both motors rather than play
        // anything.
        Utils.VibrateDeviceId(7, 0, 0f, 0f);
        assertTrue(low.cancelled && high.cancelled);
    }

    /** A controller's motor: it keeps the last effect it played and whether it was stopped. */
    private static final class RecordingVibrator extends Vibrator {
        /**
         * Starts empty, so a motor that was never driven fails the contains checks.
         */
        String effect = "";
        boolean cancelled;

        @Override
        public boolean hasVibrator() {
            return true;
        }

        @Override
        public boolean hasAmplitudeControl() {
            return true;
        }

        @Override
        public void vibrate(int uid, String opPkg, VibrationEffect vibe, String reason, VibrationAttributes attributes) {
            // Keeps the effect's text, which holds its amplitude and duration.
            effect = vibe.toString();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void cancel(int usageFilter) {
            cancelled = true;
        }
    }

    @Test
    public void deviceFactsComeFromThePlatform() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        // Before launch the model and version come straight from the platform, while the id,
        // memory and low-memory answers are still empty defaults.
        assertEquals("Pixel 9", Utils.GetDeviceModel());
        assertEquals("35", Utils.GetDeviceVersion());
        assertEquals("", Utils.GetUniqueDeviceId());
        assertEquals(0, Utils.GetAvailableMemory());
        assertFalse(Utils.IsLowMemory());

        // The Android id and memory figures are set before launch so that Utils reads them: 3L <<
        // 30 is 3221225472 bytes and 1L << 28 is 268435456.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3L << 30;
        memory.lowMemory = true;
        memory.threshold = 1L << 28;
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        launch();
        assertEquals("a1b2c3", Utils.GetUniqueDeviceId());
        assertEquals(3L << 30, Utils.GetAvailableMemory());
        assertTrue(Utils.IsLowMemory());
        assertEquals(1L << 28, Utils.LowMemoryThreshold());

        // Registers 4096 total, 1024 free and 512 available blocks; free space is expected from
        // the 512 available blocks in bytes, then divided by 1024 * 1024 for MB and by 1024 for
        // KB, with integer division.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 1024, 512);
        assertEquals(512L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeDiskSpaceInBytes());
        assertEquals(512L * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), Utils.GetFreeDiskSpaceInMB());
        assertEquals(512L * ShadowStatFs.BLOCK_SIZE / 1024, Utils.GetFreeDiskSpaceInKB());

        // The default locale is shared across the JVM, so it is put back in finally for later
        // tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
            // The script decides the answer: zh-Hant-TW gives tc, while zh-TW, which has no
            // script, gives zh.
            assertEquals("tc", Utils.GetSystemLanguage());
            Locale.setDefault(Locale.forLanguageTag("zh-TW"));
            assertEquals("zh", Utils.GetSystemLanguage());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void assetsAreExtractedOncePerBuild() throws Exception {
        launch();
        File dir = new File(app().getFilesDir(), "drop");
        // The first extraction copies the assets under dir/assets, adds a .nomedia directory and
        // records the current build hash for the dir.
        Utils.ExtractAssetsInApk(dir.getPath());
        File page = new File(dir, "assets/Launcher/www/android.html");
        assertTrue(page.isFile());
        assertTrue(new File(dir, "assets/.nomedia").isDirectory());
        assertEquals(Utils.GetBuildHash(), Utils.GetLastBuildHash(dir.getPath()));

        // While the recorded hash is still current, the deleted page is not copied back.
        page.delete();
        Utils.ExtractAssetsInApk(dir.getPath());
        assertFalse("the same build copies nothing", page.exists());

        File stale = new File(dir, "assets/stale.txt");
        Files.writeString(stale.toPath(), "old");
        // Writing other text into assetsVersion makes the next call see an older build, so it
        // removes stale files and copies everything again.
        Files.writeString(new File(dir, "assetsVersion").toPath(), "an older build");
        Utils.ExtractAssetsInApk(dir.getPath());
        assertFalse(stale.exists());
        assertTrue(page.isFile());
        assertArrayEquals(new String[] {"www"}, Utils.DirFiles("Launcher"));
    }
}
