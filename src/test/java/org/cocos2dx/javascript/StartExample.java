package org.cocos2dx.javascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Android creates AppActivity with the Play billing stand-in bound (two products),
 * and the script makes its first call. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppHost {
    @Test
    public void start() throws Exception {
        // Robolectric's log, including the bridge's script lines, goes to standard output, so the
        // run shows them.
        ShadowLog.stream = System.out;
        start(true);
        System.out.println("isInitedPay: " + GooglePlayPay.isInitedPay());
        GooglePlayPay.loadProducts("{\"product_ids\":[\"gem_small\",\"gem_large\"]}");
        System.out.println("Reached the script: " + nextScript());
    }
}
