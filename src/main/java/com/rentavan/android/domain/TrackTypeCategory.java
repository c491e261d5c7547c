package com.rentavan.android.domain;

/**
 * Used to group the type of sports into categories.
 * 
 */
public enum TrackTypeCategory {

    /**
     * WITH_ANIMAL is assigned to no TrackType, so its member list is always empty.
     */
    GOOD_TO_FOOT, WITH_BIKE, WITH_ANIMAL, WITH_MOTOR, ON_WATER, IN_WINTER, OTHER;
};
