// Part of the device stand-in (see Host): Robolectric lists every file below an asset folder by
// its relative path, where a device lists the folder's own entries, files and folders alike. This
// shadow answers as a device does, so code that walks the assets folder by folder runs as there.
package com.pelvolin.engine;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class ShadowDeviceAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (files == null)
            return null;
        Set<String> entries = new LinkedHashSet<>();
        for (String file : files)
            entries.add(file.contains("/") ? file.substring(0, file.indexOf('/')) : file);
        return entries.toArray(new String[0]);
    }
}
