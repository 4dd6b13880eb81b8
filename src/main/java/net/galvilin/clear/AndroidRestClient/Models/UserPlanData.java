/*
 * Holds a user name and a plan's id, price and name, with each field declared next to its
 * accessors.
 */
package net.galvilin.clear.AndroidRestClient.Models;

public class UserPlanData {

    private String UserName;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * An int that stays 0 until set.
     */
    private int PlanId;

    public int getPlanId() {
        return PlanId;
    }

    public void setPlanId(int planId) {
        PlanId = planId;
    }

    /**
     * Stored as a double, so a price passes through unchanged and without rounding.
     */
    private double PlanPrice;

    public double getPlanPrice() {
        return PlanPrice;
    }

    public void setPlanPrice(double planPrice) {
        PlanPrice = planPrice;
    }

    private String PlanName;

    public String getPlanName() {
        return PlanName;
    }

    public void setPlanName(String planName) {
        PlanName = planName;
    }
}
