/*
 * Converts speeds among metres per second, kilometres per hour and pace in minutes per kilometre.
 * As in LengthUnit, target.convert(value, source) calls the source unit's to-method for the
 * target, and each constant overrides every to-method. Pace is the inverse of speed, so
 * conversions to or from pace divide, and a zero input gives infinity.
 */
package com.rentavan.android.units;

public enum SpeedUnit {

    METERPERSECOND {
        @Override
        public double convert(final double sourceValue, final SpeedUnit sourceUnit) {
            return sourceUnit.toMeterPerSec(sourceValue);
        }

        @Override
        public double toMeterPerSec(final double meters) {
            return meters;
        }

        @Override
        public double toKilometerPerHour(final double meters) {
            // With MAX as the limit only an infinite input is clamped; otherwise this is a plain
            // multiplication by 3.6.
            return SpeedUnit.scale(meters, SpeedUnit.THREE_POINT_SIX, SpeedUnit.MAX);
        }

        @Override
        public double toPacePerKilometer(final double meters) {
            // 60 / 3.6 is about 16.667, so 2.5 m/s gives about 6.667 minutes per kilometre.
            return SpeedUnit.SIXTY / SpeedUnit.THREE_POINT_SIX / meters;
        }

    },

    KILOMETERPERHOUR {
        @Override
        public double convert(final double d, final SpeedUnit u) {
            return u.toKilometerPerHour(d);
        }

        @Override
        public double toKilometerPerHour(final double d) {
            return d;
        }

        @Override
        public double toMeterPerSec(final double d) {
            return d / SpeedUnit.THREE_POINT_SIX;
        }

        @Override
        public double toPacePerKilometer(final double d) {
            // 10 km/h gives 60 / 10 = 6 minutes per kilometre.
            return SpeedUnit.SIXTY / d;
        }

    },

    PACEPERKILOMETER {
        @Override
        public double convert(final double d, final SpeedUnit u) {
            return u.toPacePerKilometer(d);
        }

        @Override
        public double toKilometerPerHour(final double d) {
            // The same inverse works in both directions: 5 minutes per kilometre gives 12 km/h.
            return SpeedUnit.SIXTY / d;
        }

        @Override
        public double toMeterPerSec(final double d) {
            // 5 minutes per kilometre gives 16.667 / 5, about 3.33 m/s.
            return (SpeedUnit.SIXTY / SpeedUnit.THREE_POINT_SIX) / d;
        }

        @Override
        public double toPacePerKilometer(final double d) {
            return d;
        }

    };

    static final double MAX = Double.MAX_VALUE;
    static final double IDENT = 1.0;

    static final double THOUSAND = 1000.0;
    static final double MILLION = 1000000.0;
    static final double THREE_THOUSAND_SIX_HUNDRED = 3599.9999046325684;
    static final double SIX_HUNDRED = 600.0;
    /**
     * One metre per second is 3.6 km/h.
     */
    static final double THREE_POINT_SIX = 3.6;
    static final double SIXTY = 60.0;
    static final double SIX = 6.0;

    /**
     * Clamps like LengthUnit.scale; its one caller passes MAX, so only infinite inputs are
     * clamped.
     */
    static double scale(double d, final double m, final double over) {
        // Values beyond the limit are clamped instead of multiplied
        if (d > over) {
            return Double.MAX_VALUE;
        }
        if (d < -over) {
            return -Double.MAX_VALUE;
        }
        return d * m;
    }

    /**
     * Fallbacks that only throw; each constant overrides all four.
     */
    public double convert(final double sourceValue, final SpeedUnit sourceUnit) {
        throw new AbstractMethodError();
    }

    public double toMeterPerSec(final double sourceValue) {
        throw new AbstractMethodError();
    }

    public double toKilometerPerHour(final double sourceValue) {
        throw new AbstractMethodError();
    }

    public double toPacePerKilometer(final double sourceValue) {
        throw new AbstractMethodError();
    }

}
