// Part of the engine stand-in (see Engine): Utils' native methods.
package com.pelvolin.engine;

import com.pelvolin.warframemobile.BuildConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvolin.warframemobile.Utils")
public class ShadowUtils {
    /**
     * The index only reaches Engine.record; Utils' body doesn't run.
     */
    @Implementation
    protected static void AlertDialogButtonCallback(int index) {
        Engine.record("AlertDialogButtonCallback", index);
    }

    @Implementation
    protected static boolean isRetailBuild() {
        return "retail".equals(BuildConfig.BUILD_TYPE);
    }
}
