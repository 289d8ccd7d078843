/*
 * Receives the broadcast fired by a scheduled alarm and posts its notification through
 * Notifications.PostNotification, using the name, title and content carried as extras.
 */
package com.pelvolin.warframemobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String name = intent.getStringExtra("name");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");

        // A missing name falls back to "default", whose hash then becomes the notification ID.
        if (name == null)
            name = "default";
        if (title == null)
            title = "";
        if (content == null)
            content = "";

        Notifications.PostNotification(name, title, content);
    }
}
