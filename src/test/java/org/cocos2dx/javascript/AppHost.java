/*
 * Base for the Robolectric tests. start can register a PlayBillingService as the answer to
 * IabHelper's bind intent, builds AppActivity and drains the main looper so that setup callbacks
 * run. await polls a condition while draining the looper, and nextScript reads successive log
 * lines under the bridge tag.
 */
package org.cocos2dx.javascript;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part: Android creates AppActivity, with Play billing bound or not; reads what reaches the script. */
public abstract class AppHost {
    protected PlayBillingService billing;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    /**
     * Counts bridge log lines already returned, so each nextScript call returns the next new one.
     */
    private int mSeen;

    protected void start(boolean bindBilling) throws Exception {
        // When nothing is registered, the bind connects with no binder, which IabHelper reports as
        // code 3.
        if (bindBilling) {
            billing = new PlayBillingService(RuntimeEnvironment.getApplication());
            billing.addProduct("gem_small", "$0.99", "Small gems", "A handful of gems");
            billing.addProduct("gem_large", "$4.99", "Large gems", "A chest of gems");
            // Action and package must match IabHelper's intent exactly for Robolectric to hand
            // over this service.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        }
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Runs the posted work, the service connection callback among it.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stop() {
        // A test may already have destroyed the activity itself.
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    protected <T> T await(Supplier<T> found) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; draining the looper each round lets
        // listeners posted from worker threads run, and null means keep waiting.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came");
    }

    /** The next script text that reached the engine's bridge. */
    protected String nextScript() throws InterruptedException {
        return await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
            return logs.size() > mSeen ? logs.get(mSeen++).msg : null;
        });
    }
}
