// Part of the engine stand-in (see Engine): MainActivity's native callbacks.
package com.pelvolin.engine;

import com.pelvolin.warframemobile.CatalogProductData;
import com.pelvolin.warframemobile.MainActivity;
import com.pelvolin.warframemobile.PurchaseData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback below only hands its name and arguments to Engine.record; MainActivity's own
 * methods don't run under this shadow.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    @Implementation
    public void QueryProductsCallback(boolean success, CatalogProductData[] catalogData, long contextPtr) {
        Engine.record("QueryProductsCallback", success, catalogData, contextPtr);
    }

    @Implementation
    public void PurchaseUpdatedCallback(int responseCode, PurchaseData[] purchaseData, long contextPtr) {
        Engine.record("PurchaseUpdatedCallback", responseCode, purchaseData, contextPtr);
    }

    @Implementation
    public void GoogleLoginCallback(boolean success, String idTokenOrError) {
        Engine.record("GoogleLoginCallback", success, idTokenOrError);
    }

    @Implementation
    public void NativeNetworkCallback(boolean connected, boolean isMeteredConnection) {
        Engine.record("NativeNetworkCallback", connected, isMeteredConnection);
    }

    @Implementation
    protected void initNativeCrashlytics() {
        Engine.record("initNativeCrashlytics");
    }
}
