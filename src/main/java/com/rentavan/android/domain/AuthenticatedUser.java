/*
 * Holds the state of one signed-in user: a name, a hash string, an authenticated flag, a net-check
 * flag and a preferred track type. Each getter and setter pair reads or replaces one field with no
 * checks, so null or any other value can be stored. toString prints every field except the
 * net-check flag.
 */
package com.rentavan.android.domain;

public class AuthenticatedUser {

	private String userName;
	private boolean authenticated = false;
	private boolean netCheckEnabled = false;
	private String authenticatedHash;
	/**
	 * A new instance starts unauthenticated, with net check off and BIKING as the preferred type,
	 * until a setter changes them.
	 */
	private TrackType preferredTrackType = TrackType.BIKING;

	public AuthenticatedUser() {
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAuthenticatedHash() {
		return this.authenticatedHash;
	}

	public void setAuthenticatedHash(String authenticatedHash) {
		this.authenticatedHash = authenticatedHash;
	}

	public TrackType getPreferredTrackType() {
		return this.preferredTrackType;
	}

	public void setPreferredTrackType(TrackType preferredTrackType) {
		this.preferredTrackType = preferredTrackType;
	}

	public boolean isAuthenticated() {
		return this.authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String toString() {
		return String.format("[%s, (hash:%s), (auth:%s), (pref:%s)]", 
				this.userName, 
				this.authenticatedHash, 
				Boolean.valueOf(this.authenticated),
				this.preferredTrackType);
	}

	public boolean isNetCheckEnabled() {
		return this.netCheckEnabled;
	}

	public void setNetCheckEnabled(boolean netCheckEnabled) {
		this.netCheckEnabled = netCheckEnabled;
	}
}
