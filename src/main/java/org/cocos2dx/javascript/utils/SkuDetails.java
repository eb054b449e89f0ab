package org.cocos2dx.javascript.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store details; toString() gives them as the store's JSON. */
public class SkuDetails {
    private final String mJson;
    final String mSku;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        // The whole JSON is kept as given, but only productId is read; if productId is missing,
        // JSONException is thrown.
        mSku = new JSONObject(json).getString("productId");
    }

    @Override
    public String toString() {
        return mJson;
    }
}
