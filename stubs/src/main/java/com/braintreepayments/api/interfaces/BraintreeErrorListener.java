// Stand-in for the Braintree SDK (a billing service, not available here): listener for errors of a BraintreeFragment.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
