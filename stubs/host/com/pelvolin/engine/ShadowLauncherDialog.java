// Part of the engine stand-in (see Engine): the launcher page's URL handler answers with the
// parts it got, joined.
package com.pelvolin.engine;

import com.pelvolin.warframemobile.LauncherDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(LauncherDialog.class)
public class ShadowLauncherDialog extends ShadowDialog {
    @Implementation
    protected String launcherWebViewHandler(String scheme, String host, int nPort, String path, String filename, String extension) {
        Engine.record("launcherWebViewHandler", scheme, host, nPort, path, filename, extension);
        return String.join("|", scheme, host, Integer.toString(nPort), path, filename, extension);
    }
}
