/*
 * Wraps the Singular attribution SDK behind static calls and keeps the user's privacy choices in
 * the "privacy" preferences file. Init must run first: it opens those preferences, which every
 * getter reads, and initializes the SDK. mCanBeUsed records whether initialization succeeded and
 * gates every SDK call. Once the SDK is up, the stored tracking and data-sharing choices are
 * reapplied.
 */
package com.pelvolin.warframemobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

public class SingularManager {
    // Singular Keys
    static private final String kAPIKey = "YOUR_SINGULAR_API_KEY";
    static private final String kSecret = "YOUR_SINGULAR_SECRET";
    // Preferences Keys
    static private final String kPrivacyPrefsKey = "privacy";
    static private final String kStartupDlgShownKey = "startupDlgShown";
    static private final String kDataSharingKey = "dataSharing";
    static private final String kTrackingKey = "trackingConsent";

    /**
     * False until Init succeeds; while false, the Enable methods neither call the SDK nor save the
     * choice.
     */
    static private boolean mCanBeUsed;
    static private SharedPreferences mPrefs;

    static public void Init(Context context) {
        mPrefs = context.getSharedPreferences(kPrivacyPrefsKey, Context.MODE_PRIVATE);

        // Nitro builds use their own Singular keys
        String apiKey = BuildConfig.NITRO_MOBILE_BUILD ? "YOUR_NITRO_SINGULAR_API_KEY" : kAPIKey;
        String secret = BuildConfig.NITRO_MOBILE_BUILD ? "YOUR_NITRO_SINGULAR_SECRET" : kSecret;

        SingularConfig config = new SingularConfig(apiKey, secret);

        if (BuildConfig.IS_DEV_BRANCH) {
            config.withLoggingEnabled();
            config.withLogLevel(1);
        }

        try {
            // A false return from init and a thrown exception both leave the SDK unused instead of
            // propagating.
            mCanBeUsed = Singular.init(context, config);
            if (mCanBeUsed) {
                Utils.Log.info("|Singular| SDK initialized successfully");
                // Stored choices are pushed back into the SDK; on first launch the getters'
                // defaults mean tracking on and data sharing off.
                EnableTracking(GetTrackingPref());
                EnableDataSharing(GetDataSharingPref());
            } else {
                Utils.Log.error("|Singular| SDK initialization failed");
            }
        } catch (Exception e) {
            mCanBeUsed = false;
            Utils.Log.error("|Singular| SDK initialization failed: '" + e.getMessage() + "'");
        }
    }

    static public void SendEvent(final String eventName) {
        if (mCanBeUsed) {
            Utils.Log.debug("|Singular| sending event: '" + eventName + "'");
            Singular.event(eventName);
        }
    }

    static public void PurchaseEvent(final String currency, final double amount, final Object purchaseInfo) {
        if (mCanBeUsed) {
            Singular.revenue(currency, amount, purchaseInfo);
        }
    }

    static public void EnableTracking(boolean enable) {
        if (mCanBeUsed) {
            SaveTrackingPref(enable);
            // Opting in also resumes tracking that an earlier stopAllTracking halted.
            if (enable) {
                Singular.trackingOptIn();
                Singular.resumeAllTracking();
            } else {
                Singular.stopAllTracking();
            }
            Utils.Log.debug("|Singular| Tracking: " + enable);
        }
    }

    static public boolean GetTrackingPref() {
        // Tracking defaults to enabled until the user opts out.
        return mPrefs.getBoolean(kTrackingKey, true);
    }

    static private void SaveTrackingPref(boolean enable) {
        mPrefs.edit().putBoolean(kTrackingKey, enable).apply();
    }

    static public void EnableDataSharing(boolean enable) {
        if (mCanBeUsed) {
            SaveDataSharingPref(enable);
            // The SDK takes a limit flag, so the choice is inverted: enabling sharing passes
            // false.
            Singular.limitDataSharing(!enable);
            Utils.Log.debug("|Singular| Data sharing: " + enable);
        }
    }

    /**
     * Data sharing stays off until the user opts in.
     */
    static public boolean GetDataSharingPref() {
        return mPrefs.getBoolean(kDataSharingKey, false);
    }

    static private void SaveDataSharingPref(boolean enable) {
        mPrefs.edit().putBoolean(kDataSharingKey, enable).apply();
    }

    static public boolean ShowStartupDialog(final String positiveButtonLabel,
                                        final String infoMessage,
                                        final String negativeButtonText,
                                        final String privacySettings)
    {
        // Shown unless the SDK is usable and the dialog was already shown; after a failed Init,
        // mCanBeUsed is false, so it shows on every call.
        boolean shouldShowDialog = !(mCanBeUsed && mPrefs.getBoolean(kStartupDlgShownKey, false));
        Utils.Log.debug("|Singular| should show the startup dialog: " + shouldShowDialog);
        if (!shouldShowDialog)
            return false;

        Utils.ShowAlertDialog(positiveButtonLabel, infoMessage, negativeButtonText, privacySettings);

        Utils.Log.debug("|Singular| startup dialog shown");

        // Marked shown as soon as the dialog is requested, not when the user answers it.
        SaveStartupDlgShownPref(true);

        return true;
    }

    static private void SaveStartupDlgShownPref(boolean shown) {
        mPrefs.edit().putBoolean(kStartupDlgShownKey, shown).apply();
    }
}
