// Stand-in for Google Play's billing service (not rebuilt here): a product catalogue that whoever runs it
// fills, the owned purchases, and a purchase screen that answers unpaid unless a test marks it paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, String> mCatalogue = new LinkedHashMap<>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private String mScreenSku, mScreenPayload;
    private boolean mPaid;
    private int mOrders;

    public PlayBillingService(Context context) throws Exception {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Each instance makes a new key pair to sign purchases, so the signatures verify only
        // against this pair's public key, unlike Play, which signs with the app's own licence key.
        mKeys = generator.generateKeyPair();
    }

    public synchronized void addProduct(String id, String price, String title, String description) throws JSONException {
        mCatalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description).toString());
    }

    /** Only a test's own call makes the purchase screen answer paid. */
    public synchronized void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** What the purchase screen of the last getBuyIntent hands back, as Android passes it to onActivityResult. */
    public synchronized Instrumentation.ActivityResult purchaseScreenAnswer() throws Exception {
        Intent data = new Intent();
        if (!mPaid || mScreenSku == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        String json = new JSONObject().put("orderId", "GPA." + ++mOrders).put("packageName", mContext.getPackageName())
                .put("productId", mScreenSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", mScreenPayload).put("purchaseToken", "token." + mOrders).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(mScreenSku, new String[] {json, signature, "token." + mOrders});
        mScreenSku = null;
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return response(4);
        }
        if (mOwned.containsKey(sku)) {
            return response(7);
        }
        mScreenSku = sku;
        mScreenPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
