/*
 * Converts speeds among meters per second, kilometers per hour and pace in minutes per kilometer.
 * Each constant overrides every method, and convert on the target constant asks the source
 * constant for the value in the target's unit. Pace is the reciprocal of speed, so the conversions
 * between them divide by the input.
 */
package com.rentavan.android;

public enum SpeedUnit {
    METERPERSECOND {
        @Override
        public double toMeterPerSec(double speed) {
            return speed;
        }

        @Override
        public double toKilometerPerHour(double speed) {
            // Finite input is multiplied by 3.6, e.g. 10 m/s gives 36 km/h, while infinite input
            // comes back as ±MAX.
            return scale(speed, THREE_POINT_SIX, Double.MAX_VALUE);
        }

        @Override
        public double toPacePerKilometer(double speed) {
            // 60/3.6 turns m/s into minutes per kilometer, e.g. 2.5 m/s gives 6.67; a speed of
            // zero yields infinity, not an exception.
            return SIXTY / THREE_POINT_SIX / speed;
        }

        @Override
        public double convert(double sourcePace, SpeedUnit sourceUnit) {
            return sourceUnit.toMeterPerSec(sourcePace);
        }
    },
    KILOMETERPERHOUR {
        @Override
        public double toMeterPerSec(double speed) {
            return speed / THREE_POINT_SIX;
        }

        @Override
        public double toKilometerPerHour(double speed) {
            return speed;
        }

        @Override
        public double toPacePerKilometer(double speed) {
            // 60 divided by km/h, e.g. 12 km/h gives a pace of 5.0.
            return SIXTY / speed;
        }

        @Override
        public double convert(double sourceKilometer, SpeedUnit sourceUnit) {
            return sourceUnit.toKilometerPerHour(sourceKilometer);
        }
    },
    PACEPERKILOMETER {
        @Override
        public double toMeterPerSec(double pace) {
            // Inverse of the meter-per-second pace formula: a pace of 6 gives 16.67 / 6 ≈ 2.78
            // m/s.
            return SIXTY / THREE_POINT_SIX / pace;
        }

        @Override
        public double toKilometerPerHour(double pace) {
            return SIXTY / pace;
        }

        @Override
        public double toPacePerKilometer(double pace) {
            return pace;
        }

        @Override
        public double convert(double sourcePace, SpeedUnit sourceUnit) {
            return sourceUnit.toPacePerKilometer(sourcePace);
        }
    };

    static final double IDENT = 1.0;
    static final double SIX = 6.0;
    static final double SIXTY = 60.0;
    static final double THREE_POINT_SIX = 3.6;
    static final double SIX_HUNDRED = 600.0;
    static final double THREE_THOUSAND_SIX_HUNDRED = 3599.9999046325684;
    static final double THOUSAND = 1000.0;
    static final double MILLION = 1000000.0;
    static final double MAX = Double.MAX_VALUE;

    /**
     * Returns speed times multiplier, or ±MAX when speed lies outside [-max, max].
     */
    static double scale(double speed, double multiplier, double max) {
        if (speed > max) {
            return MAX;
        } else if (speed < -max) {
            return -MAX;
        }
        return speed * multiplier;
    }

    public double convert(double sourceSpeed, SpeedUnit sourceUnit) {
        // subclasses override this
        throw new AbstractMethodError();
    }

    public double toMeterPerSec(double length) {
        // subclasses override this
        throw new AbstractMethodError();
    }

    public double toKilometerPerHour(double length) {
        // subclasses override this
        throw new AbstractMethodError();
    }

    public double toPacePerKilometer(double length) {
        // subclasses override this
        throw new AbstractMethodError();
    }
}
