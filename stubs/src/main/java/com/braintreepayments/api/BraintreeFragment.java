// Stand-in for the Braintree SDK (a billing service, not available here): the client bound to an activity and a client token. Results of
// Card.tokenize go to the activity's listeners on the main thread.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BraintreeFragment {
    final Activity activity;
    final String authorization;

    private BraintreeFragment(Activity activity, String authorization) {
        this.activity = activity;
        this.authorization = authorization;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        if (activity == null)
            throw new IllegalArgumentException("Activity is null");
        if (authorization == null || authorization.isEmpty())
            throw new IllegalArgumentException("Tokenization Key or client token was invalid.");
        return new BraintreeFragment(activity, authorization);
    }

    void postCallback(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
