/*
 * Adds a Type string and a UserBilling object to the fields of ClearHttpResponse.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

public class UpdateBillingResponse extends ClearHttpResponse {

    private String Type;
    /**
     * Null until setBilling is called. The getter returns the stored reference itself.
     */
    private UserBilling Billing;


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
