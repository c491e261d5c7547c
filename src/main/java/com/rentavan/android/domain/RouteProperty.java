/*
 * Gives each of the two route kinds a fixed int code, 1 or 2, through getValue.
 */
package com.rentavan.android.domain;

public enum RouteProperty {

	CIRCUIT(1), ONE_WAY(2);

	private final int value;

	RouteProperty(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
