/*
 * Holds shared single-character string constants: comma, space, pipe and double quote.
 */
package com.rentavan.android;

/**
 * constants for global use.
 */
public class Constant {
    public static final String COMMA = ",";
    public static final String SPACE = " ";
    public static final String PULP = "|";
    public static final String QUATATION_MARKS = "\"";
}
