package com.pelvolin.warframemobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a console command, sent as an "android.intent.action.RUN" broadcast, to the engine.
 * MainActivity registers it on dev-branch builds only.
 */
public class ConsoleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The same extra key that SplashActivity reads launch commands from.
        String command = intent.getStringExtra("cmd");
        if (command != null)
            AppApplication.Get().executeConsoleCommand(command);
    }
}
