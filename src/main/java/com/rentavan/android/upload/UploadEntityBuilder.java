/*
 * Collects form fields for a track upload into one SimpleMultipartEntity through chained calls and
 * hands that entity out from build(). The constructor adds the fixed device and button fields
 * first. Each list setter adds one repeated field per element using its toString(), and the text
 * setters skip null or empty values. Parts are added in call order, and the builder never removes
 * one.
 */
package com.rentavan.android.upload;

import android.text.TextUtils;

import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;

import java.util.List;

public final class UploadEntityBuilder {

    /**
     * The single entity every setter writes into; build() returns this same instance, so setter
     * calls made after build() still change it.
     */
    private final SimpleMultipartEntity entity = new SimpleMultipartEntity();

    public UploadEntityBuilder() {
        entity.addPart("device", "android");
        entity.addPart("uploadButton", "speichern");
    }

    /**
     * A null or empty list adds nothing; otherwise each element goes through setTrackType, so a
     * list of three types yields three trackTypes parts.
     */
    public UploadEntityBuilder setTrackTypes(List<TrackType> trackTypes) {
        if (trackTypes != null && !trackTypes.isEmpty()) {
            TrackType[] types = trackTypes.toArray(new TrackType[0]);
            for (TrackType type : types) {
                setTrackType(type);
            }
        }
        return this;
    }

    public UploadEntityBuilder setTrackClassifications(List<TrackClassification> trackClassifications) {
        if (trackClassifications != null && !trackClassifications.isEmpty()) {
            TrackClassification[] classifications = trackClassifications.toArray(new TrackClassification[0]);
            for (TrackClassification classification : classifications) {
                setTrackClassification(classification);
            }
        }
        return this;
    }

    public UploadEntityBuilder setTrackCharacters(List<TrackCharacter> trackCharacters) {
        if (trackCharacters != null && !trackCharacters.isEmpty()) {
            TrackCharacter[] characters = trackCharacters.toArray(new TrackCharacter[0]);
            for (TrackCharacter character : characters) {
                setTrackCharacter(character);
            }
        }
        return this;
    }

    public UploadEntityBuilder setTrackAttributes(List<TrackAttribute> trackAttributes) {
        if (trackAttributes != null && !trackAttributes.isEmpty()) {
            TrackAttribute[] attributes = trackAttributes.toArray(new TrackAttribute[0]);
            for (TrackAttribute attribute : attributes) {
                setTrackAttribute(attribute);
            }
        }
        return this;
    }

    public UploadEntityBuilder setTrackRoadbeds(List<TrackRoadbed> trackRoadbeds) {
        if (trackRoadbeds != null && !trackRoadbeds.isEmpty()) {
            TrackRoadbed[] roadbeds = trackRoadbeds.toArray(new TrackRoadbed[0]);
            for (TrackRoadbed roadbed : roadbeds) {
                setTrackRoadbed(roadbed);
            }
        }
        return this;
    }

    public UploadEntityBuilder setTrackRoads(List<TrackRoad> trackRoads) {
        if (trackRoads != null && !trackRoads.isEmpty()) {
            TrackRoad[] roads = trackRoads.toArray(new TrackRoad[0]);
            for (TrackRoad road : roads) {
                setTrackRoad(road);
            }
        }
        return this;
    }

    /**
     * Calls toString() with no null check, so the caller must pass a non-null value; the other
     * single-value track setters below behave the same way.
     */
    public UploadEntityBuilder setTrackType(TrackType trackType) {
        entity.addPart("trackTypes", trackType.toString());
        return this;
    }

    public UploadEntityBuilder setTrackClassification(TrackClassification trackClassification) {
        entity.addPart("trackClassifications", trackClassification.toString());
        return this;
    }

    public UploadEntityBuilder setTrackCharacter(TrackCharacter trackCharacter) {
        entity.addPart("trackCharacters", trackCharacter.toString());
        return this;
    }

    public UploadEntityBuilder setTrackAttribute(TrackAttribute trackAttribute) {
        entity.addPart("trackAttributes", trackAttribute.toString());
        return this;
    }

    public UploadEntityBuilder setTrackRoadbed(TrackRoadbed trackRoadbed) {
        entity.addPart("trackRoadbeds", trackRoadbed.toString());
        return this;
    }

    public UploadEntityBuilder setTrackRoad(TrackRoad trackRoad) {
        entity.addPart("trackRoads", trackRoad.toString());
        return this;
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so a missing name leaves the
     * filename field out entirely.
     */
    public UploadEntityBuilder setTrackName(String trackName) {
        if (!TextUtils.isEmpty(trackName)) {
            entity.addPart("filename", trackName);
        }
        return this;
    }

    public UploadEntityBuilder setDescription(String description) {
        if (!TextUtils.isEmpty(description)) {
            entity.addPart("fileDescription", description);
        }
        return this;
    }

    /**
     * -1 is sent as 1; any other value, e.g. 0 or 2, is sent as its decimal text.
     */
    public UploadEntityBuilder setStatus(int status) {
        if (status == -1) {
            status = 1;
        }
        entity.addPart("status", "" + status);
        return this;
    }

    /**
     * Adds the bytes as a file part named formFile under the fixed file name track.csv; the buffer
     * is neither checked nor copied here.
     */
    public UploadEntityBuilder setUploadFile(byte[] buffer) {
        entity.addPart("formFile", "track.csv", buffer);
        return this;
    }

    /**
     * Like the name and description, an empty or null hash adds no authenticateHash part at all.
     */
    public UploadEntityBuilder setLoginHash(String loginHash) {
        if (!TextUtils.isEmpty(loginHash)) {
            entity.addPart("authenticateHash", loginHash);
        }
        return this;
    }

    /**
     * Returns the live entity, not a snapshot; UploadTask takes it and registers its progress
     * listener on it.
     */
    public SimpleMultipartEntity build() {
        return entity;
    }

}
