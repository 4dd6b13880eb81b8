/*
 * Holds a user's billing name, address, phone and country. Most fields have both a getter and a
 * setter, but Id, UserName and CountryName are set-only. The country is kept as both an id and a
 * name, set by separate setters, and this class does not keep the two in step.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * The user's billing details.
 */
public class UserBilling {
    private long Id;
    private String UserName;
    private String CreditCardFirstName;
    private String CreditCardLastName;
    private String AddressOne;
    private String AddressTwo;
    private String City;
    private String PostalCode;
    private String StateOrProvince;
    private String PhoneNumber;
    /**
     * Stored as an int even though Country ids are longs; setCountryId does the conversion.
     */
    private int CountryId;
    private String CountryName;

    public void setId(long id) {
        Id = id;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getCreditCardFirstName() {
        return CreditCardFirstName;
    }

    public void setCreditCardFirstName(String creditCardFirstName) {
        CreditCardFirstName = creditCardFirstName;
    }

    public String getCreditCardLastName() {
        return CreditCardLastName;
    }

    public void setCreditCardLastName(String creditCardLastName) {
        CreditCardLastName = creditCardLastName;
    }

    public String getAddressOne() {
        return AddressOne;
    }

    public void setAddressOne(String addressOne) {
        AddressOne = addressOne;
    }

    public String getAddressTwo() {
        return AddressTwo;
    }

    public void setAddressTwo(String addressTwo) {
        AddressTwo = addressTwo;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getPostalCode() {
        return PostalCode;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public String getStateOrProvince() {
        return StateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        StateOrProvince = stateOrProvince;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public int getCountryId() {
        return CountryId;
    }

    /**
     * Takes a long, for example from Country.getId, and narrows it with a cast. An input of 42L
     * stores 42, but 2147483648L wraps to -2147483648 because only the low 32 bits are kept.
     */
    public void setCountryId(long countryId) {
        CountryId = (int) countryId;
    }

    public void setCountryName(String countryName) {
        CountryName = countryName;
    }
}
