/*
 * Application object for the whole process. It loads the native library when the class loads,
 * records build, OS and audio hardware details as crash report keys, and passes the asset manager
 * and storage directories to native code in onCreate. It stores itself in a static field so
 * activities and native code can reach it through Get. It also relays the keyboard: ShowKeyboard
 * starts KeyboardActivity on the UI thread with the request in extras, and the activity returns
 * text through NotifyKeyboardSubmit to native onKeyboardSubmit. Get returns null until onCreate
 * has run.
 */
package com.pelvolin.warframemobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class AppApplication extends Application
{
	public static Logger Log = new Logger("Evolution", "App");

	// Load the native library early
	static {
		// Runs when the class is first loaded, before onCreate, so every native method declared
		// here is bound before onCreate calls one.
		System.loadLibrary("App");
	}

	/**
	 * Set once in onCreate and never cleared.
	 */
	private static AppApplication instance = null; 
	public static AppApplication Get() {
		return instance;
	}

	private AssetManager assetManager;

	/**
	 * Immutable pair of a support flag and a message, both final and set only by the constructor.
	 */
	public static final class VulkanCheckResult {
		public final boolean supported;
		public final String message;

		public VulkanCheckResult(boolean isSupported, String log) {
			this.supported = isSupported;
			this.message = log;
		}
	}

	@Override
	public void onCreate()
	{
		// Assigned before super.onCreate and before any native call, so code reached from those
		// calls can already use Get.
		instance = this;
		super.onCreate();

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

		boolean isRetailBuild =  Utils.IsRetailBuild();
		crashlytics.setCustomKey("RetailBuild", isRetailBuild);
		crashlytics.setCustomKey("BuildLabel", BuildConfig.BUILD_LABEL);
		crashlytics.setCustomKey("ProjectName", BuildConfig.PROJECT_NAME);
		crashlytics.setCustomKey("IsNitroMobileBuild", BuildConfig.NITRO_MOBILE_BUILD);
		crashlytics.setCustomKey("VersionName", BuildConfig.VERSION_NAME);
		crashlytics.setCustomKey("BuildType", BuildConfig.BUILD_TYPE);
		crashlytics.setCustomKey("VersionIncremental", android.os.Build.VERSION.INCREMENTAL);
		crashlytics.setCustomKey("VersionRelease", android.os.Build.VERSION.RELEASE);
		crashlytics.setCustomKey("VersionSecPatch", android.os.Build.VERSION.SECURITY_PATCH);
		crashlytics.setCustomKey("VersionBaseOS", android.os.Build.VERSION.BASE_OS);

		// Besides returning strings, getSystemConfig pushes sample rate and buffer size to native
		// code, so the native audio parameters are set at this point.
		AudioHardwareInfo.SystemConfig sysConfig = AudioHardwareInfo.getSystemConfig(this);
		crashlytics.setCustomKey("AudioNativeSampleRate", sysConfig.nativeSampleRate);
		crashlytics.setCustomKey("AudioBurstSize", sysConfig.optimalFramesPerBurst);

		android.util.Log.i("AudioHardwareInfo", "Native Rate: " + sysConfig.nativeSampleRate + " Hz");
		android.util.Log.i("AudioHardwareInfo", "Burst Size: " + sysConfig.optimalFramesPerBurst + " frames");

		List<AudioHardwareInfo.DeviceInfo> devices = AudioHardwareInfo.getConnectedDevices(this);
		for (AudioHardwareInfo.DeviceInfo dev : devices) {
			// The name is padded to 20 characters to form the key, so two devices with the same
			// product name share a key and the later one overwrites the earlier value.
			String key = String.format("AudioHardwareInfo.DeviceInfo(%-20s)", dev.name);
			String value = String.format("Type: %-15s | Rates: %s", dev.type, dev.sampleRates);
			crashlytics.setCustomKey(key, value);
			android.util.Log.i("AudioHardwareInfo", dev.toString());
		}

		String audioInfo = getAudioInfo();
		crashlytics.setCustomKey("AudioInfo", audioInfo);
		android.util.Log.i("AudioHardwareInfo", "Audio Info: " + audioInfo);


		// Also kept in a field, so the Java side holds a reference to the manager handed to native
		// code.
		assetManager = getResources().getAssets();
		setAssetManager(assetManager);
		// Directories are registered after the asset manager and before share-log setup, in this
		// fixed order.
		setAppDirs();
		setAppInstanceShareLog();

	}

	/**
	 * Prefers the app-specific external files directory, which is null when shared storage is
	 * unavailable, and falls back to the internal files directory.
	 */
	private File getRootFileDir()
	{
		ContextWrapper contextWrapper = new ContextWrapper(this);
		File contextDir = contextWrapper.getExternalFilesDir(null);

		if (contextDir == null)
		{
			contextDir = contextWrapper.getFilesDir();
		}

		return contextDir;
	}

	private void setAppDirs()
	{
		File contextDir = getRootFileDir();
		if (contextDir == null)
			android.util.Log.e("App", "getRootFileDir Failed");
		// A trailing separator is appended so native code can concatenate file names directly onto
		// the directory.
		String dirName = contextDir.getPath() + "/";
		android.util.Log.d("App", "Setting user data dir: " + dirName);
		setUserDataDir(dirName);

		ContextWrapper contextWrapper = new ContextWrapper(this);
		// Returns one entry per storage volume, and entries can be null for unavailable volumes,
		// so the first non-null one is used and the rest are ignored.
		File[] contextDirs = contextWrapper.getExternalMediaDirs();

		if (contextDirs != null)
		{
			for (File element : contextDirs)
			{
				if (element == null)
					continue;
				String mediaDirName = element.getPath() + "/";
				setUserMediaDir(mediaDirName);
				break; // Only set the first one
			}

		}

		setDebugAppDirs();
	}

	private void setDebugAppDirs()
	{
		// Only non-retail builds get a debug data directory, and it points at the same root as the
		// user data directory.
		if(!Utils.IsRetailBuild())
		{
			File contextDir = getRootFileDir();
			String dirName = contextDir.getPath() + "/";
			setDebugUserDataDir(dirName);
		}
	}

	/**
	 * Returns null when neither the splash nor the main activity exists.
	 */
	public static Activity GetActivity()
	{
		// Prefer the splash activity while it exists, otherwise use the main activity.
		return (SplashActivity.Get() != null) ? SplashActivity.Get() : MainActivity.Get();
	}

	/**
	 * May be called from any thread. The work is posted to the current activity's UI thread. The
	 * extra keys must match the keys that KeyboardActivity.popupKeyboard reads.
	 */
	public void ShowKeyboard(final String text, final String title, final String hint, final boolean isHideText, final boolean isEmail, final boolean isForChat, final int inputLimit)
	{
		final Context context = this;

		final Activity activity = GetActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{				
				Intent intent = new Intent(context, KeyboardActivity.class);
				Bundle b = new Bundle();

				b.putString("text", text);
				b.putString("title", title);
				b.putString("hint", hint);
				b.putBoolean("isHideText", isHideText);
				b.putBoolean("isEmail", isEmail);
				b.putBoolean("isForChat", isForChat);
				b.putInt("inputLimit", inputLimit);

				intent.putExtras(b);
				// GetActivity is evaluated again inside the runnable, so if the splash activity
				// was replaced after posting, the current activity launches the keyboard.
				GetActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Posted to the UI thread because KeyboardActivity.HideKeyboard touches views and finishes the
	 * activity. It does nothing if no keyboard activity is alive.
	 */
	public void HideKeyboard()
	{
		final Activity activity = GetActivity();	
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (KeyboardActivity.instance != null)
				{
					KeyboardActivity.instance.HideKeyboard();
				}
			}
		});
	}

	/**
	 * Called by KeyboardActivity on Done/Send with the typed text, and on Back or a background tap
	 * with the initial text.
	 */
	public void NotifyKeyboardSubmit(String textInput)
	{
		// pass the submitted text back to native
		onKeyboardSubmit(textInput);
	}

	private native void onKeyboardSubmit(String textInput);

	public String GetUniqueDeviceId()
	{
		String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		android.util.Log.d("App", "GetUniqueDeviceId, deviceId: " + deviceId);
		return deviceId;
	}

	public void shareLog(int logIndex)
	{
		Utils.shareLog(logIndex);

	}

	public void shareAllLogs()
	{
		Utils.shareAllLogs();
	}

	/**
	 * The "user_id" key is routed to the crash reporter's user identifier instead of a custom key.
	 * Any other key is stored as a string custom key.
	 */
	public void setCrashKeyValue(String key, String value) throws RemoteException
	{
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		if ("user_id".equals(key))
		{
			crashlytics.setUserId(value);
			return;
		}

		crashlytics.setCustomKey(key, value);
	}

	public native void executeConsoleCommand(String command);

	public native Vector<String> getLogFiles();

	private native void setAssetManager(AssetManager assetManager);

	private native void setUserDataDir(String userDataDir);

	private native void setDebugUserDataDir(String userDataDir);

	private native void setUserMediaDir(String userMediaDir);

	/**
	 * Driven by KeyboardActivity lifecycle callbacks through handleLifecycle.
	 */
	public native void setKeyboardActive(boolean keyboardActive);

	private native void setAppInstanceShareLog();

	private native String getAudioInfo();
}
