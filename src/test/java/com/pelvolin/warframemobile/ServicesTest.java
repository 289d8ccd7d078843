/*
 * Checks the services that MainActivity and Utils connect the engine to: the privacy choices and
 * events of SingularManager, the Play Billing catalog, purchase launch and purchase updates,
 * Google sign-in through the credentials library, network state and app review. The outside
 * libraries are replaced in place: a Mockito BillingClient is put into MainActivity's
 * billingClient field, a credential provider is registered through service meta-data, network
 * capabilities and callbacks come from Robolectric's ConnectivityManager shadow, and one test
 * shadows the review factory. Results are read from the engine's recorded callbacks, the Singular
 * log and the stored preferences.
 */
package com.pelvolin.warframemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executor;

/** Jobs 6, 7, 8, 9 and 15: privacy and attribution, store, sign-in, network state, app review. */
public class ServicesTest extends AppTestBase {
    @Test
    public void privacyChoicesAreKeptAndAppliedToTheSdk() throws Exception {
        // After launch, tracking is on and data sharing is off, and the SDK is told that sharing
        // is limited.
        launch();
        assertTrue(SingularManager.GetTrackingPref());
        assertFalse(SingularManager.GetDataSharingPref());
        assertTrue(log("Singular").contains("data sharing limited: true"));

        // Choices are kept in the privacy preferences as dataSharing and trackingConsent, and
        // turning tracking off also stops the SDK.
        SingularManager.EnableDataSharing(true);
        SingularManager.EnableTracking(false);
        SharedPreferences privacy = app().getSharedPreferences("privacy", Context.MODE_PRIVATE);
        assertTrue(privacy.getBoolean("dataSharing", false));
        assertFalse(privacy.getBoolean("trackingConsent", true));
        assertTrue(log("Singular").contains("tracking stopped"));
        // Tracking is turned back on before the event, so level_up is expected in the log.
        SingularManager.EnableTracking(true);
        SingularManager.SendEvent("level_up");
        assertTrue(log("Singular").contains("event level_up"));

        // The first call returns true and shows the dialog; the second returns false.
        assertTrue(SingularManager.ShowStartupDialog("Privacy", "We measure installs.", "Settings", "OK"));
        assertEquals("Privacy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(SingularManager.ShowStartupDialog("Privacy", "We measure installs.", "Settings", "OK"));
    }

    @Test
    public void anUnusableSdkKeepsNoChoiceAndGetsNoEvent() throws Exception {
        launch();
        // Marks the SDK unusable: choices are then not kept, revenue is not sent, and the startup
        // dialog call returns true each time.
        ReflectionHelpers.setStaticField(SingularManager.class, "mCanBeUsed", false);
        SingularManager.EnableTracking(false);
        assertTrue(SingularManager.GetTrackingPref());
        SingularManager.PurchaseEvent("USD", 4.99, "order");
        assertFalse(log("Singular").contains("revenue"));
        assertTrue(SingularManager.ShowStartupDialog("Privacy", "Text", "Settings", "OK"));
        assertTrue(SingularManager.ShowStartupDialog("Privacy", "Text", "Settings", "OK"));
    }

    /**
     * Wraps a response code in a BillingResult.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** An in-app product as the store describes it; each offer is micros, price text, currency, token, full price micros or null. */
    private static ProductDetails product(String id, Object[]... offers) throws Exception {
        // Builds the offers list as JSON, leaving out fullPriceMicros when the offer gives null.
        StringBuilder list = new StringBuilder();
        for (Object[] offer : offers)
            list.append(list.length() == 0 ? "" : ",").append(String.format(
                    "{\"priceAmountMicros\":%d,\"formattedPrice\":\"%s\",\"priceCurrencyCode\":\"%s\",\"offerIdToken\":\"%s\"%s}",
                    offer[0], offer[1], offer[2], offer[3], offer[4] == null ? "" : ",\"fullPriceMicros\":" + offer[4]));
        // The JSON is handed to the private String constructor of ProductDetails through
        // reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + id
                + "\",\"name\":\"" + id + "\",\"description\":\"\",\"skuDetailsToken\":\"token\",\"oneTimePurchaseOfferDetailsList\":[" + list + "]}");
    }

