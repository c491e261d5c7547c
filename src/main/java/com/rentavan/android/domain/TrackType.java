/*
 * Maps each sport or activity a track can have to a key string, two drawable icons, a label string
 * resource and a TrackTypeCategory, all fixed when each constant is built. Callers turn a stored
 * key back into a constant with get, turn a localized label into a constant with
 * getForSourceString, or list one category's constants with getGroupMembers. Each of these scans
 * values() in declaration order and returns the first match. toString yields the key, so a
 * constant and its key round-trip through get.
 */
package com.rentavan.android.domain;

import android.content.Context;

import com.rentavan.android.library.R;

import java.util.ArrayList;

/**
 * Constants are grouped by category in declaration order, and values() returns them in that order.
 * Reordering them changes the lists getGroupMembers returns and which constant wins when two
 * labels translate to the same text.
 */
public enum TrackType {

    /**
     * Arguments are, in order: the key string, the search-screen icon, the sport icon, the label
     * string resource and the category. Swapping the two drawable ids still compiles but exchanges
     * the icons.
     */
    TREKKING(
        "trekking",
        R.drawable.gpsiestheme_ic_search_activity_trekking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_trekking,
        R.string.track_type_trekking,
        TrackTypeCategory.GOOD_TO_FOOT),

    WALKING(
        "walking",
        R.drawable.gpsiestheme_ic_search_activity_nordicwalking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_nordicwalking,
        R.string.track_type_walking,
        TrackTypeCategory.GOOD_TO_FOOT),

    JOGGING(
        "jogging",
        R.drawable.gpsiestheme_ic_search_activity_jogging_lightgrey,
        R.drawable.gpsiestheme_ic_sport_jogging,
        R.string.track_type_jogging,
        TrackTypeCategory.GOOD_TO_FOOT),

    CLIMBING(
        "climbing",
        R.drawable.gpsiestheme_ic_search_activity_climbing_lightgrey,
        R.drawable.gpsiestheme_ic_sport_climbing,
        R.string.track_type_climbing,
        TrackTypeCategory.GOOD_TO_FOOT),

    BIKING(
        "biking",
        R.drawable.gpsiestheme_ic_search_activity_biking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_biking,
        R.string.track_type_biking,
        TrackTypeCategory.WITH_BIKE),

    RACINGBIKE(
        "racingbike",
        R.drawable.gpsiestheme_ic_search_activity_racingbike_lightgrey,
        R.drawable.gpsiestheme_ic_sport_racingbike,
        R.string.track_type_racingbike,
        TrackTypeCategory.WITH_BIKE),

    MOUNTAINBIKING(
        "mountainbiking",
        R.drawable.gpsiestheme_ic_search_activity_mountainbiking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_mountainbiking,
        R.string.track_type_mountainbiking,
        TrackTypeCategory.WITH_BIKE),

    SKATING(
        "skating",
        R.drawable.gpsiestheme_ic_search_activity_skating_lightgrey,
        R.drawable.gpsiestheme_ic_sport_skating,
        R.string.track_type_skating,
        TrackTypeCategory.WITH_BIKE),

    CROSSSKATING(
        "crossskating",
        R.drawable.gpsiestheme_ic_search_activity_crossskating_lightgrey,
        R.drawable.gpsiestheme_ic_sport_crossskating,
        R.string.track_type_crossskating,
        TrackTypeCategory.WITH_BIKE),

    HANDCYCLE(
        "handcycle",
        R.drawable.gpsiestheme_ic_search_activity_handcycle_lightgrey,
        R.drawable.gpsiestheme_ic_sport_handcycle,
        R.string.track_type_handcycle,
        TrackTypeCategory.WITH_BIKE),

    MOTORBIKING(
        "motorbiking",
        R.drawable.gpsiestheme_ic_search_activity_motorbiking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_motorbiking,
        R.string.track_type_motorbiking,
        TrackTypeCategory.WITH_MOTOR),

    MOTOCROSS(
        "motocross",
        R.drawable.gpsiestheme_ic_search_activity_motocross_lightgrey,
        R.drawable.gpsiestheme_ic_sport_motocross,
        R.string.track_type_motocross,
        TrackTypeCategory.WITH_MOTOR),
    
    CABRIOLET(
        "cabriolet",
        R.drawable.gpsiestheme_ic_search_activity_cabriolet_lightgrey,
        R.drawable.gpsiestheme_ic_sport_cabriolet,
        R.string.track_type_cabriolet,
        TrackTypeCategory.WITH_MOTOR),
    
    CAR(
        "car",
        R.drawable.gpsiestheme_ic_search_activity_car_lightgrey,
        R.drawable.gpsiestheme_ic_sport_car,
        R.string.track_type_car,
        TrackTypeCategory.WITH_MOTOR),

