/*
 * Carries a place name and its coordinates, as a Position, between an address search and the code
 * that shows the result.
 */
package com.rentavan.android.domain;

/**
 * A named place found by an address search. The location is null when the place was not found.
 */
public class Address {

    private String name;
    private Position location;

    public Address() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Position getLocation() {
        return this.location;
    }

    public void setLocation(Position location) {
        this.location = location;
    }
}
