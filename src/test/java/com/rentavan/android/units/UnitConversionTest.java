/*
 * Checks that the length, speed and pace unit enums convert values as expected, and that pace
 * formats as minutes and seconds. The copies in the root package are run through the same cases.
 * convert(value, source) turns a value given in the source unit into the receiving constant's
 * unit.
 */
package com.rentavan.android.units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Length, speed and pace conversions and the pace format the recording statistics use (units/*), and the root
 * package's copies of them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {

    /**
     * Tolerance for floating-point comparisons.
     */
    private static final double D = 1e-6;

    @Test
    public void lengthConversions() {
        assertEquals(2.5, LengthUnit.METERS.toKilometers(2500), D);
        assertEquals(2500, LengthUnit.KILOMETERS.toMeters(2.5), D);
        // The receiving constant is the target: 2500 metres become 2.5 kilometres.
        assertEquals(2.5, LengthUnit.KILOMETERS.convert(2500, LengthUnit.METERS), D);
        assertEquals(2500, LengthUnit.METERS.convert(2.5, LengthUnit.KILOMETERS), D);
        // The test expects Double.MAX_VALUE back unchanged, where multiplying by 1000 would
        // overflow to infinity.
        assertEquals(Double.MAX_VALUE, LengthUnit.KILOMETERS.toMeters(Double.MAX_VALUE), 0);

        assertEquals(1.5, com.rentavan.android.LengthUnit.KILOMETERS.convert(1500, com.rentavan.android.LengthUnit.METERS), D);
        assertEquals(1500, com.rentavan.android.LengthUnit.KILOMETERS.toMeters(1.5), D);
    }

    @Test
    public void speedAndPaceConversions() {
        assertEquals(18, SpeedUnit.METERPERSECOND.toKilometerPerHour(5), D);
        assertEquals(5, SpeedUnit.KILOMETERPERHOUR.toMeterPerSec(18), D);
        assertEquals(5, SpeedUnit.KILOMETERPERHOUR.toPacePerKilometer(12), D);
        assertEquals(12, SpeedUnit.PACEPERKILOMETER.toKilometerPerHour(5), D);
        // A pace of 5 min/km is 12 km/h, which is 12 / 3.6 ≈ 3.333 m/s.
        assertEquals(60 / 3.6 / 5, SpeedUnit.PACEPERKILOMETER.toMeterPerSec(5), D);
        assertEquals(36, SpeedUnit.KILOMETERPERHOUR.convert(10, SpeedUnit.METERPERSECOND), D);
        assertEquals(10, SpeedUnit.METERPERSECOND.convert(36, SpeedUnit.KILOMETERPERHOUR), D);
        assertEquals(5, SpeedUnit.PACEPERKILOMETER.convert(12, SpeedUnit.KILOMETERPERHOUR), D);
        // At 2.5 m/s, one kilometre takes 1000 / 2.5 = 400 s, which is about 6.667 min.
        assertEquals(1000 / 2.5 / 60, SpeedUnit.PACEPERKILOMETER.convert(2.5, SpeedUnit.METERPERSECOND), D);
        // At zero speed, pace is infinite rather than an error.
        assertEquals(Double.POSITIVE_INFINITY, SpeedUnit.KILOMETERPERHOUR.toPacePerKilometer(0), 0);

        com.rentavan.android.SpeedUnit root = com.rentavan.android.SpeedUnit.METERPERSECOND;
        assertEquals(18, root.toKilometerPerHour(5), D);
        assertEquals(60 / 3.6 / 5, root.toPacePerKilometer(5), D);
        assertEquals(5, com.rentavan.android.SpeedUnit.PACEPERKILOMETER.convert(12, com.rentavan.android.SpeedUnit.KILOMETERPERHOUR), D);
    }

    @Test
    public void paceIsMinutesColonTruncatedSeconds() {
        assertEquals("4:15", SpeedUtils.formatPace(4.25));
        // 0.125 min is 7.5 s. The seconds are truncated to 7 and padded to two digits.
        assertEquals("6:07", SpeedUtils.formatPace(6.125));
        assertEquals("5:00", SpeedUtils.formatPace(5));
        // Zero and negative paces format to null rather than a string.
        assertNull(SpeedUtils.formatPace(0));
        assertEquals("6:07", com.rentavan.android.SpeedUtils.formatPace(6.125));
        assertNull(com.rentavan.android.SpeedUtils.formatPace(-1));
    }
}
