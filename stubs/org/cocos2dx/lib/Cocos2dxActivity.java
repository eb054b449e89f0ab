// Stand-in for the engine's activity (org.cocos2dx.lib, not rebuilt here): only what the project calls.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    /** The engine queues the task for its GL thread; this stand-in has none and runs it at once. */
    public void runOnGLThread(Runnable task) {
        // Runs synchronously, so exceptions reach the caller.
        task.run();
    }
}
