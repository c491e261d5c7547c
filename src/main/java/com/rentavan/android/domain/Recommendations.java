/*
 * A named list type for recommended tracks; it adds nothing to ArrayList.
 */
package com.rentavan.android.domain;

import java.util.ArrayList;

public class Recommendations extends ArrayList<Track> {

}
