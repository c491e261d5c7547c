/*
 * Converts lengths between meters and kilometers. Each constant overrides every conversion method,
 * and convert on a target constant asks the source constant to express its value in the target's
 * unit.
 */
package com.rentavan.android;

public enum LengthUnit {
    METERS {
        @Override
        public double toMeters(double meters) {
            return meters;
        }

        @Override
        public double toKilometers(double meters) {
            return meters / THOUSAND;
        }

        @Override
        public double convert(double sourceMeters, LengthUnit sourceUnit) {
            return sourceUnit.toMeters(sourceMeters);
        }
    },
    KILOMETERS {
        @Override
        public double toMeters(double kilometers) {
            // Inputs beyond MAX/1000 are clamped to ±MAX instead of multiplied, e.g. 2.5 km gives
            // 2500.0 m.
            return scale(kilometers, THOUSAND, MAX / THOUSAND);
        }

        @Override
        public double toKilometers(double kilometers) {
            return kilometers;
        }

        @Override
        public double convert(double sourceKilometers, LengthUnit sourceUnit) {
            return sourceUnit.toKilometers(sourceKilometers);
        }
    };

    static final double IDENT= 1.0;
    static final double THOUSAND= 1000.0;
    static final double MILLION= 1000000.0;
    static final double MAX= Double.MAX_VALUE;

    /**
     * Returns length times multiplier, or ±MAX when length lies outside [-max, max]; KILOMETERS
     * passes MAX/1000 as max, so a product computed here never exceeds MAX.
     */
    static double scale(double length, double multiplier, double max) {
        if (length > max) {
            return MAX;
        } else if (length < -max) {
            return -MAX;
        }
        return length * multiplier;
    }

    public double convert(double sourceLength, LengthUnit sourceUnit) {
        // subclasses override this
        throw new AbstractMethodError();
    }

    public double toMeters(double length) {
        // subclasses override this
        throw new AbstractMethodError();
    }

    public double toKilometers(double length) {
        // subclasses override this
        throw new AbstractMethodError();
    }
}
