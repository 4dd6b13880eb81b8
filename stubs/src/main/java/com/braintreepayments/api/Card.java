// Stand-in for the Braintree SDK (a billing service, not available here): card tokenization. The stand-in billing service answers unpaid:
// every card is declined (an ErrorWithResponse to the activity's BraintreeErrorListener) and no
// nonce is ever created. Only test code, in this package, may set testNonce to have cards
// tokenized into that nonce instead.
package com.braintreepayments.api;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class Card {
    /** Test-only: when set, tokenizing succeeds with this nonce. */
    static String testNonce;

    public static void tokenize(final BraintreeFragment fragment, CardBuilder cardBuilder) {
        final String nonce = testNonce;
        fragment.postCallback(new Runnable() {
            @Override
            public void run() {
                if (nonce != null) {
                    if (fragment.activity instanceof PaymentMethodNonceCreatedListener)
                        ((PaymentMethodNonceCreatedListener) fragment.activity)
                                .onPaymentMethodNonceCreated(new PaymentMethodNonce(nonce));
                } else if (fragment.activity instanceof BraintreeErrorListener) {
                    ((BraintreeErrorListener) fragment.activity).onError(ErrorWithResponse.cardDeclined());
                }
            }
        });
    }
}