    SWIMMING(
        "swimming",
        R.drawable.gpsiestheme_ic_search_activity_swimming_lightgrey,
        R.drawable.gpsiestheme_ic_sport_swimming,
        R.string.track_type_swimming,
        TrackTypeCategory.ON_WATER),

    CANOEING(
        "canoeing",
        R.drawable.gpsiestheme_ic_search_activity_canoeing_lightgrey,
        R.drawable.gpsiestheme_ic_sport_canoeing,
        R.string.track_type_canoeing,
        TrackTypeCategory.ON_WATER),

    SAILING(
        "sailing",
        R.drawable.gpsiestheme_ic_search_activity_sailing_lightgrey,
        R.drawable.gpsiestheme_ic_sport_sailing,
        R.string.track_type_sailing,
        TrackTypeCategory.ON_WATER),

    BOATING(
        "boating",
        R.drawable.gpsiestheme_ic_search_activity_boating_lightgrey,
        R.drawable.gpsiestheme_ic_sport_boating,
        R.string.track_type_boating,
        TrackTypeCategory.ON_WATER),

    MOTORBOAT(
        "motorboat",
        R.drawable.gpsiestheme_ic_search_activity_motorboat_lightgrey,
        R.drawable.gpsiestheme_ic_sport_motorboat,
        R.string.track_type_motorboat,
        TrackTypeCategory.ON_WATER),

    /**
     * The key is camelCase, so get needs "skiingNordic" exactly; "skiingnordic" returns null
     * because matching is case-sensitive.
     */
    SKIING_NORDIC(
        "skiingNordic",
        R.drawable.gpsiestheme_ic_search_activity_skiingnordic_lightgrey,
        R.drawable.gpsiestheme_ic_sport_skiingnordic,
        R.string.track_type_skiingNordic,
        TrackTypeCategory.IN_WINTER),

    SKIING_ALPINE(
        "skiingAlpine",
        R.drawable.gpsiestheme_ic_search_activity_skiingalpin_lightgrey,
        R.drawable.gpsiestheme_ic_sport_skiingalpin,
        R.string.track_type_skiingAlpine,
        TrackTypeCategory.IN_WINTER),

    SKIING_RANDONNEE(
        "skiingRandonnee",
        R.drawable.gpsiestheme_ic_search_activity_skiingrandonnee_lightgrey,
        R.drawable.gpsiestheme_ic_sport_skiingrandonnee,
        R.string.track_type_skiingRandonnee,
        TrackTypeCategory.IN_WINTER),

    SNOWSHOE(
        "snowshoe",
        R.drawable.gpsiestheme_ic_search_activity_snowshoe_lightgrey,
        R.drawable.gpsiestheme_ic_sport_snowshoe,
        R.string.track_type_snowshoe,
        TrackTypeCategory.IN_WINTER),

    WINTERSPORTS(
        "wintersports",
        R.drawable.gpsiestheme_ic_search_activity_wintersports_lightgrey,
        R.drawable.gpsiestheme_ic_sport_wintersports,
        R.string.track_type_wintersports,
        TrackTypeCategory.IN_WINTER),

    // Everything after this line belongs to the OTHER category.

    FLYING(
        "flying",
        R.drawable.gpsiestheme_ic_search_activity_flying_lightgrey,
        R.drawable.gpsiestheme_ic_sport_flying,
        R.string.track_type_flying,
        TrackTypeCategory.OTHER),

    TRAIN(
        "train",
        R.drawable.gpsiestheme_ic_search_activity_train_lightgrey,
        R.drawable.gpsiestheme_ic_sport_train,
        R.string.track_type_train,
        TrackTypeCategory.OTHER),

    /**
     * Lookup by key uses "sightseeing", not the constant name, so get("sightseeing") finds this
     * constant while the enum's built-in valueOf(String) needs the name exactly as declared.
     */
    SIGHTSEENG(
        "sightseeing",
        R.drawable.gpsiestheme_ic_search_activity_sightseeing_lightgrey,
        R.drawable.gpsiestheme_ic_sport_sightseeing,
        R.string.track_type_sightseeing,
        TrackTypeCategory.OTHER),

    GEOCACHING(
        "geocaching",
        R.drawable.gpsiestheme_ic_search_activity_geocaching_lightgrey,
        R.drawable.gpsiestheme_ic_sport_geocaching,
        R.string.track_type_geocaching,
        TrackTypeCategory.OTHER),
    
    INDOORCLIMBING(
        "indoorclimbing",
        R.drawable.gpsiestheme_ic_search_activity_indoorclimbing_lightgrey,
        R.drawable.gpsiestheme_ic_sport_indoorclimbing,
        R.string.track_type_indoorclimbing,
        TrackTypeCategory.OTHER),

    RIDING(
        "riding",
        R.drawable.gpsiestheme_ic_search_activity_riding_lightgrey,
        R.drawable.gpsiestheme_ic_sport_riding,
        R.string.track_type_riding,
        TrackTypeCategory.OTHER),

