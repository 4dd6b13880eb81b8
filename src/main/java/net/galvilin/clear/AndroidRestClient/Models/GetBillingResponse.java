/*
 * Extends ClearHttpResponse with a UserBilling payload and a Type string; both stay null until
 * their setters run, and the payload is held by reference.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class GetBillingResponse extends ClearHttpResponse {

    private UserBilling Billing;
    private String Type;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public UserBilling getBilling() {
        return Billing;
    }

    public void setBilling(UserBilling billing) {
        Billing = billing;
    }
}