    /**
     * A purchased, unacknowledged order of the product, with purchase-token as its token and
     * account-9 as its account id.
     */
    private static Purchase purchase(String productId) throws Exception {
        return new Purchase("{\"orderId\":\"order-1\",\"productId\":\"" + productId + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"purchase-token\",\"obfuscatedAccountId\":\"account-9\",\"acknowledged\":false}", "signature");
    }

    /** The store stands in as the test's own client, answering with the products that the test sets. */
    private static BillingClient storeWith(MainActivity main, int code, ProductDetails... products) {
        // The mock replaces MainActivity's billingClient field so that the app's store calls reach
        // it; product queries are answered at once, on the calling thread, with the given code and
        // products.
        BillingClient store = mock(BillingClient.class);
        ReflectionHelpers.setField(main, "billingClient", store);
        doAnswer(call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(code),
                    QueryProductDetailsResult.create(List.of(products), List.of()));
            return null;
        }).when(store).queryProductDetailsAsync(any(), any());
        return store;
    }

    @Test
    public void catalogLaunchAndPurchasesReachTheEngine() throws Exception {
        MainActivity main = launch().get();
        // platinum has two offers, 4.99 over 9.99 and 2.99 over 5.99; bundle has one offer with no
        // full price.
        BillingClient store = storeWith(main, BillingResponseCode.OK,
                product("platinum", new Object[] {4990000L, "$4.99", "USD", "offer-b", 9990000L}, new Object[] {2990000L, "$2.99", "USD", "offer-a", 5990000L}),
                product("bundle", new Object[] {1990000L, "1,99 €", "EUR", "offer-c", null}));
        // 77 is the request id, handed back as the third callback argument.
        Utils.QueryProductsAsync(new String[] {"platinum", "bundle"}, 77L);
        Object[] answer = engine("QueryProductsCallback");
        assertEquals(true, answer[0]);
        assertEquals(77L, answer[2]);
        CatalogProductData[] catalog = (CatalogProductData[]) answer[1];
        // The cheaper offer wins: the list price is 2990000 micros, shown as $2.99, and its full
        // price of 5990000 becomes the base, formatted by the app as $5.99.
        assertEquals(2990000L, catalog[0].listPriceMicros);
        assertEquals("$2.99", catalog[0].listPriceFormatted);
        assertEquals("USD", catalog[0].currencyCode);
        assertEquals(5990000L, catalog[0].basePriceMicros);
        assertEquals("$5.99", catalog[0].basePriceFormatted);
        // With no full price, the base falls back to the list price, 1990000 micros, and keeps the
        // store's text 1,99 €.
        assertEquals(1990000L, catalog[1].basePriceMicros);
        assertEquals("1,99 €", catalog[1].basePriceFormatted);

        when(store.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK));
        assertEquals(BillingResponseCode.OK, Utils.LaunchBillingFlow("platinum", "account-9", 55L));
        ArgumentCaptor<BillingFlowParams> params = ArgumentCaptor.forClass(BillingFlowParams.class);
        // Captures the launch parameters to read back the offer token, which is expected to be
        // offer-a, the cheaper offer.
        verify(store).launchBillingFlow(any(), params.capture());
        assertEquals("offer-a", ((BillingFlowParams.ProductDetailsParams) params.getValue().zzk().get(0)).zzb());
        // A product that was not in the last catalog answer cannot be launched and gives ERROR.
        assertEquals(BillingResponseCode.ERROR, Utils.LaunchBillingFlow("never-queried", "account-9", 56L));

        PurchasesUpdatedListener updates = ReflectionHelpers.getField(main, "purchasesUpdatedListener");
        // The update is expected to carry the product, account and token, plus 55, the request id
        // of that product's launch, and to send revenue at the chosen offer's 2.99 USD.
        updates.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase("platinum")));
        Object[] update = engine("PurchaseUpdatedCallback");
        assertEquals(BillingResponseCode.OK, update[0]);
        PurchaseData bought = ((PurchaseData[]) update[1])[0];
        assertEquals("platinum", bought.productId);
        assertEquals("account-9", bought.accountId);
        assertEquals("purchase-token", bought.purchaseToken);
        assertEquals(55L, update[2]);
        assertTrue(log("Singular").contains("revenue 2.99 USD"));
        // A cancelled update with no purchases still calls back, with request id 0.
        updates.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertEquals(0L, engine("PurchaseUpdatedCallback")[2]);

        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(BillingResponseCode.OK), List.of(purchase("bundle")));
            return null;
        }).when(store).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
        // Purchases found by a query come through the same callback with request id 0, and their
        // revenue uses the bundle's 1.99 EUR.
        Utils.QueryPurchasesAsync();
        assertEquals("bundle", ((PurchaseData[]) engine("PurchaseUpdatedCallback")[1])[0].productId);
        assertEquals(0L, engine("PurchaseUpdatedCallback")[2]);
        assertTrue(log("Singular").contains("revenue 1.99 EUR"));
    }

    @Test
    public void aFailedQueryAnswersNoCatalogAndUnknownCurrenciesKeepTheirCode() throws Exception {
        MainActivity main = launch().get();
        // The store answers SERVICE_UNAVAILABLE with no products.
        storeWith(main, BillingResponseCode.SERVICE_UNAVAILABLE);
        Utils.QueryProductsAsync(new String[] {"platinum"}, 9L);
        Object[] answer = engine("QueryProductsCallback");
        // The callback is expected to say false, pass no catalog and keep the request id 9.
        assertEquals(false, answer[0]);
        assertNull(answer[1]);
        assertEquals(9L, answer[2]);
        // An unknown currency code is written after the amount: 12500000 micros is 12.50, giving
        // 12.50 XYZ.
        assertEquals("12.50 XYZ", main.FormatFullPrice(12500000L, "XYZ"));
    }

    /** Google's credential provider, stood in for by what the test hands it to answer. */
    public static final class GoogleProvider implements CredentialProvider {
        /**
         * Set by the test before each prompt: when error is set it goes to onError, otherwise
         * response goes to onResult.
         */
        static GetCredentialResponse response;
        static GetCredentialException error;

        /**
         * The credentials library creates the provider from the class name in the service
         * meta-data, handing it a Context.
         */
        public GoogleProvider(Context context) {}

        @Override
        public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            // The answer goes through the caller's executor, so the test idles the main looper
            // after each prompt before reading the result.
            executor.execute(() -> {
                if (error != null)
                    callback.onError(error);
                else
                    callback.onResult(response);
            });
        }

        @Override
        public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                       CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {}

        @Override
        public boolean isAvailableOnDevice() {
            return true;
        }

        @Override
        public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                      CredentialManagerCallback<Void, ClearCredentialException> callback) {}
    }

    @Test
    public void googleSignInAnswersTheIdTokenOrWhyNot() throws Exception {
        // Before launch there is no MainActivity, so the prompt does nothing and the engine hears
        // nothing.
        Utils.PromptGoogleLogin();
        assertNull("no MainActivity, nothing asked", engine("GoogleLoginCallback"));

        // With the platform credential service marked unavailable, the credentials library uses
        // the provider named in the service meta-data, here GoogleProvider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = app().getPackageName();
        service.name = "GoogleCredentialService";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleProvider.class.getName());
        shadowOf(app().getPackageManager()).addOrUpdateService(service);
        launch();

        GoogleProvider.error = null;
        GoogleProvider.response = new GetCredentialResponse(new GoogleIdTokenCredential.Builder().setId("player@example.com").setIdToken("id-token-1").build());
        Utils.PromptGoogleLogin();
        idle();
        // A Google ID token credential gives true and the token.
        assertEquals(List.of(true, "id-token-1"), List.of(engine("GoogleLoginCallback")));

        GoogleProvider.response = new GetCredentialResponse(new PasswordCredential("player", "secret"));
        Utils.PromptGoogleLogin();
        idle();
        // Any other credential type gives false with Invalid credential type.
        assertEquals(List.of(false, "Invalid credential type"), List.of(engine("GoogleLoginCallback")));

        GoogleProvider.error = new GetCredentialCancellationException("closed by the player");
        Utils.PromptGoogleLogin();
        idle();
        // An error gives false with the error's message.
        assertEquals(List.of(false, "closed by the player"), List.of(engine("GoogleLoginCallback")));
    }

    /**
     * Builds capabilities holding exactly the listed flags.
     */
    private static NetworkCapabilities capabilities(int... capabilities) {
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities)
            shadowOf(network).addCapability(capability);
        return network;
    }

    @Test
    public void networkStateFollowsTheCapabilities() throws Exception {
        var main = launch();
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        // Validated internet without metering is reported as connected and not metered: true,
        // false.
        Utils.ForceCheckNetworkCapabilities();
        assertEquals(List.of(true, false), List.of(engine("NativeNetworkCallback")));

        // Internet that is not validated is no connection; without NOT_METERED it is metered.
        NetworkCapabilities unvalidated = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The app is expected to have registered exactly one network callback, which the test then
        // calls directly.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onCapabilitiesChanged(network, unvalidated);
        assertEquals(List.of(false, true), List.of(engine("NativeNetworkCallback")));

        // With no active network info, a forced check reports false, false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Utils.ForceCheckNetworkCapabilities();
        assertEquals(List.of(false, false), List.of(engine("NativeNetworkCallback")));
        // Pausing MainActivity is expected to unregister the callback.
        main.pause();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void reviewProgressIsKeptAndAMissingStoreIsLogged() throws Exception {
        // The clock is moved a year ahead, so with no review time stored, the time since the last
        // review is at least 365 * 24 * 3600 = 31536000 seconds.
        ShadowSystemClock.advanceBy(Duration.ofDays(365));
        launch();
        Utils.SetAppReviewProgress(3);
        assertEquals(3, Utils.GetAppReviewProgress());
        assertTrue(Utils.GetTimeSinceLastAppReview() >= 365 * 24 * 3600);
        // Storing the review time now and advancing 90 s gives about 90 seconds, within one.
        Utils.SetLastAppReviewTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        assertEquals(90.0, Utils.GetTimeSinceLastAppReview(), 1.0);

        // Without the shadow, the real review manager fails; the loop polls up to 100 times, 50 ms
        // apart, until the error from its task is logged.
        Utils.PromptGoogleReview();
        for (int i = 0; i < 100 && !log("Evolution-Utils").contains("Review error"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(log("Evolution-Utils"), log("Evolution-Utils").contains("ERROR CODE: -1"));
    }

    /** The review service stood in for by the library's own fake manager, which fails a launch for another review info. */
    @Implements(ReviewManagerFactory.class)
    public static final class ShadowReviewManagerFactory {
        /**
         * The task of the latest launchReviewFlow, which the test reads to see that the launch
         * succeeded.
         */
        static Task<Void> launched;

        @Implementation
        public static ReviewManager create(Context context) {
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                    // Passes the call on to the library's FakeReviewManager and keeps the task it
                    // returns.
                    return launched = super.launchReviewFlow(activity, reviewInfo);
                }
            };
        }
    }

    /**
     * Robolectric shadows only classes in instrumented packages, so the review package is listed
     * for the factory shadow to apply.
     */
    @Test
    @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = "com.google.android.play.core.review")
    public void reviewFlowIsRequested() throws Exception {
        launch();
        Utils.PromptGoogleReview();
        idle();
        // Expects the review info to be logged and the flow launched with it to succeed.
        assertTrue(log("Evolution-Utils"), log("Evolution-Utils").contains("Review Info: "));
        assertTrue(ShadowReviewManagerFactory.launched.isSuccessful());
    }
}
