package org.cocos2dx.javascript.utils;

/** The outcome of a billing operation: Play's response code (0 is success) and a message. */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message: "Setup successful." with 0 becomes "Setup
        // successful. (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
