/*
 * Read-only plan name, description and price.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A subscription plan.
 */
public class Plan {
    private String Name;
    private String Description;
    /**
     * A boxed Double may be null, and unboxing a null Price into a double throws
     * NullPointerException.
     */
    private Double Price;

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
    }

    public Double getPrice() {
        return Price;
    }
}
