/*
 * Hosts a native game in a NativeActivity and gives native code Java-side services: gyroscope
 * readings it polls through getters, memory info, a blocking message box, Google sign-in, Play
 * Billing catalog queries and purchases, network state reports and Vulkan error reports to
 * Crashlytics. Native code reaches the live activity through the static Get() and calls its public
 * methods, and most asynchronous results return through the native callback methods. onCreate must
 * run first, because it sets the instance, the network request, the credential manager and the
 * billing client that later calls use. Product details cached by QueryProductsAsync are what
 * LaunchBillingFlow and purchase event reporting look up, so a product must be queried before it
 * can be bought.
 */
package com.pelvolin.warframemobile;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implements SensorEventListener so that it can receive gyroscope events itself; the listener is
 * registered and removed in enableMotionSensor.
 */
public class MainActivity extends NativeActivity implements SensorEventListener {
    static final String TAG = "Evolution-MainActivity";
    /**
     * Set in onCreate and not cleared in onDestroy, so Get() returns the most recently created
     * activity, or null before the first onCreate.
     */
    private static MainActivity instance = null;

    public static MainActivity Get() { return instance; }

    /**
     * Implemented in native code. The long context values are whatever the native caller handed to
     * the matching Java request, passed back unchanged so native code can pair each reply with its
     * request.
     */
    public native void QueryProductsCallback(boolean success, CatalogProductData[] catalogData, long contextPtr);
    /**
     * contextPtr is 0 when the report comes from QueryPurchasesAsync, and the value saved by
     * LaunchBillingFlow when it comes from a purchase flow update.
     */
    public native void PurchaseUpdatedCallback(int responseCode, PurchaseData[] purchaseData, long contextPtr);
    public native void GoogleLoginCallback(boolean success, String idTokenOrError);
    public native void NativeNetworkCallback(boolean connected, boolean isMeteredConnection);

    private native void initNativeCrashlytics();

    /**
     * Single-element array that serves as both the monitor messageboxShowMessageBox waits on and
     * the slot holding the chosen button id, where -1 means no button was chosen.
     */
    protected final int[] messageboxSelection = new int[1];

    /**
     * Holds registerListener's result, so it is true only while the gyroscope listener is actually
     * registered; it stops enableMotionSensor from registering twice.
     */
    private boolean isMotionSensorManagerRunning;
    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;
    /**
     * Latest angular speeds in radians per second, with signs adjusted for display rotation. They
     * keep their last values after the sensor stops and stay 0 if it never started.
     */
    private float gyroAngularSpeedX;
    private float gyroAngularSpeedY;
    private float gyroAngularSpeedZ;
    /**
     * Captured when the sensor starts so that onSensorChanged can check the display rotation for
     * every event.
     */
    private Display display;

    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;

    private BillingClient billingClient;
    /**
     * Product details from the last successful catalog query, keyed by product id. Every read and
     * write synchronizes on the map itself, because billing callbacks and methods called from
     * native code both use it.
     */
    private final Map<String,ProductDetails> productDetailsMap = new HashMap<>();
    private PurchasesUpdatedListener purchasesUpdatedListener;

    private CredentialManager credentialManager;
    private ConsoleReceiver consoleReceiver;