    COACH(
        "coach",
        R.drawable.gpsiestheme_ic_search_activity_coach_lightgrey,
        R.drawable.gpsiestheme_ic_sport_coach,
        R.string.track_type_coach,
        TrackTypeCategory.OTHER),

    /**
     * Here too the key "packAnimalTrekking", not the constant name, is what get matches and
     * toString prints.
     */
    PACK_ANIMAL_TRAKKING(
        "packAnimalTrekking",
        R.drawable.gpsiestheme_ic_search_activity_packanimaltrekking_lightgrey,
        R.drawable.gpsiestheme_ic_sport_packanimaltrekking,
        R.string.track_type_packAnimalTrekking,
        TrackTypeCategory.OTHER),

    MISCELLANEOUS(
        "miscellaneous",
        R.drawable.gpsiestheme_ic_search_activity_miscellaneous_lightgrey,
        R.drawable.gpsiestheme_ic_sport_miscellaneous,
        R.string.track_type_miscellaneous,
        TrackTypeCategory.OTHER);

    /**
     * All five fields are assigned only in the constructor and never changed elsewhere in this
     * enum, so each constant's data stays as declared.
     */
    private String type;
    /**
     * Search-screen drawable id, returned by getResourceId.
     */
    private int resourceId;
    /**
     * Sport drawable id, returned by getWebIconResourceId.
     */
    private int webIconResourceId;
    /**
     * Label string resource; getResource resolves it to text, and getForSourceString compares its
     * resolved text with the given string.
     */
    private int stringResource;
    private TrackTypeCategory category;

    /**
     * The parameter resourceString is stored in the field stringResource.
     */
    private TrackType(String type, int resourceId, int webIconResourceId, int resourceString, TrackTypeCategory trackTypeCategory) {
        this.type = type;
        this.resourceId = resourceId;
        this.webIconResourceId = webIconResourceId;
        this.stringResource = resourceString;
        this.category = trackTypeCategory;
    }

    
    public String getTrackType() {
        return type;
    }

    /**
     * Resolves the label through the given context, so the text follows that context's locale and
     * configuration.
     */
    public String getResource(Context context) {
        return context.getString(stringResource);
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getWebIconResourceId() {
        return webIconResourceId;
    }

    public int getStringResource() {
        return stringResource;
    }

    public TrackTypeCategory getCategory() {
        return category;
    }
    
    /**
     * Overloads the built-in valueOf(String) by taking a constant and comparing key strings. Every
     * key in this enum is distinct, so the match is the constant passed in. A null argument throws
     * NullPointerException when its key is read.
     */
    public static TrackType valueOf(TrackType type) {
        for (TrackType compareType : TrackType.values()) {
            if (compareType.getTrackType().equals(type.getTrackType())) {
                return compareType;
            }
        }
        
        return null;
    }

    /**
     * Reverses toString by returning the constant whose key equals the argument exactly and
     * case-sensitively. For example, "mountainbiking" gives MOUNTAINBIKING, while
     * "MountainBiking", an unknown key or null gives null.
     */
    public static TrackType get(String trackTypeName) {
        for (TrackType trackTypeItem : TrackType.values()) {
            if (trackTypeItem.getTrackType().equals(trackTypeName)) {
                return trackTypeItem;
            }
        }
        return null;
    }

    /**
     * Returns the trackType enum for the string value displayed to users. This corresponds to the resource
     * string.
     * @param context
     *            The calling context.
     * @return The {@link TrackType} or null if not found.
     */
    public static TrackType getForSourceString(String sourceString, Context context) {
        // Each pass resolves a label in the context's current locale, so text saved under another
        // locale no longer matches. A null sourceString never equals a label and yields null.
        for (TrackType trackTypeItem : TrackType.values()) {
            if (context.getString(trackTypeItem.getStringResource()).equals(sourceString)) {
                return trackTypeItem;
            }
        }

        return null;
    }

    /**
     * Returns all member types for a group.
     */
    public static ArrayList<TrackType> getGroupMembers(TrackTypeCategory trackTypeCategory) {

        // A fresh list is built on every call, so callers may modify it without affecting later
        // results.
        ArrayList<TrackType> members = new ArrayList<TrackType>();

        // Declaration order is kept: WITH_BIKE gives BIKING, RACINGBIKE, MOUNTAINBIKING, SKATING,
        // CROSSSKATING, HANDCYCLE. A category that no constant carries, or null, yields an empty
        // list rather than an exception, because each constant's category is non-null.
        for (TrackType trackTypeItem : TrackType.values()) {
            if (trackTypeItem.getCategory().equals(trackTypeCategory)) {
                members.add(trackTypeItem);
            }
        }
        return members;
    }

    /**
     * Returns the key rather than the constant name, so string concatenation and logging show
     * "mountainbiking", and get(type.toString()) gives the same constant back.
     */
    @Override
    public String toString() {
        return type;
    }
}
