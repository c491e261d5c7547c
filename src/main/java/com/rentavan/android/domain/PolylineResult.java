/*
 * Pairs an int with a Position. The two-argument constructor or the setters fill both, and the
 * no-argument constructor leaves them at 0 and null.
 */
package com.rentavan.android.domain;

public class PolylineResult {

	private int lineNumer;
	private Position position;

	public PolylineResult() {
	}

	public PolylineResult(int lineNumer, Position position) {
		this.lineNumer = lineNumer;
		this.position = position;
	}

	public int getLineNumer() {
		return this.lineNumer;
	}

	public void setLineNumer(int lineNumer) {
		this.lineNumer = lineNumer;
	}

	public Position getPosition() {
		return this.position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}
}
