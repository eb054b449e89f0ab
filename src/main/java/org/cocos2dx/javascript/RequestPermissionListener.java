/*
 * Single-method callback that receives a boolean outcome when an operation completes.
 */
package org.cocos2dx.javascript;

public interface RequestPermissionListener {
    public void onComplete(boolean result);
}
