/*
 * Carries one tracking update as a Parcelable, so it can be passed between components. It holds a
 * location, current and average speed, track length, pace texts and a minimum-distance flag.
 * writeToParcel and the Parcel constructor must write and read the same fields in the same order.
 * latLng is not sent but is rebuilt on demand from location.
 */
package com.rentavan.android.tracking;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class TrackingResult implements Parcelable {
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TrackingResult createFromParcel(Parcel in) {
            return new TrackingResult(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new TrackingResult[size];
        }
    };
    private LatLng latLng;
    /**
     * -1 marks an unknown speed and is the value hasSpeed checks for.
     */
    private double speedInKmPerHour = -1;
    private Double avgSpeedInKmPerHour;
    private double trackLength;
    private boolean minDistance;
    private String pace;
    private String avgPace;
    private Location location;

    public TrackingResult() {
    }

    public TrackingResult(Parcel parcel) {
        // Reads must follow the order of writeToParcel: speed, average, length, flag, pace,
        // average pace, location.
        speedInKmPerHour = parcel.readDouble();
        avgSpeedInKmPerHour = (Double) parcel.readValue(Double.class.getClassLoader());
        trackLength = parcel.readDouble();
        // The flag travels as an int, 1 for true and 0 for false.
        minDistance = 1 == parcel.readInt();
        pace = parcel.readString();
        avgPace = parcel.readString();
        location = parcel.readParcelable(ClassLoader.getSystemClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(speedInKmPerHour);
        // avgSpeedInKmPerHour travels boxed, so an unset (null) average stays null.
        out.writeValue(avgSpeedInKmPerHour);
        out.writeDouble(trackLength);
        out.writeInt(minDistance ? 1 : 0);
        out.writeString(pace);
        out.writeString(avgPace);
        // Location nests as its own Parcelable and is the last field read back.
        out.writeParcelable(location, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public double getSpeedInKmPerHour() {
        return speedInKmPerHour;
    }

    public void setSpeedInKmPerHour(double speedInKmPerHour) {
        this.speedInKmPerHour = speedInKmPerHour;
    }

    public boolean hasSpeed() {
        // True for any value set other than -1, including 0.
        return (speedInKmPerHour != -1);
    }

    public Double getAvgSpeedInKmPerHour() {
        return avgSpeedInKmPerHour;
    }

    public void setAvgSpeedInKmPerHour(Double avgSpeedInKmPerHour) {
        this.avgSpeedInKmPerHour = avgSpeedInKmPerHour;
    }

    public LatLng getLatLng() {
        // Built once from location and then cached, so a location must be set first, and a later
        // setLocation does not change it.
        if (latLng == null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public double getTrackLength() {
        return this.trackLength;
    }

    public String getAvgPace() {
        return avgPace;
    }

    public void setTrackLength(double trackLength) {
        this.trackLength = trackLength;
    }

    public String getPace() {
        return this.pace;
    }

    public void setPace(String pace) {
        this.pace = pace;
    }

    public boolean isMinDistance() {
        return this.minDistance;
    }

    public void setMinDistance(boolean minDistance) {
        this.minDistance = minDistance;
    }

    public void setAvgPace(String avgPace) {
        this.avgPace = avgPace;
    }

    @Override
    public String toString() {
        // avgPace and latLng are left out of this text.
        return "TrackingResult{" +
                "speedInKmPerHour=" + speedInKmPerHour +
                ", avgSpeedInKmPerHour=" + avgSpeedInKmPerHour +
                ", trackLength=" + trackLength +
                ", minDistance=" + minDistance +
                ", pace=" + pace +
                ", location=" + location +
                '}';
    }
}
