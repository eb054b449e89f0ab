/*
 * Parses Play's purchase JSON once, keeping the text and its signature for handing on and reading
 * out productId and purchaseToken, which IabHelper uses to file the purchase and to consume it; a
 * missing key throws JSONException.
 */
package org.cocos2dx.javascript.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play reports it: its JSON and the signature over it. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    final String mSku;
    final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = json.getString("productId");
        mToken = json.getString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
