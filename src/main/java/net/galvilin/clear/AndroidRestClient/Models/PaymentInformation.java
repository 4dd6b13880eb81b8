/*
 * Carries the inputs for payment calls: a nonce, a plan name and a payment method identifier. The
 * setters for the nonce and the plan name trim surrounding whitespace from non-null values, and
 * pass null through unchanged.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * a class which wraps information needed to call payment api methods
 */
public class PaymentInformation {

    /**
     * payment nonce
     */
    private String Nonce;

    /**
     * PlanName
     */
    private String PlanName;


    /**
     * payment method identifier
     */
    private String paymentMethodIdentifier;

    public String getNonce() {
        return Nonce;
    }

    /**
     * For example, "  abc\n" is stored as "abc". The null check is needed because calling trim()
     * on null would throw NullPointerException.
     */
    public void setNonce(String nonce) {
        if (nonce != null) {
            Nonce = nonce.trim();
        } else {
            Nonce = nonce;
        }

    }

    public String getPlanName() {
        return PlanName;
    }

    /**
     * Same rule as setNonce: " Gold " becomes "Gold", and null is kept as null.
     */
    public void setPlanName(String planName) {
        if (planName != null) {
            PlanName = planName.trim();
        } else {
            PlanName = planName;
        }
    }

    public String getPaymentMethodIdentifier() {
        return paymentMethodIdentifier;
    }

    /**
     * Unlike the other two setters, this stores the value as given, without trimming.
     */
    public void setPaymentMethodIdentifier(String paymentMethodIdentifier) {
        this.paymentMethodIdentifier = paymentMethodIdentifier;
    }
}
