/*
 * Static helpers that connect the rest of the app to Android services. They cover dialogs and
 * toasts, the in-app review flow, input-device and gamepad queries, vibration, memory, disk and
 * locale queries, sharing logs, and copying the APK assets to storage for each build. Many calls
 * look up the current activity on every use, preferring the splash activity over the main one, and
 * post UI work to that activity's UI thread. In asset extraction, the stored build-hash file
 * decides whether the copy runs, and the file is rewritten only after a full copy succeeds.
 * Billing, sensor and memory calls forward to the main activity and return neutral values while it
 * does not exist.
 */
package com.pelvolin.warframemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Utils
{
    /**
     * Logger shared by the helpers below; the tag arguments are passed exactly as written.
     */
    public static Logger Log = new Logger("Evolution","Utils");

    /**
     * Read once when the class loads; the input-device code compares it against version codes to
     * decide which InputDevice getters it may call.
     */
    public final static int ANDROID_BUILD_VERSION = android.os.Build.VERSION.SDK_INT;

    /**
     * Public wrapper over the private native isRetailBuild, so the answer comes from native code.
     */
    static public boolean IsRetailBuild()
    {
     return isRetailBuild();
    }

    /**
     * The splash activity takes precedence while it exists. The review values below are kept in
     * the main activity's preferences file, whichever activity is current.
     */
    private static Activity GetActivity()
    {
        if (SplashActivity.Get() != null)
            return SplashActivity.Get();
        return MainActivity.Get();
    }

    /**
     * Forwards all arguments unchanged to the application object; this class keeps no keyboard
     * state of its own.
     */
    public static void ShowKeyboard(String text, String title, String hint, boolean isHideText, boolean isEmail, boolean isForChat, int inputLimit)
    {
        AppApplication.Get().ShowKeyboard(text, title, hint, isHideText, isEmail, isForChat, inputLimit);
    }

    public static void HideKeyboard()
    {
        AppApplication.Get().HideKeyboard();
    }

    public static int GetAppReviewProgress()
    {
        // Returns 0 until SetAppReviewProgress has stored a value under the same key and file.
        return GetActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getInt("app_rating_progress", 0);
    }

    public static void SetAppReviewProgress(int aProgress)
    {
        // Overwrites the stored counter; apply() writes asynchronously, so the new value is
        // visible in memory at once but may reach disk later.
        GetActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().putInt("app_rating_progress", aProgress).apply();
    }

    public static void SetLastAppReviewTime()
    {
        // Whole seconds, not milliseconds, so GetTimeSinceLastAppReview can subtract without
        // converting.
        long unixTime = System.currentTimeMillis() / 1000L;
        GetActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().putLong("app_rating_last_time", unixTime).apply();
    }

    /**
     * Returns elapsed seconds as a double. If no time was ever stored, the default of 0 is used,
     * so the result is the full current Unix time in seconds, far larger than any real interval.
     */
    public static double GetTimeSinceLastAppReview()
    {
        SharedPreferences prefs = GetActivity().getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        long unixTimeNow = System.currentTimeMillis() / 1000L;
        long unixTimeLast = prefs.getLong("app_rating_last_time", 0);
        return unixTimeNow - unixTimeLast;
    }

    /**
     * Returns at once. On the UI thread it asks the review manager for a ReviewInfo, and only when
     * that task succeeds does it launch the review flow with it. A failed request is only logged,
     * with the review error code when the exception is a ReviewException, and nothing is shown.
     */
    public static void PromptGoogleReview() {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReviewManager reviewManager = ReviewManagerFactory.create(GetActivity());
                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Log.info("Review Info: " + reviewInfo);
                        // The activity is looked up again here, so the flow uses whichever
                        // activity is current when the request completes.
                        reviewManager.launchReviewFlow(GetActivity(), reviewInfo);
                    } else {
                        if (task.getException() instanceof ReviewException) {
                            int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                            Log.error("ERROR CODE: " + reviewErrorCode);
                        }
                        Log.error("Review error: " + task.getException());
                    }
                });
            }
        });
    }

    /**
     * Returns immediately and shows a two-button dialog on the UI thread. The choice reaches
     * native code through AlertDialogButtonCallback: 0 for the first (negative) button, 1 for the
     * second (positive) one.
     */
    public static void ShowAlertDialog(final String dialogTitle, final String dialogMessage, final String dialogChoice1, final String dialogChoice2)
    {
        GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
                // The back key cannot dismiss the dialog, so the native side always gets a button
                // index back.
                builder.setCancelable(false);
                builder.setTitle(dialogTitle);
                builder.setMessage(dialogMessage);
                builder.setNegativeButton(dialogChoice1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogButtonCallback(0);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(dialogChoice2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogButtonCallback(1);
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Blocks the calling thread until a button is clicked: the dialog is built on the UI thread,
     * and each button counts the latch down after reporting its index. It must be called off the
     * UI thread, because a UI thread blocked in await could never process the click. Indices
     * differ from ShowAlertDialog: negative reports 1, positive 0 and neutral 2.
     */
    public static void ShowModalDialog(final String dialogTitle,
                                       final String dialogBody,
                                       final String dialogNegative,
                                       final String dialogPositive,
                                       final String dialogNeutral)
    {
        // A single count is enough, because whichever button is clicked also dismisses the dialog.
        final CountDownLatch latch = new CountDownLatch(1);
        GetActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
                builder.setCancelable(false);
                builder.setTitle(dialogTitle);
                builder.setMessage(dialogBody);
                // An empty label leaves that button out; with all three labels empty the dialog
                // has no button, and latch.await does not return.
                if(!"".equals(dialogNegative))
                {
                    builder.setNegativeButton(dialogNegative, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            AlertDialogButtonCallback(1);
                            dialog.dismiss();
                            latch.countDown();
                        }
                    });
                }
                if(!"".equals(dialogPositive))
                {
                    builder.setPositiveButton(dialogPositive, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            AlertDialogButtonCallback(0);
                            dialog.dismiss();
                            latch.countDown();
                        }
                    });
                }

                if(!"".equals(dialogNeutral))
                {
                    builder.setNeutralButton(dialogNeutral, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            AlertDialogButtonCallback(2);
                            dialog.dismiss();
                            latch.countDown();
                        }
                    });
                }

                final AlertDialog alert = builder.create();
                // Together with setCancelable(false), this keeps the dialog up until a button
                // counts the latch down.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });
        try {
            // On interruption the error is logged and the method returns while the dialog may
            // still be showing; a later click still calls the native callback.
            latch.await();
        }
        catch (java.lang.InterruptedException ex)
        {
            Log.error("Unable to await: '"+ex+"'");
        }
    }

    /**
     * Implemented in native code; it receives the clicked button index as mapped by each dialog
     * method above.
     */
    public static native void AlertDialogButtonCallback(int index);

    public static void PromptGoogleLogin()
    {
        // Get activity from MainActivity.java class.
        if (MainActivity.Get() == null) {
            Log.debug("GOOGLE LOGIN: skipped: No MainActivity");
            return;
        }
        Log.debug("GOOGLE LOGIN: PromptGoogleLogin called in Utils.java");
        MainActivity.Get().PromptGoogleLogin();
    }

    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Reports the numeric API level as decimal text, not the release name.
     */
    public static String GetDeviceVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Result holder filled by GetInputDeviceInfo; its fields are public and mutable.
     */
    public static class InputDeviceInfo
    {
        public int    deviceId;
        public int    vendorId;
        public int    productId;
        /**
         * Controller number from the platform on KITKAT and newer, 0 on older levels, and -1 when
         * the device id was not found.
         */
        public int    controllerId;
        public String name;
        public String descriptor;

        InputDeviceInfo(int            deviceId,
                        int            vendorId,
                        int            productId,
                        int            controllerId,
                        String         name,
                        String         descriptor)
        {
            this.deviceId     = deviceId;
            this.vendorId     = vendorId;
            this.productId    = productId;
            this.controllerId = controllerId;
            this.name         = name;
            this.descriptor   = descriptor;
        }
    }

    /**
     * Lookup entry pairing a vendor and product id with the name to report instead of the one the
     * device gives.
     */
    private static class DeviceInfoData
    {
        public final int    vendorId;
        public final int    productId;
        public final String name;

        DeviceInfoData(int    vendorId,
                       int    productId,
                       String name)
        {
            this.vendorId  = vendorId;
            this.productId = productId;
            this.name      = name;
        }

        boolean IsMatch(int vendorId, int productId)
        {
            // Both ids must match; a matching vendor alone does not select the entry.
            return  (this.vendorId  == vendorId) && 
                    (this.productId == productId);
        }
    }

    //
    // Known gamepads, matched by vendor and product id.
    //

    private static final DeviceInfoData[] DeviceInfoList =
    {
        new DeviceInfoData(0x04E8, 0xA000, "Samsung Game Pad EI-GP20"), 

        new DeviceInfoData(0x0955, 0x7203, "NVIDIA Corporation NVIDIA Controller v01.01"),
        new DeviceInfoData(0x0955, 0x7210, "NVIDIA Corporation NVIDIA Controller v01.03"),

        new DeviceInfoData(0x1949, 0x0404, "Amazon Fire TV Remote"),
        new DeviceInfoData(0x1949, 0x0406, "Amazon Fire Game Controller"),

        new DeviceInfoData(0x0738, 0x5263, "Mad Catz C.T.R.L.R (Smart)"),
        new DeviceInfoData(0x0738, 0x5266, "Mad Catz C.T.R.L.R"),

        new DeviceInfoData(0x045E, 0x028E, "Xbox Wired Controller"),
        new DeviceInfoData(0x045E, 0x02E0, "Xbox Wireless Controller"),
        new DeviceInfoData(0x045E, 0x0B05, "Xbox Elite Wireless Controller"),

        new DeviceInfoData(0x0111, 0x1419, "SteelSeries Stratus XL"),

        new DeviceInfoData(0x054C, 0x05C4, "PS4 Wireless Controller"),
        new DeviceInfoData(0x054C, 0x09CC, "PS4 Wireless Controller (v2)"),
        new DeviceInfoData(0x054C, 0x0CE6, "PS5 Wireless Controller"),

        new DeviceInfoData(0x05AC, 0x056A, "glap QXPGP001"),

        new DeviceInfoData(0x0483, 0x5750, "STMicroelectronics Lenovo GamePad"),

        new DeviceInfoData(0x1532, 0x0705, "Razer Razer Claire T1 Wired"),
    };

    /**
     * Walks the connected device ids and fills in what the running API level allows. Example: on
     * KITKAT or newer, a device whose vendor and product pair is in DeviceInfoList gets the table
     * name, while an unlisted pair falls back to InputDevice.getName(). An id that is not
     * connected gives controllerId -1 and "Unknown" for both strings.
     */
    public static InputDeviceInfo GetInputDeviceInfo(int deviceId)
    {
        int[] list = InputDevice.getDeviceIds();
    
        for (int i = 0; i < list.length; ++i)
        {
            InputDevice device = InputDevice.getDevice(list[i]);

            // Ids can go stale between getDeviceIds and getDevice, which then returns null.
            if (device == null) 
                continue;

            if (device.getId() == deviceId)
            {
                int vendorId     = 0;
                int productId    = 0;
                int controllerId = 0;
                String descriptor = null;
                String name       = null;
                

                // Before JELLY_BEAN there is no descriptor, so the numeric id is used as text; id
                // 7 gives "7".
                if (ANDROID_BUILD_VERSION >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    descriptor = device.getDescriptor();
                else
                    descriptor = Integer.toString(deviceId);

                // Vendor, product and controller numbers need KITKAT; on older levels they stay 0
                // and the name comes from the device.
                if (ANDROID_BUILD_VERSION >= android.os.Build.VERSION_CODES.KITKAT)
                {
                    vendorId     = device.getVendorId();
                    productId    = device.getProductId();
                    controllerId = device.getControllerNumber();

                    // The first matching entry wins.
                    for (DeviceInfoData data : DeviceInfoList)
                    {
                        if (data.IsMatch(vendorId, productId))
                        {
                            name = data.name;
                            break;
                        }
                    }

                    if (name == null)
                        name = device.getName();
                }
                else
                {
                    name = device.getName();
                }

                return new InputDeviceInfo(deviceId, vendorId, productId, controllerId, name, descriptor);
            }
        }

        // Fallback when no connected device has this id.
        return new InputDeviceInfo(deviceId, 0, 0, -1, "Unknown", "Unknown");
    }

    public static int [] GetInputDeviceList()
    {
        return InputDevice.getDeviceIds();
    }

    public static boolean IsGamepadAttached()
    {
        // Returns true at the first id that passes IsGamepad, and false when no devices are
        // connected.
        int[] list = InputDevice.getDeviceIds();
    
        for (int i = 0; i < list.length; ++i)
        {
            if (IsGamepad(list[i]))
                return true;
        }
    
        return false;
    }

    public static boolean IsGamepad(int deviceId)
    {
        InputDevice device = InputDevice.getDevice(deviceId);
        // A device that is gone, or a stale id, is no gamepad.
        if (device == null)
            return false;
        // Each mask must be fully present in the source bits, so a device that reports only some
        // bits of SOURCE_GAMEPAD or SOURCE_JOYSTICK does not count.
        return (device.getSources() & InputDevice.SOURCE_GAMEPAD)  == InputDevice.SOURCE_GAMEPAD ||
               (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Builds a new list, in device-id order, with the GetInputDeviceInfo result for each id that
     * passes IsGamepad; it is empty when none is attached. A device removed between the two calls
     * is listed with the "Unknown" fallback.
     */
    public static List<InputDeviceInfo> GetGamepadDeviceInfos()
    {
        List<InputDeviceInfo> list = new ArrayList<InputDeviceInfo>();

        int[] deviceIds = InputDevice.getDeviceIds();

        for (int i = 0; i < deviceIds.length; ++i)
        {
            if (IsGamepad(deviceIds[i]))
                list.add(GetInputDeviceInfo(deviceIds[i]));
        }
        
        return list;
    }

    public static String GetUniqueDeviceId() {
         // Returns an empty string while there is no main activity, even though the id itself
         // comes from the application object.
         if (MainActivity.Get() == null)
            return "";
        return AppApplication.Get().GetUniqueDeviceId();
    }

    public static void Toast(final String text)
    {
        // Can be called from any thread: the toast is posted to the current activity's UI thread,
        // uses the application context and stays up for LENGTH_LONG.
        GetActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                Context context = GetActivity().getApplicationContext();
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public static void OpenWebUrl(final String url)
    {
        GetActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if(url.startsWith("market://"))
                {
                    List<ResolveInfo> allsuchapps = GetActivity().getApplicationContext().getPackageManager().queryIntentActivities(myIntent, 0);
                    for(ResolveInfo candidate : allsuchapps) {
                        String package_name = candidate.activityInfo.applicationInfo.packageName;
                        if (!package_name.equals("com.android.vending")) {
                            continue;
                        }

                        ActivityInfo activity = candidate.activityInfo;
                        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myIntent.setComponent(name);
                        // The activity used to start the intent comes from the application object,
                        // not from this class's GetActivity.
                        AppApplication.GetActivity().startActivity(myIntent);
                        return;
                    }
                }
                AppApplication.GetActivity().startActivity(myIntent);
            }
        });
    }

    public static String GetBuildHash(){
        // Identifies the build as label@timestamp; ExtractAssetsInApk compares this text with the
        // stored copy.
        return BuildConfig.BUILD_LABEL + "@" + BuildConfig.TIMESTAMP;
    }

    /**
     * Reads the first line of assetsVersion in filePath. Returns an empty string when the file is
     * missing or unreadable, and null when the file is empty, since readLine then returns null.
     * Neither equals a real build hash, so both cases force extraction.
     */
    public static String GetLastBuildHash(String filePath) {
        File file = new File(filePath, "assetsVersion");
        String result = "";
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            result = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Overwrites assetsVersion with the current build hash and no line terminator; readLine in
     * GetLastBuildHash reads it back as the same text. Write errors are only printed.
     */
    public static void WriteBuildHash(String filePath){
        File file = new File(filePath, "assetsVersion");
        try (FileOutputStream fOut = new FileOutputStream(file); OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
            osw.write(GetBuildHash());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the names directly under an APK asset path; returns null when the listing throws.
     */
    public static String[] DirFiles(String dirName){
        AssetManager am = GetActivity().getAssets();
        try {
            return am.list(dirName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the whole APK asset tree into dropDir/assets once per build. If the stored hash
     * matches, it returns early. Otherwise it removes the old tree, copies everything, makes sure
     * .nomedia exists, and writes the hash only if the copy succeeded, so a failed or partial copy
     * is retried on the next call.
     */
    public static void ExtractAssetsInApk(String dropDir) {
        String lastBuildHash = GetLastBuildHash(dropDir);
        String currentBuildHash = GetBuildHash();
        if(Objects.equals(lastBuildHash, currentBuildHash)) {
            Log.debug("Build hash has not changed: " + currentBuildHash);
            return;
        }

        Log.debug("Build hash changed to: " + currentBuildHash + ".\nBegin extracting assets to" + dropDir);

        AssetManager am = GetActivity().getAssets();
        File assetFiles = new File(dropDir, "assets");

        // Remove old assets folder before copying new files. This is to ensure outdated files are removed.
        if (assetFiles.exists()) {
            DeleteRecursive(assetFiles);
        }

        // An empty path lists the asset root, so the whole tree is copied.
        boolean success = CopyFileOrDir(am, "", assetFiles);

        // Create .nomedia dir to keep extracted images out of the Gallery.
        File nomediaDir = new File(dropDir, "assets/.nomedia");
        // Made after the copy, since the delete above removed any earlier one; CopyFileOrDir has
        // already created the assets folder, so mkdir has its parent.
        if (!nomediaDir.exists()) {
            nomediaDir.mkdir();
            Log.debug("---> create .nomedia dir: " + nomediaDir.getAbsolutePath());
        }
        if(success){
            WriteBuildHash(dropDir);
        }

        Log.debug("Extracting assets complete");
    }

    // If a directory is deleted, delete its children
    static void DeleteRecursive(File fileOrDirectory)
    {
        // Children go first because File.delete leaves a non-empty directory in place.
        // requireNonNull turns a null listing, which listFiles returns on an I/O error, into a
        // NullPointerException.
        if (fileOrDirectory.isDirectory())
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles()))
                DeleteRecursive(child);

        // The result of delete is ignored, so a file that cannot be removed stays without any
        // report.
        fileOrDirectory.delete();
    }

    // asset_manager is used to read assets in APK. Any failure to read or copy stops the copy and returns false.
    // asset paths in the APK are relative paths, ie.(Content/Data/level.dat)
    public static boolean CopyFileOrDir(AssetManager asset_manager, String path, File out)
    {
        // Creates out and any missing parents first, so each level of recursion has its folder
        // before files are written into it.
        out.mkdirs();

        String assets[] = null;
        try
        {
            // List assets at current path. If its files, each one will be ouputed as a string in the list.
            // If its a directory, the sub directory name will be outputed as string in the list.
            // If its a blank path, all files and sub directories will be outputted.
            // If path not in APK, skip. If path neither a file or dir, skip.
            assets = asset_manager.list(path);
        }
        catch (IOException ex)
        {
            Log.error("read assets failed, perhaps they're not in APK.");
            ex.printStackTrace();
            return  false;
        }
        if (assets == null)
            return false;

        for (String file : assets)
        {
            // Joins asset paths with '/' and no leading slash: path "Content" and entry "Data"
            // give "Content/Data", while at the root the entry name is used as it is.
            String innerPath = "";
            if(!Objects.equals(path, ""))
                innerPath = (path + "/" + file);
            else
                innerPath = file;

            int length = 0;
            try {
                // A second listing tells files from folders: a file has no children, so a length
                // of zero takes the file branch.
                length = asset_manager.list(innerPath).length;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if(length <= 0) // Asset is a file
            {
                // Path will be relative to the asset directory in APK. Out will be absolute path outside in android's file structure
                File outFile = new File(out, file);
                try
                {
                    // Read asset file from APK and output a copy file at out path
                    // if open fails, give up
                    try (InputStream in = asset_manager.open(innerPath))
                    {
                        // try-with-resources closes the output before the input, also when the
                        // copy throws.
                        try (OutputStream outstream = new FileOutputStream(outFile))
                        {
                            CopyFile(in, outstream);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.error("Failed to copy asset file: " + file +", "+ ex);
                    return false;
                }
            }
            else // Asset is a dir
            {
                // Recurses with the matching output subfolder, so the tree on disk mirrors the
                // asset tree. The first failure at any depth returns false up the whole chain and
                // leaves the files copied so far in place.
                if(!CopyFileOrDir(asset_manager, innerPath, new File(out, file)))
                {
                    Log.error("Failed to copy asset directory: " + file);
                    return false;
                }
            }
        }
        return true;
    }

    private static void CopyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are
        // written, so a short last chunk of 300 bytes is written as 300. Neither stream is closed
        // here; the caller owns them.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    public static void Vibrate(float rumble)
    {
        // Plays one CLOCK_TICK haptic on the current activity's decor view instead of driving the
        // device vibrator.
        View view = GetActivity().getWindow().getDecorView();
        if (view != null)
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * Needs API level S for InputDevice.getVibratorManager. Returns quietly when the device or its
     * manager is missing.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static void VibrateDeviceId(int deviceId, int durationInMs, float lowFreq, float highFreq)
    {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null)
            return;

        VibratorManager vibManager = device.getVibratorManager();
        if (vibManager == null)
            return;

        int[] vibratorIds = vibManager.getVibratorIds();
        if (vibratorIds.length > 0)
        {
            // Strengths from 0 to 1 map to amplitudes from 1 to 255: 1 + 255 × strength is capped
            // at 255 and rounded. So 0 gives 1, 0.5 gives 128.5 rounded to 129, and 1 gives 256
            // capped to 255. The +1 keeps a zero strength away from amplitude 0, which
            // createOneShot rejects.
            final int    maxAmplitude    = 255;
            // The first vibrator takes the low frequency strength, a second one the high frequency strength.
            UpdateVibrator(vibManager.getVibrator(vibratorIds[0]), durationInMs, Math.round(Math.min(1.0f + maxAmplitude * lowFreq, maxAmplitude)));
            if (vibratorIds.length > 1)
                UpdateVibrator(vibManager.getVibrator(vibratorIds[1]), durationInMs, Math.round(Math.min(1.0f + maxAmplitude * highFreq, maxAmplitude)));
        }
    }

    private static void UpdateVibrator(Vibrator vib, int durationInMs, int amplitude)
    {
        if (vib == null)
            return;
        
        // A duration of zero or less stops the vibrator instead of starting it, so 0 ends any
        // rumble.
        if (durationInMs <= 0)
            vib.cancel();
        else
            vib.vibrate(VibrationEffect.createOneShot(durationInMs, amplitude));
    }

    public static long GetAvailableMemory()
    {
        // Returns 0 while there is no main activity; the value otherwise comes from the main
        // activity's memory info.
        if (MainActivity.Get() == null)
            return 0;
        return MainActivity.Get().GetMemoryInfo().availMem;
    }

    public static boolean IsLowMemory()
    {
        // Reports false, not low memory, while there is no main activity.
        if (MainActivity.Get() == null)
            return false;
        return MainActivity.Get().GetMemoryInfo().lowMemory;
    }

    public static long LowMemoryThreshold()
    {
        if (MainActivity.Get() == null)
            return 0;
        return MainActivity.Get().GetMemoryInfo().threshold;
    }

    public static long GetFreeDiskSpaceInBytes()
    {
        // Free space on the external storage root, in bytes: block size times available blocks,
        // both long, so the product does not overflow on large volumes.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    public static long GetFreeDiskSpaceInMB()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        // Integer division rounds down: 4096-byte blocks × 262,144 free gives 1,073,741,824 bytes,
        // which is 1024 MB; any remainder below 1 MB is dropped.
        return bytesAvailable / (1024 * 1024);
    }

    public static long GetFreeDiskSpaceInKB()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        // The same byte count divided by 1024, rounded down.
        return bytesAvailable / 1024;
    }

    public static String GetSystemLanguage()
    {
        Log.info("LANG tag: " + Locale.getDefault().toLanguageTag());
        // Traditional Chinese tags, found by a case-insensitive search for "hant", map to "tc";
        // any other locale returns its bare language code. For example, zh-Hant-TW gives "tc",
        // zh-Hans-CN gives "zh" and en-US gives "en".
        if (Locale.getDefault().toLanguageTag().toLowerCase().contains("hant"))
            return "tc";
        else
            return Locale.getDefault().getLanguage();
    }

    public static float GetGyroAngularSpeedX()
    {
        // Gyro readings come from the main activity and read 0 while it does not exist.
        if (MainActivity.Get() == null)
            return 0;
       return MainActivity.Get().getGyroAngularSpeedX();
    }

    public static float GetGyroAngularSpeedY()
    {
        if (MainActivity.Get() == null)
            return 0;
        return MainActivity.Get().getGyroAngularSpeedY();
    }

    public static float GetGyroAngularSpeedZ()
    {
        if (MainActivity.Get() == null)
            return 0;
        return MainActivity.Get().getGyroAngularSpeedZ();
    }

    public static void EnableMotionSensor(boolean enable)
    {
        // Does nothing without a main activity; IsMotionSensorRunning reports false in that case.
        if (MainActivity.Get() != null)
            MainActivity.Get().enableMotionSensor(enable);
    }

    public static boolean IsMotionSensorRunning()
    {
        if (MainActivity.Get() == null)
            return false;
        return MainActivity.Get().isMotionSensorRunning();
    }

    // given a context and text, displays a Toast message on the main thread
    private static void showRemoteToast(final String text, Context context) {
        // Posting to the main looper lets this run from any thread without needing an activity;
        // the context passed in is used directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // zipping all logs and allow them to be shared
    public static void shareAllLogs() {
        // Prefers the splash activity, as GetActivity does. One of the two must exist, since the
        // application object is taken from the chosen activity.
        Activity activity = null;

        if (SplashActivity.Get() != null) {
            activity = SplashActivity.Get();
        } else {
            activity = MainActivity.Get();
        }

        AppApplication application = (AppApplication) activity.getApplication();
        Vector<String> logFiles = application.getLogFiles();
        // There is nothing to share without log files, and the zip path below needs the first
        // entry.
        if (logFiles.size() == 0)
            return;

        // Get timestamp
        Calendar c = Calendar.getInstance();
        // Stamp made of two-digit year, month, day, hour and minute, each followed by a dot, all
        // read from one Calendar instance.
        String formattedDate = String.format("%1$ty.%<tm.%<td.%<tH.%<tM.", c);

        // zip file path
        File firstLog = new File(logFiles.get(0));
        File logDir = firstLog.getParentFile().getAbsoluteFile();
        // The zip is placed beside the first log, so the FileProvider authority must cover that
        // directory; otherwise getUriForFile throws and the user gets a toast. The middle part of
        // the name is the third dot-separated segment of the application id.
        File logFile = new File(logDir.getAbsolutePath() + "/" + formattedDate + BuildConfig.APPLICATION_ID.split("\\.")[2] + ".logs.zip");

        // Create zip writer
        try (FileOutputStream fos = new FileOutputStream(logFile);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {

            // Zip all files to be shared
            for(int i = 0; i < logFiles.size(); ++i) {
                String logFileName = logFiles.get(i);
                Log.verbose("shareAllLogs: logfile " + logFileName);
                // Entry names keep only the part after the last '/', so "/a/b/run.log" becomes
                // "run.log". A repeated name makes putNextEntry throw a ZipException, which the
                // catch below rethrows.
                String zipLogFile = logFileName.substring(logFileName.lastIndexOf("/") + 1);
                ZipEntry zipEntry = new ZipEntry(zipLogFile);
                zos.putNextEntry(zipEntry);
                // Each log is read fully into memory before it is written to its entry.
                zos.write(Files.readAllBytes(Paths.get(logFileName)));
            }
        } catch (IOException e) {
            Log.error("shareAllLogs: creating zip failed: " + e, e);
            // A failed zip is logged and rethrown unchecked, so no share is attempted.
            throw new RuntimeException(e);
        }

        // Create share Intent
        Log.verbose("shareAllLogs: Creating share Intent");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = null;

        // Make sure we can get the item.
        try {
            Log.verbose("shareAllLogs: request file from FileProvider");
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths. The catch then leaves fileUri null and reports on the main thread
            // through showRemoteToast.
            fileUri = FileProvider.getUriForFile(application, "com.pelvolin.warframemobile.fileshareprovider", logFile);
        } catch (IllegalArgumentException e) {
            Log.error("shareAllLogs: Failed: The selected file can't be shared: " + logFile.toString() + ": " + e.getLocalizedMessage());
            showRemoteToast("Share All Logs Failed: The selected file can't be shared: " + logFile.toString() + ": " + e.getLocalizedMessage(), application);
        }

        if (fileUri != null) {

            Log.verbose("shareAllLogs: Granting permissing to file: " + fileUri.toString());

            // Grant temporary read permission to the content URI
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing log...");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing log...");

            Log.verbose("shareAllLogs: Launching share activity: " + fileUri.toString());
            // Launch the chooser
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Log"), 10);
        } else {
            Log.error("shareAllLogs: Failed: The selected file can't be shared: fileUri not set.");
        }
    }

    /**
     * Picks one log by index and shares that file itself, not a zip. Index 0 selects a name ending
     * in ".log"; an index n above 0 selects a name ending in the digits of n−1, so index 1 matches
     * a name ending "0" and index 3 one ending "2". Every entry is checked and a later match
     * replaces an earlier one, so the last match wins.
     */
    public static void shareLog(int logIndex) {
        Activity activity = null;

        if (SplashActivity.Get() != null) {
            activity = SplashActivity.Get();
        } else {
            activity = MainActivity.Get();
        }

        AppApplication application = (AppApplication) activity.getApplication();
        Vector<String> logFiles = application.getLogFiles();
        String logFileName = "";
        for(int i = 0; i < logFiles.size(); ++i) {
            String candidate = logFiles.get(i);
            String logAtIndex = "shareLog: logfile " + candidate;
            if (candidate.endsWith(".log") && logIndex == 0) {
                // The '*' marks matching entries in the verbose log only.
                logAtIndex += "*";
                logFileName = candidate;
            } else {
                if (candidate.endsWith(Integer.toString(logIndex-1))) {
                    logAtIndex += "*";
                    logFileName = candidate;
                }
            }
            Log.verbose(logAtIndex);
        }

        // No match leaves the name empty; only an error is logged and nothing is shared.
        if (logFileName.isEmpty()) {
            Log.error("shareLog: No such log at index " + Integer.toString(logIndex));
            return;
        }

        // Create share Intent
        Log.verbose("shareLog: Creating share Intent");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = null;

        // Make sure we can get the item.
        File logFile = new File(logFileName);
        try {
            Log.verbose("shareLog: request file from FileProvider");
            // Same provider authority and failure handling as shareAllLogs.
            fileUri = FileProvider.getUriForFile(application, "com.pelvolin.warframemobile.fileshareprovider", logFile);
        } catch (IllegalArgumentException e) {
            Log.error("shareLog: Failed: The selected file can't be shared: " + logFile.toString() + ": " + e.getLocalizedMessage());
            showRemoteToast("Share Log Failed: The selected file can't be shared: " + logFile.toString() + ": " + e.getLocalizedMessage(), application);
        }

        if (fileUri != null) {

            Log.verbose("shareLog: Granting permissing to file: " + fileUri.toString());

            // Grant temporary read permission to the content URI
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing log...");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing log...");

            Log.verbose("shareLog: Launching share activity: " + fileUri.toString());
            // Launch the chooser
            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share Log"), 10);
        } else {
            Log.error("shareLog: Failed: The selected file can't be shared: fileUri not set.");
        }
    }

    public static void OpenSettings() {
        // This and the calls below forward to the main activity and do nothing while it does not
        // exist.
        if (MainActivity.Get() == null)
            return;
        MainActivity.Get().OpenSettings();
    }

    public static void ForceCheckNetworkCapabilities() {
        if (MainActivity.Get() == null)
            return;
        MainActivity.Get().ForceCheckNetworkCapabilities();
    }

    public static void QueryPurchasesAsync() {
        if (MainActivity.Get() == null)
            return;
        MainActivity.Get().QueryPurchasesAsync();
    }

    public static void QueryProductsAsync(String[] aProductIds, long aQueryContext) {
        if (MainActivity.Get() == null)
            return;
        MainActivity.Get().QueryProductsAsync(aProductIds, aQueryContext);
    }

    public static int LaunchBillingFlow(String aProductId, String aObfuscatedAccountId, long aPurchaseHandle) {
        // Returns the billing library's ERROR response code when there is no main activity, so the
        // caller gets an error code instead of a result from the main activity.
        if (MainActivity.Get() == null)
            return BillingClient.BillingResponseCode.ERROR;
        return MainActivity.Get().LaunchBillingFlow(aProductId, aObfuscatedAccountId, aPurchaseHandle);
    }

    /**
     * Forwards the expression, location, error text and backtrace unchanged; the report is dropped
     * while there is no main activity.
     */
    public static void ReportVkError(String expr, String filename, int line, String errStr, String[] backtrace) {
        if (MainActivity.Get() == null)
            return;
        MainActivity.Get().ReportVkError(expr, filename, line, errStr, backtrace);
    }

    /**
     * Backs IsRetailBuild; implemented in native code.
     */
    private static native boolean isRetailBuild();
}
