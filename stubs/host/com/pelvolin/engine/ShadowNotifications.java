// Part of the engine stand-in (see Engine): Notifications' native answers.
package com.pelvolin.engine;

import com.pelvolin.warframemobile.Notifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Results only reach Engine.record; Notifications' own methods don't run.
 */
@Implements(Notifications.class)
public class ShadowNotifications {
    @Implementation
    protected static void nativeOnAuthorizationResult(boolean isAuthorized) {
        Engine.record("nativeOnAuthorizationResult", isAuthorized);
    }

    @Implementation
    protected static void nativeOnSettingsResult(int settings) {
        Engine.record("nativeOnSettingsResult", settings);
    }
}
