/*
 * Enumerates notification kinds, each paired with a fixed distinct integer id from 1 to 3,
 * returned by getId.
 */
package com.rentavan.android;

/**
 * Notifications.
 */

public enum RentaVanNotification {
    TRACKING_ACTIVE(1),
    NOGPS(2),
    LOW_BATTERY(3);

    private final int id;

    RentaVanNotification(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
