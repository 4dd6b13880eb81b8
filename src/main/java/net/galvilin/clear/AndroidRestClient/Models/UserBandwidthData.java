/*
 * Holds three strings: a phone number, an endpoint id and a SIP URI.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class UserBandwidthData {

    /**
     * The setters store values unchecked, so empty or null strings are kept as given.
     */
    private String PhoneNumber;
    private String EndpointId;
    private String sipUri;

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getEndpointId() {
        return EndpointId;
    }

    public void setEndpointId(String endpointId) {
        EndpointId = endpointId;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }
}
