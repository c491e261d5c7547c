/*
 * A latitude and longitude pair used as a track point; equals and hashCode both use only the
 * coordinates, so the same point from two sources counts as one in a set or map.
 */
package com.rentavan.android.domain;

/**
 * A point of a track: latitude and longitude in degrees and, for recorded points, the row id in
 * the gps table. Two positions are equal when latitude and longitude are equal; the id is ignored.
 */
public class Position {

    private long id;
    private double latitude;
    private double longitude;

    public Position() {
    }

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Position(long id, double latitude, double longitude) {
        this(latitude, longitude);
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Position)) {
            return false;
        }
        Position other = (Position) o;
        // Double.compare, unlike ==, treats two NaN values as equal and 0.0 and -0.0 as different,
        // the same way Double.hashCode does, so equals and hashCode agree.
        return Double.compare(this.latitude, other.latitude) == 0 && Double.compare(this.longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals; the id is left out so equal positions always
        // hash alike.
        return 31 * Double.valueOf(this.latitude).hashCode() + Double.valueOf(this.longitude).hashCode();
    }

    @Override
    public String toString() {
        // For example, latitude 52.5 and longitude 13.4 give "52.5,13.4", with no space and no
        // rounding.
        return this.latitude + "," + this.longitude;
    }
}
