/*
 * Calls GooglePlayPay's static entry points on the activity that AppHost builds, and checks the
 * exact script calls that come back. No purchase screen is shown: answerScreen takes
 * PlayBillingService's answer and passes it to onActivityResult with the request code Robolectric
 * recorded. literal turns a returned call's quoted argument back into JSON so that single fields
 * can be checked.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest extends AppHost {
    /**
     * The list format loadProducts takes; a bare product id is answered with code -1.
     */
    private static final String PRODUCTS = "{\"product_ids\":[\"gem_small\",\"gem_large\"]}";

    @Test
    public void setupNeedsPlayBillingAndDestroyReleasesIt() throws Exception {
        start(false);
        assertFalse(GooglePlayPay.isInitedPay());
        // The toast shows IabResult's message with its code appended, here 3 from the missing
        // binder.
        assertEquals("Billing service gave no binder. (response: 3)", ShadowToast.getTextOfLatestToast());
        GooglePlayPay.loadProducts(PRODUCTS);
        assertEquals("GooglePlayManager.onLoadProducts('{\"code\":-2}');", nextScript());
        GooglePlayPay.pay("gem_small", "order-1");
        assertEquals("GooglePlayManager.onPayResult('{\"code\":-1}');", nextScript());

        // A second start in the same test, now with billing bound; the static flag follows the
        // newest activity.
        start(true);
        assertTrue(GooglePlayPay.isInitedPay());
        controller.destroy();
        // AppActivity.onDestroy passes the destroy on to GooglePlayPay, which clears the flag.
        assertFalse(GooglePlayPay.isInitedPay());
    }

    @Test
    public void loadProductsAnswersStoreDetailsOrMinusOneForBadText() throws Exception {
        start(true);
        GooglePlayPay.loadProducts(PRODUCTS);
        JSONObject answer = literal(nextScript(), "GooglePlayManager.onLoadProducts");
        assertEquals(0, answer.getInt("code"));
        // These values are the products that AppHost.start adds.
        assertEquals("$0.99", answer.getJSONObject("products").getJSONObject("gem_small").getString("price"));
        assertEquals("Large gems", answer.getJSONObject("products").getJSONObject("gem_large").getString("title"));

        GooglePlayPay.loadProducts("gem_small");
        assertEquals("GooglePlayManager.onLoadProducts('{\"code\":-1}');", nextScript());
    }

    @Test
    public void payGoesThroughThePurchaseScreenOnceAtATime() throws Exception {
        start(true);
        GooglePlayPay.pay("gem_small", "order-1");
        // Waits until Robolectric has recorded the launch of the purchase screen.
        IntentSenderRequest first = await(() -> shadowOf(activity).getLastIntentSenderRequest());
        GooglePlayPay.pay("gem_large", "order-2");
        // The first screen is still open, so the second pay is refused with -2 and the first is
        // left alone.
        assertEquals("GooglePlayManager.onPayResult('{\"code\":-2}');", nextScript());
        answerScreen(first);
        // The screen answers unpaid by default, so the first pay ends with -3.
        assertEquals("GooglePlayManager.onPayResult('{\"code\":-3}');", nextScript());

        billing.setPaid(true);
        GooglePlayPay.pay("gem_small", "order-3");
        // getLastIntentSenderRequest still returns the old request until the new one is launched,
        // so the wait needs one that differs from first.
        answerScreen(await(() -> shadowOf(activity).getLastIntentSenderRequest() != first
                ? shadowOf(activity).getLastIntentSenderRequest() : null));
        JSONObject paid = literal(nextScript(), "GooglePlayManager.onPayResult");
        assertEquals(0, paid.getInt("code"));
        // Purchase and signature arrive base64-encoded; the decoded purchase carries the order id
        // as its developerPayload.
        JSONObject purchase = new JSONObject(new String(Base64.decode(paid.getString("purchase"), Base64.DEFAULT)));
        assertEquals("gem_small", purchase.getString("productId"));
        assertEquals("order-3", purchase.getString("developerPayload"));
        assertTrue(Base64.decode(paid.getString("signature"), Base64.DEFAULT).length > 0);

        GooglePlayPay.pay("gem_small", "order-4");
        // gem_small is still owned, never consumed, so the expected answer is the same purchase
        // and signature, not a new order.
        assertEquals(paid.toString(), literal(nextScript(), "GooglePlayManager.onPayResult").toString());
    }

    @Test
    public void finishPayConsumesTheOwnedPurchase() throws Exception {
        start(true);
        billing.setPaid(true);
        // Buys directly on the service, past GooglePlayPay, so finishPay can only find the
        // purchase by querying Play.
        billing.getBuyIntent(3, activity.getPackageName(), "gem_small", "inapp", "order-1");
        billing.purchaseScreenAnswer();
        GooglePlayPay.finishPay("gem_small");
        assertEquals("GooglePlayManager.onFinishPayResult('{\"code\":0}');", nextScript());
        // The purchase is consumed by now, so nothing owned is left and the answer is -3.
        GooglePlayPay.finishPay("gem_small");
        assertEquals("GooglePlayManager.onFinishPayResult('{\"code\":-3}');", nextScript());
    }

    @Test
    public void storePageOpensInPlayStoreElseInABrowser() throws Exception {
        start(true);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.cocos2dx.javascript"));
        packages.addResolveInfoForIntent(browser, resolveInfo("org.example.browser"));
        // Only a browser resolves the web page here, so that is what opens; once the market intent
        // resolves too, the Play Store one is chosen.
        GooglePlayPay.evalutationGooglePlay();
        assertTrue(browser.filterEquals(shadowOf(activity).getNextStartedActivity()));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.cocos2dx.javascript")).setPackage("com.android.vending");
        packages.addResolveInfoForIntent(market, resolveInfo("com.android.vending"));
        GooglePlayPay.evalutationGooglePlay();
        assertTrue(market.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    /** As Android would, hands the purchase screen's answer to the activity that launched it. */
    private void answerScreen(IntentSenderRequest screen) throws Exception {
        Instrumentation.ActivityResult answer = billing.purchaseScreenAnswer();
        // Called by hand, since Robolectric does not deliver the result itself.
        activity.onActivityResult(screen.requestCode, answer.getResultCode(), answer.getResultData());
    }

    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    /** The text between a script call's quotes, read as the script reads a single-quoted literal, then as JSON.parse reads compact JSON. */
    private static JSONObject literal(String script, String function) throws JSONException {
        assertTrue(script, script.startsWith(function + "('") && script.endsWith("');"));
        // The length plus 2 skips "('" and minus 3 drops "');".
        String body = script.substring(function.length() + 2, script.length() - 3);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // A backslash keeps the next character, with n and r read as newline and return; for
            // example, it\'s becomes it's. An unescaped quote would end the script's literal
            // early.
            if (c == '\\') {
                c = body.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            } else {
                assertFalse("the literal ends early: " + script, c == '\'');
            }
            assertFalse("the script or JSON.parse rejects a raw control character: " + script, c < ' ');
            text.append(c);
        }
        return new JSONObject(text.toString());
    }
}
