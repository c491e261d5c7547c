/*
 * Carries one page of track search results: the tracks, a result count and a flag for whether
 * another page follows. All three are set once in the constructor and are only read after that.
 * The list reference is stored as given, so later changes the caller makes to that list show
 * through.
 */
package com.rentavan.android.domain;

import java.util.List;

public class SearchTrackResults {

	private List<Track> resultTracks;
	/**
	 * Passed in separately from the list, so it can differ from resultTracks.size().
	 */
	private int results;
	private boolean next;
	
	public SearchTrackResults(List<Track> resultTracks, int results, boolean next) {
		super();
		
		this.resultTracks = resultTracks;
		this.results = results;
		this.next = next;
		}

	public List<Track> getResultTracks() {
		return this.resultTracks;
	}

	public int getResults() {
		return this.results;
	}

	public boolean hasNext() {
		return this.next;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SearchTrackResults{");
		builder.append("results=");
		builder.append(this.results);
		builder.append(", hasNextPage=");
		builder.append(this.next);
		builder.append(", resultTracks=");
		builder.append(this.resultTracks);
		builder.append("}");
		return builder.toString();
	}
}
