/*
 * The game's Android activity: on creation it hands itself to the GooglePlayPay singleton and to
 * ZipManager. It passes each activity result on to GooglePlayPay, so that a purchase screen's
 * answer reaches it, and tells GooglePlayPay when it is destroyed.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.javascript.ZipManager.ZipManager;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayPay.getInstance().initWithActivity(this);
        ZipManager.initWithActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GooglePlayPay.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GooglePlayPay.getInstance().onActivityDestroy();
    }
}
