// Stand-in for the Braintree SDK (a billing service, not available here): the card details to tokenize.
package com.braintreepayments.api.models;

public class CardBuilder {
    /**
     * Fields are stored but never read here, unlike the SDK, which sends them for tokenizing.
     */
    private String cardNumber, cvv, expirationMonth, expirationYear, postalCode, countryName;
    private String firstName, lastName, streetAddress;

    public CardBuilder cardNumber(String value) { cardNumber = value; return this; }

    public CardBuilder cvv(String value) { cvv = value; return this; }

    public CardBuilder expirationMonth(String value) { expirationMonth = value; return this; }

    public CardBuilder expirationYear(String value) { expirationYear = value; return this; }

    public CardBuilder postalCode(String value) { postalCode = value; return this; }

    public CardBuilder countryName(String value) { countryName = value; return this; }

    public CardBuilder firstName(String value) { firstName = value; return this; }

    public CardBuilder lastName(String value) { lastName = value; return this; }

    public CardBuilder streetAddress(String value) { streetAddress = value; return this; }
}
