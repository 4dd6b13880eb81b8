/*
 * Keeps a country's id, name and code, all fixed at construction since there are no setters; Code
 * has no getter.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * A country of the billing form.
 */
public class Country {
    private long Id;
    private String Name;
    private String Code;

    public Country(int id, String name, String code) {
        Id = id;
        Name = name;
        Code = code;
    }

    public long getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
