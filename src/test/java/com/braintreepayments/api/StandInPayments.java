package com.braintreepayments.api;

/** Test code only: turns the Braintree stand-in from declining every card to paying with a nonce, and back. */
public class StandInPayments {
    public static void pay(String nonce) {
        Card.testNonce = nonce;
    }

    public static void decline() {
        Card.testNonce = null;
    }
}
