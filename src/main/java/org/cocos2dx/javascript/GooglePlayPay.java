/*
 * Connects the game's JavaScript layer to Google Play in-app billing through one shared instance
 * that holds the activity and an IabHelper. The static entry points loadProducts, pay and
 * finishPay move to the UI thread and run inventory queries, purchase flows or consumption through
 * the instance methods. They report back through loadProductsResult, payResult and
 * finishPayResult, which switch to the GL thread and call GooglePlayManager handlers in JavaScript
 * with a JSON text holding an integer code. initWithActivity must run first, because those entry
 * points dereference mActivity. purchase and the query methods only proceed once the asynchronous
 * setup has stored mHelper.
 */
package org.cocos2dx.javascript;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import org.cocos2dx.javascript.utils.IabHelper;
import org.cocos2dx.javascript.utils.IabResult;
import org.cocos2dx.javascript.utils.Inventory;
import org.cocos2dx.javascript.utils.Purchase;
import org.cocos2dx.javascript.utils.SkuDetails;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPay {
    /**
     * Created lazily by getInstance and shared by every static method that JavaScript calls.
     */
    private static GooglePlayPay mInstance = null;
    private static String TAG = "GooglePlayPay";
    /**
     * Request code handed to launchPurchaseFlow; the result comes back through onActivityResult,
     * which forwards every activity result to the helper.
     */
    private static int RC_REQUEST = 10001;
    private static String PUBLIC_KEY = "";

    private AppActivity mActivity;
    /**
     * Stays null until setup reports success and is cleared again by onActivityDestroy; the
     * instance methods and isInitedPay treat null as not ready.
     */
    private IabHelper mHelper;

    /**
     * Purchase outcome: 0 with the purchase JSON and signature, otherwise -1 (helper not ready),
     * -2 (another async operation running) or -3 (flow failed), with both strings null.
     */
    private interface PurchaseListener {
        void onResult(int result, String purchase, String signature);
    }

    /**
     * Codes from queryInventoryOne: 0 with an owned purchase, -3 when the product has none, -2
     * when the query fails, and -1 when the helper is missing or busy.
     */
    private interface QueryInventoryListener {
        void onResult(int result, Purchase purchase);
    }

    /**
     * Consume outcome: 0 done, -2 refused by the helper, -1 helper busy with another async
     * operation.
     */
    private interface ConsumeListener {
        void onResult(int result, String msg);
    }

    private interface QueryProductsListener {
        void onResult(int result, Inventory inventory);
    }

    static GooglePlayPay getInstance() {
        if (mInstance == null) {
            mInstance = new GooglePlayPay();
        }
        return mInstance;
    }

    /**
     * Stores the activity used for thread hops, toasts and the purchase flow, then starts setup;
     * call this before any billing method.
     */
    void initWithActivity(AppActivity activity) {
        mActivity = activity;
        initHelper();
    }

    private void initHelper() {
        // The helper stays in a local and is published to mHelper only from the success callback,
        // so mHelper is non-null only after setup succeeded.
        IabHelper helper = new IabHelper(mActivity, null);
        helper.enableDebugLogging(true);
        Log.e(TAG,"初化IabHelper");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    Log.e(TAG,"初化完成IabHelper成功！");
                    mHelper = helper;
                } else {
                    Log.e(TAG,"初化完成IabHelper失败！" + result.getMessage());
                    // On failure mHelper stays null, and the next billing call starts setup again.
                    Toast.makeText(mActivity, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void purchase(final String product, final String uniqueId, final PurchaseListener listener) {
        // Not ready: restart setup, which finishes asynchronously, and report -1 at once instead
        // of waiting; the caller has to try again later.
        if (mHelper == null) {
            Log.d(TAG,"IabHelper 未初始化！");
            initHelper();
            listener.onResult(-1, null, null);
            return;
        }
        // The flow starts from the UI thread, so this method returns before any result and the
        // listener fires later.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.launchPurchaseFlow(mActivity, product, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isSuccess()) {
                                listener.onResult(0, purchase.getOriginalJson(), purchase.getSignature());
                            } else {
                                listener.onResult(-3, null, null);
                            }
                        }
                    }, uniqueId);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // -2 means the helper is busy with another async operation, so no flow was
                    // started.
                    listener.onResult(-2, null, null);
                    e.printStackTrace();
                }
            }
        });
    }

    public void queryInventoryOne(final String product, final QueryInventoryListener listener) {
        if (mHelper == null) {
            Log.d(TAG,"IabHelper 未初始化！");
            initHelper();
            listener.onResult(-1, null);
            return;
        }
        try {
            // The query is narrowed to the one product, and the callback reads both its details
            // and any owned purchase from the result.
            ArrayList<String> list = new ArrayList<>();
            list.add(product);
            mHelper.queryInventoryAsync(true, list, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        Log.d(TAG,"queryInventory成功！product:" + product);
                        SkuDetails skuDetails = inventory.getSkuDetails(product);
                        Log.d(TAG,"skuDetails:" + skuDetails.toString());
                        Purchase purchase = inventory.getPurchase(product);
                        // An owned purchase of the product gives 0; -3 makes pay start a new flow
                        // and makes finishPay report that there is nothing to consume.
                        if (purchase != null) {
                            listener.onResult(0, purchase);
                        } else {
                            listener.onResult(-3, null);
                        }
                    } else {
                        Log.d(TAG,"queryInventory失败！product:" + product);
                        listener.onResult(-2, null);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // A busy helper is reported as -1, the same code as an uninitialised one.
            listener.onResult(-1, null);
            e.printStackTrace();
        }
    }

    /**
     * Works like queryInventoryOne but hands back the whole inventory unfiltered, so loadProducts
     * can pick out each requested id.
     */
    public void queryProducts(ArrayList<String> products, final QueryProductsListener listener) {
        if (mHelper == null) {
            Log.d(TAG,"IabHelper 未初始化！");
            initHelper();
            listener.onResult(-1, null);
            return;
        }
        try {
            mHelper.queryInventoryAsync(true, products, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isSuccess()) {
                        Log.d(TAG,"queryProducts成功!");
                        listener.onResult(0, inventory);
                    } else {
                        Log.d(TAG,"queryProducts失败!");
                        listener.onResult(-2, null);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            listener.onResult(-1, null);
            e.printStackTrace();
        }
    }

    /**
     * Consumption releases an owned product so it can be bought again; the listener gets one of
     * the three codes described on ConsumeListener.
     */
    public void consume(Purchase purchase, final ConsumeListener listener) {
        try {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        listener.onResult(0, "IabHelper consume sussess!");
                    } else {
                        listener.onResult(-2, "IabHelper consume failed!");
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            listener.onResult(-1, "IabHelper consume failed!");
            e.printStackTrace();
        }
    }

    /**
     * Call this from the activity's onActivityResult so the helper sees the result of the purchase
     * flow; it is ignored while no helper is set up.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Releases the helper and clears it, so isInitedPay turns false and later calls run setup
     * again; the reference is cleared even when dispose throws.
     */
    public void onActivityDestroy() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            mHelper = null;
        }
    }

    public static boolean isInitedPay() {
        return getInstance().mHelper != null;
    }

    /**
     * Expects JSON such as {"product_ids":["gem_10","gem_50"]}. It parses this on the UI thread,
     * queries those ids and answers through loadProductsResult: -1 for unparsable input, -2 when
     * queryProducts returns a non-zero code (not ready, busy or failed), or 0 with a map from each
     * id to its detail JSON.
     */
    public static void loadProducts(final String productIds) {
        Log.d(TAG,"loadProducts:" + productIds);
        getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(productIds);
                    JSONArray productsArray = json.getJSONArray("product_ids");
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0, length = productsArray.length(); i < length; ++i) {
                        list.add(productsArray.getString(i));
                    }
                    getInstance().queryProducts(list, new QueryProductsListener() {
                        @Override
                        public void onResult(int result, Inventory inventory) {
                            if (result == 0) {
                                JSONObject productJson = new JSONObject();
                                // Walks the requested ids rather than the inventory, so only
                                // requested ids appear in the output map.
                                for (int i = 0, length = productsArray.length();i < length; ++i) {
                                    try {
                                        String product_id = productsArray.getString(i);
                                        JSONObject skuDetailsJson = new JSONObject(inventory.getSkuDetails(product_id).toString());
                                        Purchase purchase = inventory.getPurchase(product_id);
                                        // A purchase that is still owned is attached to that
                                        // product's entry, with JSON and signature Base64 encoded
                                        // the same way as in payResult.
                                        if (purchase != null) {
                                            Log.d(TAG,"未完成订单purchase:" + purchase.getOriginalJson());
                                            Log.d(TAG,"未完成订单signature:" + purchase.getSignature());

                                            skuDetailsJson.put("purchase", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT));
                                            skuDetailsJson.put("signature", Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT));
                                        }
                                        productJson.put(product_id, skuDetailsJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        loadProductsResult(-3, null);
                                    }
                                }
                                loadProductsResult(0, productJson);
                            } else {
                                loadProductsResult(-2, null);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadProductsResult(-1, null);
                }
            }
        });
    }

    /**
     * Runs on the GL thread before calling into JavaScript; the products map is added only when
     * one is given.
     */
    public static void loadProductsResult(final int result, final JSONObject products) {
        getInstance().mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject productsObj = new JSONObject();
                try {
                    productsObj.put("code", result);
                    if (products != null) {
                        Log.d(TAG,products.toString());
                        productsObj.put("products", products);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,productsObj.toString());
                // Store texts may contain apostrophes, backslashes and line breaks; escape them for the single-quoted JS literal
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onLoadProducts('" + escapeJsSingleQuoted(productsObj.toString()) + "');");
            }
        });
    }

    /**
     * Escapes s so that, placed between single quotes in JavaScript source, the literal evaluates
     * back to s. For example {"t":"Bob's"} becomes {"t":"Bob\'s"}, and a JSON escape \n
     * (backslash, n) becomes \\n, which JavaScript reads back as backslash, n. U+2028 and U+2029
     * end a line in JavaScript source, so they are escaped too.
     */
    private static String escapeJsSingleQuoted(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * First looks for an owned purchase of the product; if one exists it is reported as a success
     * without launching a new flow, and only otherwise is the purchase flow started.
     */
    public static void pay(final String productId, final String uniqueId) {
        Log.d(TAG,"pay productId:" + productId + "uniqueId" + uniqueId);
        getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().queryInventoryOne(productId, new QueryInventoryListener() {
                    @Override
                    public void onResult(int result, Purchase p) {
                        if (result == 0) {
                            payResult(0, p.getOriginalJson(), p.getSignature());
                        } else {
                            // Any non-zero code leads here, including -1 for a helper that is not
                            // ready; purchase then reports its own code, which is -1 again while
                            // mHelper is still null.
                            getInstance().purchase(productId, uniqueId, new PurchaseListener() {
                                @Override
                                public void onResult(int result, String purchase, String signature) {
                                    payResult(result, purchase, signature);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the code plus the purchase JSON and signature to JavaScript, each Base64 encoded from
     * its bytes; a null value is passed to put unchanged.
     */
    public static void payResult(final int result, final String purchase, final String signature) {
        getInstance().mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject payResult = new JSONObject();
                try {
                    payResult.put("code",result);
                    if (purchase != null) {
                        Log.d(TAG,purchase);
                        payResult.put("purchase", Base64.encodeToString(purchase.getBytes(), Base64.DEFAULT));
                    } else {
                        payResult.put("purchase", purchase);
                    }
                    if (signature != null) {
                        Log.d(TAG,signature);
                        payResult.put("signature", Base64.encodeToString(signature.getBytes(), Base64.DEFAULT));
                    } else {
                        payResult.put("signature", signature);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The Base64 texts hold line breaks; escape them for the single-quoted JS literal
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onPayResult('" + escapeJsSingleQuoted(payResult.toString()) + "');");
            }
        });
    }

    /**
     * Looks up the owned purchase of the product, consumes it and reports consume's code; if the
     * lookup returns any non-zero code, it reports -3 instead.
     */
    public static void finishPay(final String product) {
        getInstance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().queryInventoryOne(product, new QueryInventoryListener() {
                    @Override
                    public void onResult(int result, Purchase purchase) {
                        if (result == 0) {
                            getInstance().consume(purchase, new ConsumeListener() {
                                @Override
                                public void onResult(int result, String msg) {
                                    finishPayResult(result);
                                }
                            });
                        } else {
                            finishPayResult(-3);
                        }
                    }
                });
            }
        });
    }

    public static void finishPayResult(final int result) {
        getInstance().mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject finishPayResult = new JSONObject();
                try {
                    finishPayResult.put("code", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // No escaping is needed here because the JSON holds only an integer code, so it
                // contains no single quote or backslash.
                Cocos2dxJavascriptJavaBridge.evalString("GooglePlayManager.onFinishPayResult('" + finishPayResult.toString() + "');");
            }
        });
    }

    /**
     * Opens this app's store page, first in the Play Store app and otherwise in any app that
     * handles the web URL; if neither resolves, it does nothing.
     */
    public static void evalutationGooglePlay() {
        AppActivity activity = getInstance().mActivity;
        String appPackageName = activity.getPackageName();
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + appPackageName));
            marketIntent.setPackage("com.android.vending");
            // resolveActivity confirms that a handler exists before startActivity is called; the
            // catch returns quietly if starting still fails.
            if (marketIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(marketIntent);
                return;
            }
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            if (storeIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(storeIntent);
                return;
            }
        } catch (ActivityNotFoundException anfe) {
            return;
        }
    }

}
