package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A secret question offered at registration and password reset.
 */
public class SecretQuestion {
    private long Id;
    private String Text;

    public long getId() {
        return Id;
    }

    public String getText() {
        return Text;
    }
}
