/*
 * Bridges native code to Android notifications: permission requests, settings queries, scheduling,
 * cancelling and posting. Authorization and settings results go back through the two native
 * callbacks, not return values. Schedule arms an AlarmManager broadcast to NotificationReceiver,
 * which later calls PostNotification. A name's hashCode is both the alarm's PendingIntent request
 * code and the notification ID, so Schedule, Cancel and PostNotification address the same entries
 * by name. Scheduled names are kept in SharedPreferences so CancelAll can reach alarms the system
 * cannot list.
 */
package com.pelvolin.warframemobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Notifications {
    /**
     * Every notification goes on this one channel, which CreateNotificationChannel registers
     * before scheduling and posting.
     */
    final private static String CHANNEL_ID = "default_channel";
    /**
     * Lets OnRequestPermissionsResult ignore permission results from other requests.
     */
    final private static int PERMISSION_REQUEST_CODE = 1001;
    final private static String SCHEDULED_KEY = "scheduled_notifications";

    /**
     * The result reaches nativeOnAuthorizationResult either immediately or, when a runtime prompt
     * is shown, later via OnRequestPermissionsResult.
     */
    public static void RequestAuthorization() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // No permission required on older versions
            nativeOnAuthorizationResult(true);
            return;
        }

        // Without an activity no prompt can be shown, so authorization is reported as denied.
        Activity activity = AppApplication.GetActivity();
        if (activity == null) {
            nativeOnAuthorizationResult(false);
            return;
        }

        int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            nativeOnAuthorizationResult(true);
            return;
        }

        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }

    public static void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty grantResults array, as when the prompt is interrupted, counts as denied.
        boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        nativeOnAuthorizationResult(granted);
    }

    /**
     * Sends status codes to native code: 0 when there is no application context, 1 when
     * notifications are enabled, 2 when they are disabled.
     */
    public static void GetSettings() {
        Context context = AppApplication.Get();
        if (context == null) {
            nativeOnSettingsResult(0);
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        int status = manager.areNotificationsEnabled() ? 1 : 2;
        nativeOnSettingsResult(status);
    }

    public static void Schedule(String name, float delay, String title, String content) {
        Context context = AppApplication.Get();
        if (context == null) {
            return;
        }
        CreateNotificationChannel(context);
        // The delay is in seconds, so 2.5 becomes 2500 ms added to wall-clock time, matching the
        // RTC_WAKEUP clock used below.
        long triggerTime = System.currentTimeMillis() + (long) (delay * 1000);

        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("name", name);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        // PendingIntent matching ignores extras, so rescheduling the same name replaces its
        // earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new title and content.
        int requestCode = name.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Alarms can't be listed, so CancelAll finds them through the names kept here.
        SharedPreferences prefs = context.getSharedPreferences(SCHEDULED_KEY, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> names = new HashSet<>(prefs.getStringSet(SCHEDULED_KEY, Collections.<String>emptySet()));
        names.add(name);
        // Names stay in this set until CancelAll; neither Cancel nor posting the notification
        // removes them.
        prefs.edit().putStringSet(SCHEDULED_KEY, names).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        try {
            // Exact alarms that may fire while idle are used when allowed; otherwise, or if the
            // call throws SecurityException, an inexact alarm the system may defer is set.
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        } catch (SecurityException e) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    public static void Cancel(String name) {
        Context context = AppApplication.Get();
        if (context == null) {
            return;
        }
        // Only the component and request code must match the scheduled PendingIntent, since extras
        // are not compared, so the name extra alone is enough.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("name", name);
        int requestCode = name.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        // FLAG_NO_CREATE yields null when nothing is scheduled under this code; then only the
        // posted notification is cleared.
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(requestCode);
    }

    public static void CancelAll() {
        AppApplication application = AppApplication.Get();
        if (application == null) {
            return;
        }
        // Pending alarms go too, or their notifications would still appear later.
        SharedPreferences prefs = application.getSharedPreferences(SCHEDULED_KEY, Context.MODE_PRIVATE);
        // Each stored name goes through Cancel before the set is deleted.
        for (String name : prefs.getStringSet(SCHEDULED_KEY, Collections.<String>emptySet()))
            Cancel(name);
        prefs.edit().remove(SCHEDULED_KEY).apply();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(application);
        notificationManager.cancelAll();
    }

    public static void PostNotification(String name, String title, String content) {
        Context context = AppApplication.Get();
        if (context == null) {
            return;
        }
        CreateNotificationChannel(context);
        // Matches the request code used by Schedule and Cancel, so Cancel(name) removes this
        // notification and reposting a name replaces it.
        int notificationID = name.hashCode();
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        // Without a launch intent the notification is still posted but opens nothing when tapped.
        if (appIntent != null) {
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(
                    context,
                    notificationID,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationID, builder.build());
    }

    private static void CreateNotificationChannel(Context context) {
        // Creating a channel whose ID already exists only updates its name and description, so
        // repeating this before every schedule and post keeps user-changed settings.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Default",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Default notification channel");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    static public native void nativeOnAuthorizationResult(boolean isAuthorized);
    static public native void nativeOnSettingsResult(int settings);
}
