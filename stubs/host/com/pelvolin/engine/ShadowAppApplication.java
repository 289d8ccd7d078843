// Part of the engine stand-in (see Engine): AppApplication's native methods.
package com.pelvolin.engine;

import android.content.res.AssetManager;

import com.pelvolin.warframemobile.AppApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

@Implements(AppApplication.class)
public class ShadowAppApplication extends ShadowApplication {
    @Implementation
    protected void onKeyboardSubmit(String textInput) {
        Engine.record("onKeyboardSubmit", textInput);
    }

    @Implementation
    public void executeConsoleCommand(String command) {
        Engine.record("executeConsoleCommand", command);
    }

    /** The engine's logs in the user data dir: the current "*.log" and the older "*.log.N". */
    @Implementation
    public Vector<String> getLogFiles() {
        Vector<String> logs = new Vector<>();
        File[] files = new File(Engine.userDataDir).listFiles((dir, name) -> name.matches(".*\\.log(\\.\\d+)?"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files)
                logs.add(file.getPath());
        }
        return logs;
    }

    @Implementation
    protected void setAssetManager(AssetManager assetManager) {
        Engine.record("setAssetManager", assetManager);
    }

    @Implementation
    protected void setUserDataDir(String userDataDir) {
        Engine.userDataDir = userDataDir;
        Engine.record("setUserDataDir", userDataDir);
    }

    @Implementation
    protected void setDebugUserDataDir(String userDataDir) {
        Engine.record("setDebugUserDataDir", userDataDir);
    }

    @Implementation
    protected void setUserMediaDir(String userMediaDir) {
        Engine.record("setUserMediaDir", userMediaDir);
    }

    @Implementation
    public void setKeyboardActive(boolean keyboardActive) {
        Engine.record("setKeyboardActive", keyboardActive);
    }

    @Implementation
    protected void setAppInstanceShareLog() {
        Engine.record("setAppInstanceShareLog");
    }

    @Implementation
    protected String getAudioInfo() {
        return "rate " + Engine.sampleRate + " Hz, burst " + Engine.framesPerBurst + " frames";
    }
}
