/*
 * Talks to Play's billing service through a bound binder. startSetup binds, and its listener
 * learns whether in-app billing is supported; launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync then call the bound mService. A single mAsyncOperation slot, guarded by the
 * object's lock, admits one operation at a time. The purchase flow keeps the slot until
 * handleActivityResult receives the matching request code. Query and consume run on a new thread
 * each and free the slot through finishAsync before their listener is posted to the main thread;
 * dispose unbinds, but refuses while the slot is taken.
 */
package org.cocos2dx.javascript.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/** Google Play's In-app Billing service (version 3) for in-app products, one operation at a time; listeners run on the main thread. */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * This class's own codes are negative, so they can't be taken for one of Play's codes, which
     * are zero or above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    /**
     * Async listeners are posted here, so they run on the main thread even though their work ran
     * on a worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected sets it, and again after a disconnect or dispose; the
     * purchase, query and consume calls dereference it, so setup must have connected first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mDebugLog;
    /**
     * Name of the running operation, or null when idle; it only appears in log and exception text.
     */
    private String mAsyncOperation;
    /**
     * Set only once the buy screen has been launched, and cleared when it is answered or fails, so
     * a non-null mPurchaseListener means a purchase is waiting for handleActivityResult.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** Purchases are handed on with their signatures, so base64PublicKey may be null: no check is made here. */
    public IabHelper(Context context, String base64PublicKey) {
        // bindService and unbindService both go through this one application context, since
        // unbinding needs the context that bound.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Android runs these callbacks on the main thread, so the setup listener is called there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder gives null here, which the next lines report as code 3, billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service gave no binder."));
                    return;
                }
                try {
                    // Any code but 0 goes to the listener unchanged; for example, 3 gives the
                    // message "Billing v3 is not supported. (response: 3)" and isSuccess() false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup."));
                }
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5 and later refuse to bind a service from an implicit intent, so the Play Store
        // package is named.
        intent.setPackage("com.android.vending");
        // False means nothing matched the intent; the listener is then called at once, on the
        // caller's thread, and no connection callback follows.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
            }
        }
        // Unbinding happens outside the lock; with mServiceConn set to null afterwards, a second
        // dispose skips the unbind.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Throws before touching anything if another operation is open; on success the slot stays
        // taken until the purchase screen's answer or a failure below.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData goes to Play as the developer payload, which comes back inside the
            // purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored before the screen starts, so that
                // handleActivityResult can tell its own answer from other results.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The answer comes back through the activity's onActivityResult, which has to pass
                // it on to handleActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Play's code is kept; for example, 7 for a product already owned reaches the listener
            // as a failure with code 7.
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException | RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase flow: " + e);
        }
        // The slot is freed before the listener runs, so the listener may start another purchase;
        // here the listener runs synchronously on the caller's thread, unlike the async
        // operations.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Hands the purchase screen's answer to the pending purchase; false when requestCode is not its. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Leaves all state untouched when the code isn't the pending one, or when nothing is
        // pending, such as for a second answer to the same screen.
        if (listener == null || requestCode != mRequestCode) {
            return false;
        }
        // Cleared before the listener runs, so that the listener can start the next purchase.
        mPurchaseListener = null;
        flagEndAsync();
        // A null intent counts as -1002; an intent without extras gives a null bundle, which
        // getResponseCode reads as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // Both must hold. RESULT_CANCELED with RESPONSE_CODE 1 goes to the else branch with code
        // 1, and a non-OK result whose code still reads 0 is reported as 1, user canceled.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                // Builds the purchase from the screen's JSON and signature; if parsing fails, the
                // catch below reports -1002 instead.
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not completed."), null);
        }
        return true;
    }

    /** Owned in-app purchases and, with querySkuDetails, the details of those and of moreItemSkus. Subscriptions are not queried. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            int response;
            try {
                // Store details are asked for only when the owned-purchases query succeeded, so
                // the first failing code is the one reported.
                response = queryPurchases(inventory);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inventory, moreItemSkus);
                }
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Inventory refresh successful." : "Error refreshing inventory.");
            // On failure the listener gets null, not the partly filled inventory.
            finishAsync(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null));
        }).start();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            int response;
            try {
                // The token picks out the purchase to consume; Play then no longer lists it as
                // owned, so the product can be bought again.
                response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " : "Error consuming ") + purchase.mSku);
            finishAsync(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        // Pages through Play's list: each answer may carry a continuation token for the next call,
        // and the loop ends when the token is missing or empty.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            // A failing page ends the query with its code, and the caller drops whatever was
            // gathered.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists run in step, signature i belonging to purchase i, so both must be
            // present and of equal length. A later purchase of the same product replaces the
            // earlier one in the map.
            for (int i = 0; i < data.size(); i++) {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                inventory.mPurchaseMap.put(purchase.mSku, purchase);
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned products come first, then moreSkus, with order kept and duplicates dropped. Owned
        // [gem_small] with more [gem_small, gem_large] asks for [gem_small, gem_large].
        Set<String> skus = new LinkedHashSet<>(inventory.mPurchaseMap.keySet());
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        // With nothing to ask about, Play is not called and the query succeeds with an empty
        // detail map.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Products Play doesn't know are absent from DETAILS_LIST, so getSkuDetails later gives
        // null for them.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails skuDetails = new SkuDetails(json);
            inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Play leaves RESPONSE_CODE out when it is 0, and may give it as an int or a long. */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Absent gives 0; an Integer 7 or a Long 7L both give 7.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * Synchronized so that two threads starting at once can't both take the slot.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /** The operation ends before its listener runs, so that the listener may start the next one. */
    private void finishAsync(Runnable callListener) {
        // This runs on the worker thread, and post makes the listener run later on the main
        // thread, even if it were called from there.
        flagEndAsync();
        mMainHandler.post(callListener);
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d("IabHelper", message);
        }
    }
}
