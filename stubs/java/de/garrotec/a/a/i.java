// Stand-in for the NetCheck measurement SDK: the trigger of a sample.
package de.garrotec.a.a;

public enum i {
    EXTERNAL
}
