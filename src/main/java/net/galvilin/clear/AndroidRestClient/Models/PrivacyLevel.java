package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A privacy level (1 shows sender and text in notifications, 2 the sender only, 3 neither).
 */
public class PrivacyLevel {
    private int Id;
    private String Name;

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
