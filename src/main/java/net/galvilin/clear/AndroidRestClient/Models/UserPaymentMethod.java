package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A stored payment method of the user.
 */
public class UserPaymentMethod {
    private String PaymentMethod;
    private String PaymentMethodIdentifier;

    public String getPaymentMethod() {
        return PaymentMethod;
    }

    public String getPaymentMethodIdentifier() {
        return PaymentMethodIdentifier;
    }
}