    /**
     * Static, so at most one Vulkan error is sent to Crashlytics for the whole process.
     */
    static boolean reportedVkError = false;
    /**
     * Server client id passed to the Sign in with Google option in PromptGoogleLogin.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Published before super.onCreate, which loads and starts the native side, so native code
        // calling Get() during startup already sees this activity.
        instance = this;
        // Built once and reused on every resume. It matches internet-capable networks on Wi-Fi or
        // cellular, and onResume needs it, so it must exist before the first onResume.
        networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        super.onCreate(savedInstanceState);

        initNativeCrashlytics();
        SingularManager.Init( this );
        // Starts gyroscope events at once. On a device with no gyroscope the readings stay 0 and
        // isMotionSensorRunning returns false.
        enableMotionSensor( true );

        // Only development builds listen for the RUN action. The receiver is registered as
        // exported so that the broadcast can come from outside the app, and onDestroy unregisters
        // it only when it was created.
        if ( BuildConfig.IS_DEV_BRANCH )
        {
            consoleReceiver = new ConsoleReceiver();
            registerReceiver(consoleReceiver, new IntentFilter("android.intent.action.RUN"), Context.RECEIVER_EXPORTED);
        }

        credentialManager = CredentialManager.create(this);

        // Lets the game draw into the display cutout area along the short edges of the screen.
        extendGameArea();
        hideNavigationBar();

        InitBilling();

        // Keep screen on
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    /**
     * Request code that onActivityResult matches for the all-files storage access screen.
     */
    static final int APP_STORAGE_ACCESS_REQUEST_CODE = 501;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The grant is read back from Environment.isExternalStorageManager rather than from
        // resultCode. Nothing beyond a log line happens in either case.
        if(requestCode == APP_STORAGE_ACCESS_REQUEST_CODE && Environment.isExternalStorageManager())
        {
            Log.d(TAG, "APP_STORAGE_ACCESS_REQUEST_CODE granted");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions asked for in game, such as the notification permission, answer here.
        Notifications.OnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the callback is registered only while the
        // activity is in the foreground and is never registered twice.
        getSystemService( ConnectivityManager.class ).unregisterNetworkCallback( networkCallback );
    }

    @Override
    protected void onResume()
    {
        // Registering delivers onCapabilitiesChanged for each matching network that already
        // exists, so native code gets the current state on every resume. If no network matches,
        // nothing is sent, and ForceCheckNetworkCapabilities can produce a reading instead.
        getSystemService( ConnectivityManager.class ).registerNetworkCallback( networkRequest, networkCallback );
        super.onResume();
    }

