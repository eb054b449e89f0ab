// Stand-in for the engine's bridge to the game's script (org.cocos2dx.lib, not rebuilt here).
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    /** The engine runs the text as script; this stand-in logs it, so that a run or a test can read what reached the script. */
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", value);
    }
}
