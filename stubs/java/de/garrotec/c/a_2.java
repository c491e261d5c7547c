// Stand-in for the NetCheck measurement SDK: no measurement runs; this keeps the configuration and the consent
// the app hands over, so they can be read back.
package de.garrotec.c;

import de.garrotec.a.a.i;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public class a_2 {
    private static final a_2 _sInstance = new a_2();
    private static boolean _sPrepared = false;

    private final String id = UUID.randomUUID().toString();
    private l services;
    private boolean active = false; // consent given
    private String uploadUrl;
    private boolean onlineMode = false;
    private boolean background = false;
    private boolean locForegroundService = false;
    private int[] locTimes;

    /**
     * @return <code>true</code> once prepared
     */
    public static boolean b() {
        return _sPrepared;
    }

    /**
     * @return The single instance, never <code>null</code>
     */
    public static a_2 a() {
        return _sInstance;
    }

    public static void a( String pubAesKey, l services ) {
        _sInstance.services = services;
        _sPrepared = true;
    }

    // Setters return true when the value changed.

    public boolean d( boolean isActive ) {
        boolean changed = active != isActive;
        active = isActive;
        return changed;
    }

    public boolean a( String url ) {
        boolean changed = !Objects.equals( uploadUrl, url );
        uploadUrl = url;
        return changed;
    }

    public boolean g( boolean isModeOn ) {
        boolean changed = onlineMode != isModeOn;
        onlineMode = isModeOn;
        return changed;
    }

    public boolean c( boolean isEnabled ) {
        boolean changed = background != isEnabled;
        background = isEnabled;
        return changed;
    }

    public boolean b( boolean isEnabled ) {
        boolean changed = locForegroundService != isEnabled;
        locForegroundService = isEnabled;
        return changed;
    }

    public boolean a( int gpsSTO, int gpsMax, int netSTO, int netMax ) {
        int[] times = { gpsSTO, gpsMax, netSTO, netMax };
        boolean changed = !Arrays.equals( locTimes, times );
        locTimes = times;
        return changed;
    }

    /**
     * Applies a changed configuration; nothing runs here that must pick it up.
     */
    public void a( boolean changed ) {
    }

    /**
     * New sample; nothing is measured here.
     */
    public void a( long delayMs, i trigger ) {
    }

    /**
     * Drops the collected data; nothing is collected here.
     */
    public void n() {
    }

    public String l() {
        return id;
    }

    public boolean p() {
        return background;
    }

    //------------------------------------ R E A D   B A C K ----------------------------------------------------------
    public boolean isActive() {
        return active;
    }

    public boolean isLocForegroundService() {
        return locForegroundService;
    }
}