    @Override
    public void onDestroy ()
    {
        // Cleanup order: the console receiver is removed only if it was registered, then the
        // billing connection is closed.
        super.onDestroy();
        Log.d(TAG, "-------------> main onDestroy");
        if ( consoleReceiver != null )
        {
            unregisterReceiver( consoleReceiver );
        }
        if ( billingClient != null )
        {
            billingClient.endConnection();
        }
        // Ends the whole process, so a later launch starts fresh, with instance, reportedVkError
        // and all native state reset.
        System.exit( 0 );
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0..2] are angular speeds around the device's x, y and z axes.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroAngularSpeedX = event.values[0];
            gyroAngularSpeedY = event.values[1];
            gyroAngularSpeedZ = event.values[2];
            // flip axes to match the display rotation
            if (display != null && display.getRotation() == Surface.ROTATION_90) {
                gyroAngularSpeedX *= -1.0f;
                gyroAngularSpeedZ *= -1.0f;
            } else {
                gyroAngularSpeedY *= -1.0f;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Starts or stops gyroscope delivery and is safe to call repeatedly. Enabling does nothing
     * when already running, and leaves everything stopped when there is no sensor service or no
     * gyroscope. A failed registration leaves the running flag false, so a later call tries again.
     */
    public void enableMotionSensor(boolean enable) {
        if (enable) {
            if (isMotionSensorManagerRunning ) return; // already running
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) return;
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyroscopeSensor == null) {
                // Cleared so that a missing gyroscope leaves the same state as a stopped sensor.
                sensorManager = null;
                    return;
            }
            isMotionSensorManagerRunning = sensorManager.registerListener(
                    this,
                    gyroscopeSensor,
                    SensorManager.SENSOR_DELAY_GAME
            );
            display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        } else {
            // Stopping resets every sensor field except the angular speeds, which keep their last
            // values for the getters.
            if (sensorManager != null) sensorManager.unregisterListener(this);
            sensorManager = null;
            gyroscopeSensor = null;
            isMotionSensorManagerRunning = false;
            display = null;
        }
    }

    public boolean isMotionSensorRunning() {
        return isMotionSensorManagerRunning;
    }

    public float getGyroAngularSpeedX() {
        return gyroAngularSpeedX;
    }

    public float getGyroAngularSpeedY() {
        return gyroAngularSpeedY;
    }

    public float getGyroAngularSpeedZ() {
        return gyroAngularSpeedZ;
    }

    /**
     * Fills a new MemoryInfo on each call, so each caller gets a fresh snapshot. The fields only
     * hold the most recent one.
     */
    public ActivityManager.MemoryInfo GetMemoryInfo() {
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private void extendGameArea() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    /**
     * The flags are set together because setSystemUiVisibility replaces any earlier visibility
     * flags on the decor view instead of adding to them.
     */
    void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Asks Credential Manager for a Sign in with Google credential and returns at once. The
     * outcome arrives later through GoogleLoginCallback: true with the ID token, or false with an
     * error text for cancellation, an error or an unexpected credential type.
     */
    public void PromptGoogleLogin()
    {
        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        // The listener reports false to native code only if this signal is cancelled. The signal
        // is otherwise just handed to the request.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                Log.d(TAG, "CREDS Cancelled");
                GoogleLoginCallback(false, "Request cancelled");
            }
        });

        // Runs each callback directly on the thread that delivers it, with no hop to another
        // thread.
        Executor executor =  Runnable::run;

        credentialManager.getCredentialAsync(
                this,
                request,
                cancellationSignal,
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential cred = result.getCredential();
                        // Only a CustomCredential whose type is the Google ID token type is
                        // parsed. Any other credential is reported as a failure instead of being
                        // cast.
                        if ( (cred instanceof CustomCredential) &&
                            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType()) )
                        {
                            // Parses the credential's data bundle into a GoogleIdTokenCredential
                            // to get the token string.
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(cred.getData());
                            String idToken = googleIdTokenCredential.getIdToken();
                            GoogleLoginCallback(true, idToken);
                        } else {
                            GoogleLoginCallback(false, "Invalid credential type");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        Log.d(TAG, "CREDS Error:" + e.getMessage() );
                        GoogleLoginCallback(false, e.getMessage());
                    }
                }
        );
    }

    /**
     * Logs a view tree recursively, indenting four spaces per level. The argument must be a
     * ViewGroup because it is cast before anything else, and each Rect prints screen x and y
     * followed by width and height.
     */
    @Deprecated
    private void dumpViews(View view, String indent)
    {
        ViewGroup container = (ViewGroup)view;
        int loc[] = new int[2];
        container.getLocationOnScreen(loc);
        Rect bounds = new Rect(loc[0], loc[1], container.getWidth(), container.getHeight());

        Log.d(TAG, indent + "Group: " + container.toString() + " " + bounds.toString());
        for(int i = 0; i < container.getChildCount(); ++i) {
            View content = container.getChildAt(i);

            if ( content instanceof ViewGroup )
            {
                dumpViews( content, indent + "    " );
            }
            else
            {
                content.getLocationOnScreen(loc);
                Rect vbounds = new Rect(loc[0], loc[1], content.getWidth(), content.getHeight());

                Log.d(TAG, indent + "    View: " + content.toString() + " " + vbounds.toString());
            }
        }
    }

    /**
     * Depth-first search that logs each visited view and checks a group's children before the
     * group itself, so a FrameLayout nested inside another FrameLayout is returned first. Returns
     * null if the tree has none.
     */
    @Deprecated
    private FrameLayout findNativeActivityFrameLayout(View view, String indent)
    {
        if ( view instanceof ViewGroup )
        {
            ViewGroup container = (ViewGroup)view;
            Log.d( TAG, indent + "Group: " + container.toString());
            for(int i = 0; i < container.getChildCount(); ++i) {
                View content = container.getChildAt(i);

                FrameLayout result = findNativeActivityFrameLayout( content, indent + "    " );
                if ( result != null )
                {
                    return result;
                }
            }
        }

        if ( view instanceof FrameLayout )
        {
            Log.d( TAG, indent + "FrameLayout: " + view.toString() + " !!" );
            return (FrameLayout)view;
        }
        else
        {
            Log.d(TAG, indent + "View: " + view.toString());
        }

        return null;
    }

    /**
     * Shows a modal dialog and blocks the calling thread until it is dismissed, then returns the
     * chosen button's id. It must not be called on the UI thread, since the UI thread would then
     * be blocked before it could show the dialog. Returns -1 for mismatched arrays, an interrupted
     * wait or a dismissal with no button chosen.
     */
    public int messageboxShowMessageBox(final int flags, final String title, final String message, final int[] buttonFlags, final int[] buttonIds, final String[] buttonTexts, final int[] colors)
    {
        // Reset before anything else so that a stale id from an earlier dialog can never be
        // returned.
        messageboxSelection[0] = -1;

        // The three button arrays must have equal lengths, because index i of each describes the
        // same button. The colors array is not checked here.
        if ( buttonFlags.length != buttonIds.length || buttonIds.length != buttonTexts.length )
        {
            return -1;
        }

        final Bundle args = new Bundle();
        args.putInt("flags", flags);
        args.putString("title", title);
        args.putString("message", message);
        args.putIntArray("buttonFlags", buttonFlags);
        args.putIntArray("buttonIds", buttonIds);
        args.putStringArray("buttonTexts", buttonTexts);
        args.putIntArray("colors", colors);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageboxCreateAndShow(args);
            }
        });

        // Waits on the same monitor that the dialog's dismiss listener notifies. A button click
        // stores its id before calling dismiss, so the slot is already set when wait returns.
        synchronized(messageboxSelection){
            try {
                messageboxSelection.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
        }

        return messageboxSelection[0];
    }

    /**
     * Runs on the UI thread and builds a non-cancelable AlertDialog with the message above a
     * centered row of buttons. Each button stores its id and dismisses the dialog, which wakes the
     * thread waiting in messageboxShowMessageBox.
     */
    protected void messageboxCreateAndShow(Bundle args) {
        // unpack
        final String title = args.getString("title");
        final String message = args.getString("message");
        final int[] buttonFlags = args.getIntArray("buttonFlags");
        final int[] buttonIds = args.getIntArray("buttonIds");
        final String[] buttonTexts = args.getStringArray("buttonTexts");
        final int[] colors = args.getIntArray("colors");

        int backgroundColor = 0;
        int textColor = 0;
        int buttonTextColor = 0;
        int buttonBackgroundColor = 0;
        int buttonBackgroundColorFocus = 0;
        // When colors is given it needs at least five entries, in the order background, text,
        // button text, button background, focused button background. A value of 0 in any slot
        // keeps the default for that element.
        if ( colors != null )
        {
            backgroundColor = colors[0];
            textColor = colors[1];
            buttonTextColor = colors[2];
            buttonBackgroundColor = colors[3];
            buttonBackgroundColorFocus = colors[4];
        }

        // create dialog
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        final AlertDialog dialog = alertbox.create();

        dialog.setTitle(title);
        // Back presses and outside touches cannot close the dialog, so the normal way out is a
        // button, and the caller gets a real id.
        dialog.setCancelable(false);
        // Notifying on dismiss rather than on click means any dismissal releases the waiting
        // thread. If no button set an id, the caller sees -1.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(@NonNull DialogInterface dialogInterface) {
                synchronized(messageboxSelection){
                    messageboxSelection.notify();
                }
            }
        });

        // create message
        final TextView textMessage = new TextView(this);
        textMessage.setGravity(Gravity.CENTER);
        textMessage.setText(message);
        if ( textColor != 0 )
        {
            textMessage.setTextColor( textColor );
        }

        // create buttons
        final SparseArray<Button> mapping = new SparseArray<>(); // keyCode/button mapping
        final LinearLayout buttonBar = new LinearLayout(this);
        {
            // center buttons
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setGravity(Gravity.CENTER);

            // for each button in array
            for (int i = 0; i < buttonTexts.length; ++i)
            {
                final Button button = new Button(this);
                // wrap id as local,final variable to access it in a code block
                final int id = buttonIds[i];

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageboxSelection[0] = id;
                        dialog.dismiss();
                    }
                });

                // map behind button to KeyCode (1: return key default, 2: escape key default)
                if ( buttonFlags[i] != 0 )
                {
                    if ((buttonFlags[i] & 1) != 0) {
                        mapping.put(KeyEvent.KEYCODE_ENTER, button);
                    }
                    if ((buttonFlags[i] & 2) != 0) {
                        mapping.put(KeyEvent.KEYCODE_ESCAPE, button);
                    }
                }

                button.setText(buttonTexts[i]);
                if ( buttonTextColor != 0 )
                {
                    button.setTextColor( buttonTextColor );
                }
                if (buttonBackgroundColor != 0 )
                {
                    // Multiplying the existing background drawable by the color keeps its shape
                    // and states. Only a button with no background gets a flat color.
                    Drawable drawable = button.getBackground();
                    if ( drawable == null )
                    {
                        button.setBackgroundColor( buttonBackgroundColor );
                    }
                    else
                    {
                        drawable.setColorFilter(new BlendModeColorFilter(buttonBackgroundColor, BlendMode.MULTIPLY));
                    }
                }

                buttonBar.addView(button);
            }
        }

        // setup message and button
        final LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);

        vertical.addView(textMessage);
        vertical.addView(buttonBar);

        if ( backgroundColor != 0 )
        {
            vertical.setBackgroundColor( backgroundColor );
        }

        dialog.setView(vertical);

        // Mapped keys are consumed on both key down and key up, but the click fires only on
        // ACTION_UP, so one press clicks once. Unmapped keys fall through to the dialog's default
        // handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                Button button = mapping.get(keyCode);

                if ( button != null )
                {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        button.performClick();
                    }
                    return true;
                }

                return false;
            }
        });

        dialog.show();
    }


    /* ---------------------
    *   Game Store
    *---------------------*/

    private void SendSingularPurchaseEvent(Purchase purchase)
    {
        // Reports the purchase through SingularManager with the lowest one-time offer price of its
        // first product, taken from the cached details. Nothing is sent when the details are not
        // cached or there are no offers. The price is micros divided by one million, so 4990000
        // micros becomes 4.99 in that offer's currency.
        String productId = purchase.getProducts().get(0);
        ProductDetails pd;
        synchronized(productDetailsMap){
            pd = productDetailsMap.get(productId);
        }

        if ( pd == null )
        {
            Log.w(TAG, "Cannot find product details for purchase " + purchase);
            return;
        }

        String currencyCode = "";
        long bestMicros = -1;

        List<ProductDetails.OneTimePurchaseOfferDetails> offerList = pd.getOneTimePurchaseOfferDetailsList();
        for ( var offerDetail : offerList )
        {
            if ( bestMicros == -1 || bestMicros > offerDetail.getPriceAmountMicros() )
            {
                bestMicros = offerDetail.getPriceAmountMicros();
                currencyCode = offerDetail.getPriceCurrencyCode();
            }
        }

        if ( bestMicros != -1 )
        {
            SingularManager.PurchaseEvent( currencyCode, bestMicros / 1000000.0, purchase );
        }
    }

    /**
     * Asks the store for the app's one-time purchases and forwards them to native code with
     * context 0. Each purchase is also reported through SingularManager, but only when the
     * response code is OK. purchaseData stays null when the store returns no list.
     */
    public void QueryPurchasesAsync()
    {
        if ( billingClient == null )
        {
            Log.w(TAG, "Billing client null!");
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override public void onQueryPurchasesResponse(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
                Log.i(TAG, "QueryPurchasesAsync: res: " + result.toString() + " p: " + purchases.toString() );
                PurchaseData[] purchaseData = null;
                if(purchases != null){
                    int count = purchases.size();
                    purchaseData = new PurchaseData[count];
                    for( int i = 0; i < count; ++i )
                    {
                        Purchase p = purchases.get(i);
                        PurchaseData pdata = new PurchaseData();
                        pdata.purchaseToken = p.getPurchaseToken();
                        pdata.purchaseState = p.getPurchaseState();
                        pdata.isAcknowledged = p.isAcknowledged();
                        pdata.accountId = p.getAccountIdentifiers().getObfuscatedAccountId();
                        pdata.productId = p.getProducts().get(0); // Assuming only single product purchases
                        purchaseData[i] = pdata;

                        if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK )
                        {
                            SendSingularPurchaseEvent( p );
                        }
                    }
                }
                PurchaseUpdatedCallback(result.getResponseCode(), purchaseData, 0);
            }
        });
    }

    /**
     * Context of the purchase flow in progress. LaunchBillingFlow sets it, and the next purchase
     * update passes it on and resets it to 0. It holds one flow's context at a time.
     */
    private long purchaseContextPtr = 0;
    /**
     * Creates the billing client only once; later calls just log. The connection completes
     * asynchronously, and on success it queries existing purchases at once so native code learns
     * at startup about purchases already owned, including unacknowledged ones.
     */
    protected void InitBilling()
    {
        if ( purchasesUpdatedListener == null && billingClient == null )
        {
            purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
                    PurchaseData[] purchaseData = null;
                    if(purchases != null){
                        Log.i(TAG, "PurchasesUpdated: res: " + result.toString() + " p: " + purchases.toString() );
                        int count = purchases.size();
                        purchaseData = new PurchaseData[count];
                        for( int i = 0; i < count; ++i )
                        {
                            Purchase p = purchases.get(i);
                            PurchaseData pdata = new PurchaseData();
                            pdata.purchaseToken = p.getPurchaseToken();
                            pdata.purchaseState = p.getPurchaseState();
                            pdata.isAcknowledged = p.isAcknowledged();
                            pdata.accountId = p.getAccountIdentifiers().getObfuscatedAccountId();
                            pdata.productId = p.getProducts().get(0); // Assuming only single product purchases
                            purchaseData[i] = pdata;

                            if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK )
                            {
                                SendSingularPurchaseEvent( p );
                            }
                        }
                    }
                    // Reset right after use, so a later update with no launched flow, such as one
                    // the store sends on its own, reaches native code with context 0.
                    PurchaseUpdatedCallback(result.getResponseCode(), purchaseData, purchaseContextPtr);
                    purchaseContextPtr = 0;
                }
            };

            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    if (result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "BillingClient ready.");
                        QueryPurchasesAsync();
                    } else {
                        Log.e(TAG, "Billing connection failed: " + result.getDebugMessage());
                        Log.e(TAG, "Billing response code: " + result.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "Billing Service connection lost.");
                }
            });

            Log.w(TAG, "Billing initialized!");
        }
        else
        {
            Log.w(TAG, "Billing client already initialized!");
        }
    }

    /**
     * Formats micros as a currency string in the device locale. For example, 12990000 micros with
     * USD gives 12.99, shown as $12.99 in a US locale. A code that Currency does not recognise
     * falls back to the number with two decimals followed by the code as given.
     */
    public String FormatFullPrice(long listPriceMicros, String currency)
    {
        double listPriceD = listPriceMicros / 1000000.0;

        NumberFormat format = NumberFormat.getCurrencyInstance( Locale.getDefault() );
        try
        {
            format.setCurrency( Currency.getInstance(currency) );
        }
        catch(IllegalArgumentException e)
        {
            return String.format( java.util.Locale.getDefault(), "%.2f %s",
                    listPriceD, currency );
        }

        return format.format( listPriceD );
    }

    /**
     * Fetches details for one-time products, replaces the cache with what came back, and sends
     * native code one CatalogProductData per returned product together with queryContextPtr. On
     * failure success is false and the data is null, and when no products come back the data is
     * also null. The billing client from InitBilling must already exist.
     */
    public void QueryProductsAsync(String[] productIds, long queryContextPtr) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(final String id : productIds)
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult queryProductDetailsRes){
                boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                CatalogProductData[] outputData = null;
                if(success){

                    List<ProductDetails> productDetailsList = queryProductDetailsRes.getProductDetailsList();
                    int productDetailsCount =  productDetailsList.size();

                    if(productDetailsCount > 0)
                        outputData = new CatalogProductData[productDetailsList.size()];

                    // The cache is cleared before it is refilled, so products missing from this
                    // reply can no longer be bought through LaunchBillingFlow or priced for
                    // purchase events.
                    synchronized(productDetailsMap)
                    {
                        productDetailsMap.clear();
                        for(int i = 0; i < productDetailsCount; ++i)
                        {
                            ProductDetails pd = productDetailsList.get(i);
                            productDetailsMap.put(pd.getProductId(), pd);
                        }
                    }

                    for(int i = 0; i < productDetailsCount; ++i)
                    {
                            ProductDetails pd = productDetailsList.get(i);
                            Log.w(TAG, "Queried ProductId: " + pd.toString());

                            CatalogProductData data = new CatalogProductData();
                            data.productId = pd.getProductId();
                            boolean isFirst = true;

                            List<ProductDetails.OneTimePurchaseOfferDetails> offerList = pd.getOneTimePurchaseOfferDetailsList();
                            for ( var offerDetail : offerList )
                            {
                                // Keeps the cheapest offer. With offers of 4990000 and 2990000
                                // micros, the second wins. Its list price, formatted price and
                                // currency describe the product.
                                if ( isFirst || data.listPriceMicros > offerDetail.getPriceAmountMicros() )
                                {
                                    isFirst = false;
                                    data.listPriceMicros = offerDetail.getPriceAmountMicros();
                                    data.listPriceFormatted = offerDetail.getFormattedPrice();
                                    data.currencyCode = offerDetail.getPriceCurrencyCode();

                                    // A full price appears only on a discounted offer. Without
                                    // one, the base price equals the list price. With one, for
                                    // example a full price of 4990000 against a list price of
                                    // 2990000, the base price is 4990000 and is formatted here,
                                    // because the offer supplies no formatted string for it.
                                    if( offerDetail.getFullPriceMicros() == null)
                                    {
                                        data.basePriceMicros = data.listPriceMicros;
                                        data.basePriceFormatted = data.listPriceFormatted;
                                    }
                                    else
                                    {
                                        data.basePriceMicros = offerDetail.getFullPriceMicros();
                                        data.basePriceFormatted  = FormatFullPrice( offerDetail.getFullPriceMicros(), offerDetail.getPriceCurrencyCode() );
                                    }
                                }
                            }

                            outputData[i] = data;
                    }

                    // Log products the store couldn't return
                    List<UnfetchedProduct> unfetchedProductList = queryProductDetailsRes.getUnfetchedProductList();
                    for( var it : unfetchedProductList )
                    {
                        Log.w(TAG, "Unfetched product: " + it.toString());
                    }
                }
                else
                {
                    Log.e(TAG, "Product details query failed. " + result.toString() );
                }
                QueryProductsCallback(success, outputData, queryContextPtr);
            }
        });
    }

    /**
     * Opens the store purchase screen for a cached product and returns the launch response code at
     * once. The real outcome arrives later in onPurchasesUpdated together with purchaseContext. If
     * the product is not cached it returns ERROR and leaves purchaseContextPtr untouched, so
     * QueryProductsAsync must have returned the product first.
     */
    public int LaunchBillingFlow(String productId, String obfuscatedId, long purchaseContext)
    {
        ProductDetails pd;
        synchronized(productDetailsMap){
            pd = productDetailsMap.get(productId);
        }

        if ( pd == null )
        {
            Log.e(TAG, "Cannot launch billing flow: ProductDetails not found for productId: " + productId);
            return BillingClient.BillingResponseCode.ERROR;
        }

        purchaseContextPtr = purchaseContext;

        // The cheapest offer's token is chosen, matching the price shown by QueryProductsAsync.
        // Without any offer, the parameters are built with no token.
        String useOffer = null;
        long bestMicros = -1;
        List<ProductDetails.OneTimePurchaseOfferDetails> offerList = pd.getOneTimePurchaseOfferDetailsList();
        for ( var offerDetail : offerList ) {
            if ( bestMicros == -1 || bestMicros > offerDetail.getPriceAmountMicros() )
            {
                bestMicros = offerDetail.getPriceAmountMicros();
                useOffer = offerDetail.getOfferToken();
            }
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

        if ( useOffer != null )
        {
            productDetailsParamsList = List.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd)
                            .setOfferToken(useOffer)
                            .build()
            );
        }
        else
        {
            productDetailsParamsList = List.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd)
                            .build()
            );
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(obfuscatedId)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.Get(), billingFlowParams);
        Log.w(TAG, "Billing flow launched: " + billingResult.toString());
        return billingResult.getResponseCode();
    }

    /* ---------------------
    *   Misc
    *---------------------*/

    public void OpenSettings()
    {
        // Opens the system settings home screen. Request code 0 has no handling in
        // onActivityResult.
        Intent intent = new Intent( Settings.ACTION_SETTINGS );
        startActivityForResult( intent, 0 );
    }

    /* ---------------------
    *   Network
    *---------------------*/

    private NetworkRequest networkRequest;

    /**
     * Reads the active network's capabilities on demand and reports them exactly as the callback
     * does. If the manager, active network or capabilities are missing, it reports not connected
     * and not metered.
     */
    public void ForceCheckNetworkCapabilities()
    {
        Log.d(TAG, "Net capability ForceCheckNetworkCapabilities");

        ConnectivityManager mgr = getSystemService( ConnectivityManager.class );

        if ( mgr != null )
        {
            Log.d(TAG, "Net capability connectivity manager");
            Network network = mgr.getActiveNetwork();
            if ( network != null )
            {
                Log.d(TAG, "Net capability network");
                NetworkCapabilities capabilities = mgr.getNetworkCapabilities( network );

                if ( capabilities != null )
                    {
                    // Metered means the NOT_METERED capability is absent. Connected needs both
                    // INTERNET and VALIDATED, so a Wi-Fi network that has not yet passed
                    // validation reports false, and a validated unmetered one reports (true,
                    // false).
                    boolean isMetered = !capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_NOT_METERED );
                    boolean isConnected = capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ) &&  capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
                    Log.d(TAG, "Net capability forced: Internet: " + isConnected + ", Metered: " + isMetered);
                    NativeNetworkCallback( isConnected, isMetered );
                    return;
                }
            }
        }

        Log.d(TAG, "Net capability: No active network" );
        NativeNetworkCallback( false, false );
    }

    /**
     * onAvailable and onLost only call super. Native code hears only from onCapabilitiesChanged.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network){
                    super.onAvailable(network);

                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
        {
            super.onCapabilitiesChanged(network, capabilities);

            // Same rules as in ForceCheckNetworkCapabilities, so a callback report and a forced
            // check agree for the same capabilities.
            boolean isMetered = !capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_NOT_METERED );
            boolean isConnected = capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ) &&  capabilities.hasCapability( NetworkCapabilities.NET_CAPABILITY_VALIDATED );
            Log.d(TAG, "Net capability changed: Internet: " + isConnected + ", Metered: " + isMetered);
            NativeNetworkCallback( isConnected, isMetered );
        }
    };

    /* ---------------------
    *   Debug/crashlytics
    *---------------------*/

    public void ReportVkError( String expr, String filename, int line, String errStr, String[] backtrace )
    {
        // Only the first Vulkan error in the process gets through. Later ones return here without
        // even logging.
        if ( reportedVkError )
        {
            return;
        }

        Log.e( TAG, "Vulkan Error: " + filename + ":" + Integer.toString(line) + ": '" + expr + "' VkResult = " + errStr  );
        Exception exc = new Exception( "Vulkan Error: " + errStr );
        // Replaces the Java stack, which would point at this method, with a single frame built
        // from the native location: the error string as the class, the failing expression as the
        // method, and the file and line of the call, so the report shows where the native error
        // happened.
        exc.setStackTrace( new StackTraceElement[]{ new StackTraceElement( errStr, expr, filename, line ) } );

        // Custom keys carry the full details, with the native backtrace joined one frame per line.
        CustomKeysAndValues kv = new CustomKeysAndValues.Builder()
        .putString("VkErrorExpression", expr)
            .putString("VkErrorFile", filename)
            .putInt("VkErrorLine", line)
            .putString("VkErrorResult", errStr)
            .putString("VkErrorBacktrace", String.join("\n", backtrace))
            .build();

        FirebaseCrashlytics.getInstance().recordException( exc, kv );
        // Set only after recording, so an exception thrown while building the report leaves the
        // next error still able to report.
        reportedVkError = true;
    }
}
