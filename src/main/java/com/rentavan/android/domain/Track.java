/*
 * Describes one track and carries it between Android components as a Parcelable. writeToParcel
 * writes the strings, the user fields, the coordinates and the numbers in a fixed order, then
 * writes each detail list as a bit mask. The Parcel constructor reads the same values back in
 * exactly that order, so the two methods must always change together. The user is reduced to name,
 * avatar URL and track count and rebuilt as a new TrackUser, and the position is reduced to
 * latitude and longitude. CREATOR is how the platform reaches that constructor.
 */
package com.rentavan.android.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Track  implements Parcelable {
  /**
   * Log tag used for the verbose parcel messages.
   */
  static final String TAG = Track.class.getSimpleName();

	private String fileId;
	private String trackName;
	/**
	 * Null after Track(String) until setTrackUser is called; writeToParcel reads three of its
	 * fields, so it must be set before the track is parceled.
	 */
	private TrackUser trackUser;
	/**
	 * Also null after Track(String); writeToParcel reads its latitude and longitude, so it must be
	 * set before parceling.
	 */
	private Position position;
	private String startAddress;
	private String createdAt;
	private String description;
	/**
	 * The detail lists start empty rather than null, so a track built from a name can still be
	 * parceled and the Parcel constructor can addAll into them.
	 */
	private List<TrackClassification> trackClassifications = new ArrayList<TrackClassification>();
	private List<TrackRoadbed> trackRoadbeds = new ArrayList<TrackRoadbed>();
	private List<TrackAttribute> trackAttributes = new ArrayList<TrackAttribute>();
	private List<TrackType> tracktypes = new ArrayList<TrackType>();
	private List<TrackRoad> trackRoads = new ArrayList<TrackRoad>();
	private List<TrackCharacter> trackCharacters = new ArrayList<TrackCharacter>();
	private int property;
	private int status;
	private int countTrackpoints;
	private double totalAscent;
	private double totalDescent;
	private double length;
	private double minHeight;
	private double maxHeight;
	
	/**
	 * Reads fields strictly in writeToParcel's order and with the same types; one mismatch shifts
	 * every value read after it.
	 */
	public Track(final Parcel in) {
    this.fileId = in.readString();
    this.trackName = in.readString();
    this.description = in.readString();
    
    // Only the user name, avatar URL and track count come through the parcel, and a fresh
    // TrackUser is built from them.
    this.trackUser = new TrackUser();
    this.trackUser.setUserName(in.readString());
    this.trackUser.setAvatarUrl(in.readString());
    this.trackUser.setCountTracks(in.readInt());
    
    // Java evaluates arguments left to right, so the first double read is the latitude, matching
    // the write order.
    this.position = new Position(in.readDouble(), in.readDouble());
    this.startAddress = in.readString();
    this.createdAt = in.readString();
    this.status = in.readInt();
    this.property = in.readInt();
    this.countTrackpoints = in.readInt();
    this.totalAscent = in.readDouble();
    this.totalDescent = in.readDouble();
    this.length = in.readDouble();
    this.minHeight = in.readDouble();
    this.maxHeight = in.readDouble();
    
    // each detail list is stored as a bit mask of enum ordinals
    final int attributeMask = in.readInt();
    // Collecting into an EnumSet returns entries in ordinal order with no duplicates, whatever
    // order they had when written; for example, [ILLUMINATED, SIGNPOSTED] is written as 5 and read
    // back as [SIGNPOSTED, ILLUMINATED].
    Set<TrackAttribute> attributes = EnumSet.noneOf(TrackAttribute.class);
    for (TrackAttribute attribute : TrackAttribute.values()) {
      // The shift binds tighter than &, so this tests bit ordinal of the mask; with mask 5,
      // SIGNPOSTED (bit 0) and ILLUMINATED (bit 2) match.
      if ((1 << attribute.ordinal() & attributeMask) != 0) {
        attributes.add(attribute);
      }
    }
    // Appends to the empty list created in the field declaration.
    this.trackAttributes.addAll(attributes);
    
    final int roadbedMask = in.readInt();
    Set<TrackRoadbed> roadbeds = EnumSet.noneOf(TrackRoadbed.class);
    for (TrackRoadbed roadbed : TrackRoadbed.values()) {
      if ((1 << roadbed.ordinal() & roadbedMask) != 0) {
        roadbeds.add(roadbed);
      }
    }
    this.trackRoadbeds.addAll(roadbeds);
    
    // Track types come back through readLong to match the writeLong in writeToParcel; the other
    // masks are ints.
    final long typeMask = in.readLong();
    Log.v(TAG, "+++++ reading Tracktype from Parcel: i = " + typeMask );
    Set<TrackType> tracktypes = EnumSet.noneOf(TrackType.class);
    for (TrackType type : TrackType.values()) {
      // The 1L operand keeps the shift in 64 bits; an int shift uses the distance mod 32, so
      // ordinal 32 would test bit 0 instead.
      if ((1L << type.ordinal() & typeMask) != 0) {
        tracktypes.add(type);
      }
    }
    this.tracktypes.addAll(tracktypes);
    
    // The masks are read in the order they were written: attributes, roadbeds, types, characters,
    // roads, classifications. This differs from the field declaration order.
    final int characterMask = in.readInt();
    Set<TrackCharacter> trackCharacters = EnumSet.noneOf(TrackCharacter.class);
    for (TrackCharacter character : TrackCharacter.values()) {
      if ((1 << character.ordinal() & characterMask) != 0) {
        trackCharacters.add(character);
      }
    }
    this.trackCharacters.addAll(trackCharacters);
    
    
    final int roadMask = in.readInt();
    Set<TrackRoad> trackRoads = EnumSet.noneOf(TrackRoad.class);
    for (TrackRoad road : TrackRoad.values()) {
      if ((1 << road.ordinal() & roadMask) != 0) {
        trackRoads.add(road);
      }
    }
    this.trackRoads.addAll(trackRoads);
    
    
    final int classificationMask = in.readInt();
    Set<TrackClassification> trackClassifications = EnumSet.noneOf(TrackClassification.class);
    for (TrackClassification classification : TrackClassification.values()) {
      if ((1 << classification.ordinal() & classificationMask) != 0) {
        trackClassifications.add(classification);
      }
    }
    this.trackClassifications.addAll(trackClassifications);
    // Logs the rebuilt track through toString once all detail lists are filled.
    Log.v(TAG, String.format("Received all Trackdetails via Parcel for Track (%s)", this.toString())); 
	}
	
	/**
	 * Sets only the name; the other references stay null and the numbers stay 0, apart from the
	 * empty detail lists.
	 */
	public Track(final String trackName) {
		this.trackName = trackName;
	}

	public String getTrackName() {
		return this.trackName;
	}

	public void setTrackName(String name) {
		this.trackName = name;
	}

	public Position getPosition() {
		return this.position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	/**
	 * Getters return the track's own list, so changes made through them alter the track. Setters
	 * store the given list itself, not a copy.
	 */
	public List<TrackClassification> getTrackClassifications() {
		return this.trackClassifications;
	}

	public void setTrackClassifications(List<TrackClassification> trackClassifications) {
		this.trackClassifications = trackClassifications;
	}

	public List<TrackRoadbed> getTrackRoadbeds() {
		return this.trackRoadbeds;
	}

	public void setTrackRoadbeds(List<TrackRoadbed> trackRoadbeds) {
		this.trackRoadbeds = trackRoadbeds;
	}

	public List<TrackAttribute> getTrackAttributes() {
		return this.trackAttributes;
	}

	public void setTrackAttributes(List<TrackAttribute> trackAttributes) {
		this.trackAttributes = trackAttributes;
	}

	public List<TrackType> getTracktypes() {
		return this.tracktypes;
	}

	public void setTracktypes(List<TrackType> tracktypes) {
		this.tracktypes = tracktypes;
	}

	public List<TrackRoad> getTrackRoads() {
		return this.trackRoads;
	}
	
	public void setTrackRoads(List<TrackRoad> trackRoads) {
		this.trackRoads = trackRoads;
	}
	
	public List<TrackCharacter> getTrackCharacters() {
    return this.trackCharacters;
  }
  
  public void setTrackCharacters(List<TrackCharacter> trackCharacters) {
    this.trackCharacters = trackCharacters;
  }

	public double getTotalAscent() {
		return this.totalAscent;
	}
	
	public void setTotalAscent(double ascent) {
		this.totalAscent = ascent;
	}

	public double getTotalDescent() {
		return this.totalDescent;
	}

	public void setTotalDescent(double descent) {
		this.totalDescent = descent;
	}

	public double getLength() {
		return this.length;
	}

	public void setLength(double length) {
		this.length = length;
	}
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(String date) {
		this.createdAt = date;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setProperty(int property) {
		this.property = property;
	}

	public int getProperty() {
		return this.property;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileId() {
		return this.fileId;
	}

	public void setMinHeight(double minHeight) {
		this.minHeight = minHeight;
	}

	public double getMinHeight() {
		return this.minHeight;
	}

	public double getMaxHeight() {
		return this.maxHeight;
	}

	public void setMaxHeight(double maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getCountTrackpoints() {
		return this.countTrackpoints;
	}

	public void setCountTrackpoints(int countTrackpoints) {
		this.countTrackpoints = countTrackpoints;
	}

	public TrackUser getTrackUser() {
    return this.trackUser;
  }

  public void setTrackUser(TrackUser trackUser) {
    this.trackUser = trackUser;
  }
  
  public void setStartAddress(String startAddress) {
    this.startAddress = startAddress;
  }
  
  public String getStartAddress() {
    return this.startAddress;
  }

	/**
	 * Doubles are printed with one decimal place under the default locale, so the decimal
	 * separator depends on the device. Detail lists print their enum keys through each enum's
	 * toString.
	 */
	public String toString() {
   	StringBuilder sb = new StringBuilder();
  	sb.append("Track: ("                    + String.format("'%s'; ", this.trackName));
  	sb.append(String.format("from %s; ", this.trackUser));
  	sb.append(String.format("at %s; ", this.createdAt));
  	sb.append(String.format("%s; ", this.fileId));
  	sb.append(String.format("Asc:%.1f; ", this.totalAscent));
  	sb.append(String.format("Desc:%.1f; ", this.totalDescent));
  	sb.append(String.format("minHght:%.1f; ", this.minHeight));
    sb.append(String.format("maxHght:%.1f; ", this.maxHeight));
    sb.append(String.format("Length:%.1f; ", this.length));
    sb.append(String.format("(%s); ", this.position));
    sb.append(String.format("%s; ", this.trackClassifications));
    sb.append(String.format("%s; ", this.trackRoadbeds));
    sb.append(String.format("%s; ", this.trackAttributes));
    sb.append(String.format("%s; ", this.tracktypes));
    sb.append(String.format("%s; ", this.trackRoads));
    sb.append(String.format("%s; ", this.trackCharacters));
    sb.append(")");
    return sb.toString();
	}

	/**
	 * The Parcelable contract has the platform look up this static field, named CREATOR, to
	 * rebuild tracks and arrays of tracks from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public Track createFromParcel(final Parcel in) {
      return new Track(in);
    }

    public Track[] newArray(final int size) {
      return new Track[size];
    }
  };

  /**
   * Returns 0 because the parcel carries only strings and numbers, with no file descriptors.
   */
  public int describeContents() {
    return 0;
  }

  
  /**
   * Write to parcel
   * @param dest the parcel
   * @param flags parcel flag
   */
  public void writeToParcel(final Parcel dest, final int flags) {
    // The write order here defines the layout that the Parcel constructor reads; the two must
    // change together.
    dest.writeString(this.fileId);
    dest.writeString(this.trackName);
    dest.writeString(this.description);
    
    // Only these three user fields are written. trackUser must not be null here.
    dest.writeString(this.trackUser.getUserName());
    dest.writeString(this.trackUser.getAvatarUrl());
    dest.writeInt(this.trackUser.getCountTracks());
    
    // position must be non-null at this point; its latitude is written first.
    dest.writeDouble(this.position.getLatitude());
    dest.writeDouble(this.position.getLongitude());
    dest.writeString(this.startAddress);
    dest.writeString(this.createdAt);
    dest.writeInt(this.status);
    dest.writeInt(this.property);
    dest.writeInt(this.countTrackpoints);
    dest.writeDouble(this.totalAscent);
    dest.writeDouble(this.totalDescent);
    dest.writeDouble(this.length);
    dest.writeDouble(this.minHeight);
    dest.writeDouble(this.maxHeight);
    
    
    // Each list becomes one int with bit (1 << ordinal) set per entry. For example, [SIGNPOSTED,
    // ILLUMINATED] gives 1 | 4 = 5, and duplicates set the same bit only once. An int holds ordinals
    // below 32, so the 33 track types go into a long. Reordering or inserting enum constants
    // changes what existing masks mean.
    int i = 0;
    // i is reused for each int mask.
    for (TrackAttribute attribute : this.trackAttributes) {
      i |= (1 << attribute.ordinal());
    }
    dest.writeInt(i);
    
    // Reset before each list so bits from the previous mask do not carry into the next one.
    i = 0;
    for (TrackRoadbed roadbed : this.trackRoadbeds) {
      i |= (1 << roadbed.ordinal());
    }
    dest.writeInt(i);
    
    // Held in a separate long and written with writeLong so that ordinals from 32 to 63 keep their
    // own bit.
    long types = 0;
    for (TrackType type: this.tracktypes) {
      // 1L is needed here, because 1 << 32 as an int would wrap around to bit 0 and clash with the
      // first type.
      types |= (1L << type.ordinal());
      // Logs the running mask after each type is added.
      Log.v(TAG, "+++++ writing to Parcel: Tracktype = " + type + " = result:" + types); 
    }
    dest.writeLong(types);
    
    i = 0;
    for (TrackCharacter character : this.trackCharacters) {
      i |= (1 << character.ordinal());
    }
    dest.writeInt(i);
    
    i = 0;
    for (TrackRoad road : this.trackRoads) {
      i |= (1 << road.ordinal());
    }
    dest.writeInt(i);
    
    i = 0;
    for (TrackClassification classification : this.trackClassifications) {
      i |= (1 << classification.ordinal());
    }
    dest.writeInt(i);
    
    // Logs the Parcel object's own string form, not the track's fields.
    Log.v(TAG, String.format("Writing Parcel Trackdetails for Track (%s)", dest.toString()));
  }
}
