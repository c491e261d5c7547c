/*
 * A plain data holder for a track owner's name, avatar and track count, filled field by field
 * through its setters.
 */
package com.rentavan.android.domain;

/**
 * The owner of a track as the server names it: user name, avatar URL without a scheme and the
 * number of tracks the user has.
 */
public class TrackUser {

    private String userName;
    private String avatarUrl;
    private int countTracks;

    public TrackUser() {
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getCountTracks() {
        return this.countTracks;
    }

    public void setCountTracks(int countTracks) {
        this.countTracks = countTracks;
    }

    @Override
    public String toString() {
        // Used as the display text, for example "walker (3)" for a user with three tracks.
        return this.userName + " (" + this.countTracks + ")";
    }
}
