package org.cocos2dx.javascript.utils;

import java.util.HashMap;
import java.util.Map;

/** The store details and the owned purchases that a query found, by product id. */
public class Inventory {
    /**
     * IabHelper fills these package-private maps. An id that is not present gives null.
     */
    final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
