/*
 * Startup activity that can trigger a log share from launch extras, requests the startup
 * permissions listed in the application metadata, and then launches MainActivity with an optional
 * "cmd" extra. onCreate leads to onCreateContinue, which reads the cmd extra, loads the metadata
 * list and calls checkPermissions. If no permission needs asking, MainActivity starts at once;
 * otherwise onRequestPermissionsResult starts it when nothing was denied, or shows a dialog
 * offering retry, settings or quit. The finishOnPause flag decides whether a pause closes this
 * activity, and it is cleared while a permission request is pending.
 */
package com.pelvolin.warframemobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class SplashActivity extends Activity
{
    /**
     * Set in onCreate and cleared in onDestroy, so Get returns null before creation and after
     * destruction.
     */
    private static SplashActivity instance = null;

    public static SplashActivity Get()
    {
        return instance;
    }

    public static Logger Log = new Logger("Evolution", "SplashActivity");
    /**
     * onActivityResult branches only on codes 2 and 3, so a result carrying this code takes
     * neither branch.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1;
    private String packageName;
    private PackageManager pm = null;
    /**
     * Stays empty unless the metadata entry is found and parsed; with an empty list
     * getUngrantedPermissions returns nothing and MainActivity starts directly.
     */
    private String[] permissionsRequiredAtStart = new String[0];
    private static final int PERMISSION_REQUEST_CODE = 1105;
    /**
     * Starts true, so any pause finishes this activity unless checkPermissions has cleared it for
     * a pending permission request.
     */
    private boolean finishOnPause = true;
    private String cmdKey = "cmd";
    /**
     * Null unless the launch intent has a String extra whose key equals "cmd" ignoring case;
     * StartMainActivity forwards it only when set.
     */
    private String cmdValue;

    /**
     * onActivityResult branches on these two codes: 2 finishes the activity, 3 resumes startup
     * through onCreateContinue.
     */
    public static final int REQUEST_SHARE_CRASH_THEN_QUIT_CODE = 2;
    public static final int REQUEST_SHARE_CRASH_THEN_START_CODE = 3;

    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Assigned before super.onCreate so Get already returns this activity while the rest of
        // creation runs.
        instance = this;
        super.onCreate(savedInstance);
        Log.debug("-------------> SplashActivity onCreate: " + MainActivity.Get());
        // isTaskRoot picks the request code: the root of its task gets the continue code 3, and an
        // activity stacked on an existing task gets the quit code 2.
        boolean isRootTask = isTaskRoot();
        if (!checkCrashShareIntent(getIntent(), isRootTask ? REQUEST_SHARE_CRASH_THEN_START_CODE : REQUEST_SHARE_CRASH_THEN_QUIT_CODE))
            return;

        // finish only schedules teardown, so onCreateContinue below still runs for a non-root
        // instance.
        if (!isRootTask)
            finish();
        onCreateContinue();
    }

    public void onCreateContinue()
    {
        // Must run before checkPermissions, because checkPermissions can call StartMainActivity,
        // which reads cmdValue.
        parseCmdFromLaunchFlags();

        packageName = getPackageName();
        pm = getPackageManager();

        try {
            // metaData is null when the manifest declares no meta-data, and getString can return
            // null; the NullPointerException catch covers both and leaves the list empty.
            Bundle bundle = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            // The key is MainActivity's canonical name plus ".StartupPermissions", i.e.
            // "com.pelvolin.warframemobile.MainActivity.StartupPermissions".
            if (bundle.containsKey(MainActivity.class.getCanonicalName() + ".StartupPermissions"))
                permissionsRequiredAtStart = filterRequiredPermissions(bundle.getString(MainActivity.class.getCanonicalName() + ".StartupPermissions"));
        } catch (PackageManager.NameNotFoundException | NullPointerException ex) {
            Log.error("Error when accessing application metadata", ex);
        }

        // Runs even when the metadata lookup failed, in which case the empty list makes it start
        // MainActivity straight away.
        checkPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.debug("-------------> SplashActivity onActivityResult: " + Integer.toString(requestCode));
        if (requestCode == REQUEST_SHARE_CRASH_THEN_QUIT_CODE)
        {
            Log.debug("-------------> SplashActivity killing: !isTaskRoot()");
            finishOnPause = true;
            finish();
        }
        else if (requestCode == REQUEST_SHARE_CRASH_THEN_START_CODE)
        {
            Log.debug("-------------> SplashActivity continue init");
            // Reset before resuming startup so the continued flow starts with the same pause
            // behaviour as a fresh launch.
            finishOnPause = true;
            onCreateContinue();
        }
    }

    /**
     * Keys are lowercased so "CMD" or "Cmd" also match; non-String values are skipped, and if two
     * keys differ only in case, whichever keySet yields last overwrites the other.
     */
    private void parseCmdFromLaunchFlags()
    {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                HashMap<String, String> extras_lowercase = new HashMap<String, String>();
                for (String key : extras.keySet()) {
                    String lower_key = key.toLowerCase();
                    Object value_obj = extras.get(key);
                    if (value_obj != null && value_obj instanceof String) {
                        extras_lowercase.put(lower_key, (String)value_obj);
                    }
                }
                if (extras_lowercase.containsKey(cmdKey))
                    cmdValue = extras_lowercase.get(cmdKey);
            }
        }
    }

    /**
     * Only the share check runs for a re-delivered intent; permissions and the cmd extra are not
     * re-read, and getIntent still returns the launch intent because setIntent is not called.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.debug("-------------> SplashActivity onNewIntent");
        // Check if there is a crash log to share
        checkCrashShareIntent(intent, REQUEST_SHARE_CRASH_THEN_QUIT_CODE);
    }

    /**
     * Only the first matching key is acted on: with both "share_log" and "share_last_log" present,
     * only shareLog(0) runs. Without either key, every bundle key is logged at verbose level.
     */
    private boolean checkCrashShareIntent(Intent intent, int requestCode)
    {
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            if (bundle.containsKey("share_log"))
            {
                Utils.shareLog(0);
            }
            else if (bundle.containsKey("share_last_log"))
            {
                Utils.shareLog(1);
            }
            else
            {
                Log.verbose("No 'share_log' nor 'share_last_log' in Intent bundle");

                for (String key: bundle.keySet())
                    Log.verbose("Intent bundle key: " + key);
            }
        }
        else
        {
            Log.verbose("No Intent bundle");
        }
        return true;
    }

    public void onDestroy()
    {
        super.onDestroy();
        Log.debug("-------------> SplashActivity onDestroy");
        instance = null;
    }

    /**
     * With the flag set, leaving the foreground closes the splash with no exit animation.
     */
    protected void onPause()
    {
        super.onPause();
        Log.debug("-------------> SplashActivity onPause");
        if (finishOnPause)
        {
            finish();
            OverrideTransition();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.debug("-------------> SplashActivity onRequestPermissionsResult");

        // Every result, whatever its request code, is passed to Notifications first.
        Notifications.OnRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                // An empty permissions array neither shows a dialog nor starts MainActivity,
                // leaving the splash waiting.
                if (permissions.length > 0)
                {
                    for (int x = 0; x < grantResults.length; x++)
                    {
                        String permission = permissions[x];
                        // The first denied permission shows one dialog and returns, so later
                        // entries are not examined; MainActivity starts only when no result is
                        // PERMISSION_DENIED.
                        if (grantResults[x] == PackageManager.PERMISSION_DENIED)
                        {
                            // The rationale flag is false once the user has chosen not to be asked
                            // again, which routes to the settings dialog because a new request
                            // would not show a prompt.
                            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                            if (showRationale)
                            {
                                String caption = getResourceStringOrDefault(packageName, "PERM_Caption_PermRequired", "Permissions Required");
                                String rationale = getRationale(permission);
                                showDialog(caption, rationale, false);
                            }
                            else
                            {
                                String caption = getResourceStringOrDefault(packageName, "PERM_Caption_PermRequired", "Permissions Required");
                                String message = getResourceStringOrDefault(packageName, "PERM_Info_ApproveSettings", "You must approve this permission in App Settings:") + "\n\n";
                                // A missing resource falls back to the raw permission string as
                                // the displayed setting name.
                                String setting = getResourceStringOrDefault(packageName, "PERM_SettingsName_" + permission, permission);
                                showDialog(caption, message + setting, true);
                            }
                            return;
                        }
                    }
                    StartMainActivity();
                }
                break;
        }
    }

    private void StartMainActivity()
    {
        Log.debug("Start Main Activity!!!");

        Intent mainIntent = new Intent(this, MainActivity.class);
        if (cmdKey != null && !cmdKey.isEmpty() && cmdValue != null) {
            mainIntent.putExtra(cmdKey, cmdValue);
        }
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come forward with the
        // activities above it removed, instead of stacking a second copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
        OverrideTransition();
    }

    public String getRationale(String permission) {
        // The lookup key is "PERM_Info_" plus the full permission name; the fallback text names
        // the permission itself.
        return getResourceStringOrDefault(packageName, "PERM_Info_" + permission, "This permission is required to start the game:\n" + permission);
    }

    public void showDialog(String caption, String message, boolean settings) {
        showDialog(caption, message, settings, true);
    }

    /**
     * The dialog is built on the UI thread and is not cancelable, so only its buttons close it.
     * Quit ends the process with System.exit(0). The Settings button opens this app's details
     * screen and then exits the process at once. OK re-requests whatever is still ungranted, or
     * starts MainActivity when nothing is left. With isPositiveEnabled false only Quit is shown;
     * the public overload always passes true.
     */
    private void showDialog(final String caption, final String message, final boolean settings, final boolean isPositiveEnabled)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setCancelable(false);
                builder.setTitle(caption);
                builder.setMessage(message);
                builder.setNegativeButton(getResourceStringOrDefault(packageName, "PERM_Quit", "Quit"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        Log.debug("Quit Game.");
                        System.exit(0);
                    }
                });

                if (isPositiveEnabled) {
                    if (settings) {
                        builder.setPositiveButton(getResourceStringOrDefault(packageName, "PERM_Settings", "Settings"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                appSettings.setData(Uri.fromParts("package", packageName, null));
                                startActivityForResult(appSettings, REQUEST_PERMISSION_SETTING);
                                Log.debug("Quit Game.");
                                System.exit(0);
                            }
                        });
                    } else {
                        builder.setPositiveButton(getResourceStringOrDefault(packageName, "PERM_OK", "OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                ArrayList<String> dangerousPermissions = getDangerousPermissions(pm, packageName);
                                ArrayList<String> ungrantedPermissions = getUngrantedPermissions(SplashActivity.this, dangerousPermissions, permissionsRequiredAtStart);
                                if (ungrantedPermissions.size() > 0) {
                                    ActivityCompat.requestPermissions(SplashActivity.this, ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),
                                            PERMISSION_REQUEST_CODE);
                                } else {
                                    StartMainActivity();
                                }
                            }
                        });
                    }
                }
                builder.create().show();
            }
        });
    }

    private String[] filterRequiredPermissions(final String permissions)
    {
        String currentVendor = Build.MANUFACTURER;
        ArrayList<String> required = new ArrayList<>();
        for (String permission : permissions.split(",(?![^(]*\\))"))
        {
            // Entries are split on the commas outside parentheses, so a vendor list keeps its own.
            // Whitespace is stripped before parsing. An entry with a '|' at index 2 or later is
            // vendor-gated: the text from index 1 up to two characters before the '|' is split on
            // commas and compared exactly, case-sensitively, with Build.MANUFACTURER. For example,
            // "(X)|P" has its '|' at index 3, so substring(1, 2) is "X" and P is added only when
            // the manufacturer is "X". An entry with no '|', or one at index 0 or 1, is added
            // whole.
            permission = permission.replaceAll("\\s", "");
            // An empty metadata string splits to a single "" entry, which this check drops, so the
            // result is an empty array.
            if (permission.length() > 0)
            {
                int vendorStart = permission.indexOf("|");
                if (vendorStart > 1)
                {
                    // The end index vendorStart - 1 drops the character just before the '|', the
                    // closing parenthesis of a vendor list.
                    for (String vendor : permission.substring(1, vendorStart - 1).split(","))
                        if (vendor.equals(currentVendor))
                        {
                            required.add(permission.substring(vendorStart + 1));
                            break;
                        }
                }
                else
                {
                    required.add(permission);
                }
            }
        }

        return required.toArray(new String[required.size()]);
    }

    /**
     * getIdentifier returns 0 when no resource matches; any exception is turned into -1.
     */
    private int getResourceId(String name, String type, String packageName)
    {
        int resourceId = -1;
        try {
            resourceId = getResources().getIdentifier(name, type, packageName);
        } catch (Exception ex) {
            ex.printStackTrace();
            resourceId = -1;
        }
        return resourceId;
    }

    private String getResourceStringOrDefault(String packageName, String resourceString, String defaultString)
    {
        String string = defaultString;
        int resourceId = getResourceId(resourceString, "string", packageName);
        // Testing for at least 1 treats both 0 (not found) and -1 (lookup failed) as absent, so
        // the default text is used.
        if (resourceId >= 1)
            string = getString(resourceId);
        return string;
    }

    /**
     * Once a request is issued, finishOnPause is cleared so the pause from the permission prompt
     * does not finish the activity, and MainActivity is started later from
     * onRequestPermissionsResult.
     */
    private void checkPermissions()
    {
        boolean askPermissions = false;
        ArrayList<String> dangerousPermissions = getDangerousPermissions(pm, packageName);
        ArrayList<String> ungrantedPermissions = getUngrantedPermissions(this, dangerousPermissions, permissionsRequiredAtStart);
        if (ungrantedPermissions.size() > 0)
        {
            ActivityCompat.requestPermissions(this, ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), PERMISSION_REQUEST_CODE);
            askPermissions = true;
        }

        if (askPermissions)
            finishOnPause = false;

        // When nothing was requested, MainActivity starts only if finishOnPause is still true; if
        // an earlier call on this instance cleared it and nothing reset it, nothing starts here.
        if (finishOnPause)
            StartMainActivity();
    }

    public ArrayList<String> getDangerousPermissions(PackageManager packageManager, String packageName)
    {
        ArrayList<String> dangerousPermissions = new ArrayList<String>();
        try
        {
            ApplicationInfo appInfo = packageManager.getPackageInfo(packageName, 0).applicationInfo;
            // Apps targeting below API 23 (M) get an empty list, so nothing is requested at
            // runtime and MainActivity starts directly.
            if (appInfo.targetSdkVersion >= Build.VERSION_CODES.M)
            {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (packageInfo != null && packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                    for (String requestedPermission : packageInfo.requestedPermissions) {
                        try {
                            // Requested permissions that the system does not know raise
                            // NameNotFoundException and are skipped rather than added.
                            PermissionInfo permInfo = packageManager.getPermissionInfo(requestedPermission, 0);
                            int permissionProtection = permInfo.getProtection();
                            if (permissionProtection == PermissionInfo.PROTECTION_DANGEROUS) {
                                dangerousPermissions.add(requestedPermission);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }

        // When WRITE_EXTERNAL_STORAGE is dangerous and requested, READ_EXTERNAL_STORAGE is
        // dropped; a startup list naming only READ then requests nothing for storage.
        if(dangerousPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            dangerousPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);

        return dangerousPermissions;
    }

    /**
     * Entries keep the order of permissionsRequired and duplicates are added twice. A required
     * permission that the app does not request as dangerous is ignored, and an empty dangerous
     * list yields an empty result.
     */
    public ArrayList<String> getUngrantedPermissions(Context context, ArrayList<String> dangerousPermissions, String[] permissionsRequired)
    {
        ArrayList<String> ungrantedPermissions = new ArrayList<String>();
        if (dangerousPermissions.size() > 0)
        {
            for (String dangerousPermission : permissionsRequired)
                if (dangerousPermissions.contains(dangerousPermission) && ActivityCompat.checkSelfPermission(context, dangerousPermission) != PackageManager.PERMISSION_GRANTED)
                    ungrantedPermissions.add(dangerousPermission);
        }
        return ungrantedPermissions;
    }

    private void OverrideTransition()
    {
        // API 34 and later use overrideActivityTransition for the close transition; older versions
        // use overridePendingTransition. Both pass 0 and 0, so no animation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0);
        else
            overridePendingTransition(0, 0);
    }
}
