/*
 * A Track that holds a local recording's row id and two flags, for whether the recording was
 * uploaded and saved. New instances start with a Position at 0,0, so code that reads the start
 * position never gets null.
 */
package com.rentavan.android.tracking;

import com.rentavan.android.domain.Position;
import com.rentavan.android.domain.Track;

/**
 * A track recorded on this device, a row of the tracks table. The id is that row's id as text.
 * It has no start position of its own, so the position is set to 0,0.
 */
public class RecordedTrack extends Track {

    /**
     * Digits only, so TrackUtils.isInternalTrackId tells these apart from server fileIds.
     */
    private String id;
    private boolean uploaded;
    private boolean saved;

    public RecordedTrack(String name) {
        super(name);
        // new Position() leaves latitude and longitude at 0.0.
        setPosition(new Position());
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isUploaded() {
        return this.uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isSaved() {
        return this.saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
