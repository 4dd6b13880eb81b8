package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

/**
 * Result of a payment or plan change, with the plan now in force.
 */
public class PaymentResponse extends ClearHttpResponse {
    private String PlanName;

    public String getPlanName() {
        return PlanName;
    }
}
