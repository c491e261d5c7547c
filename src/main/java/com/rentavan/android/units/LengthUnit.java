/*
 * Converts lengths between metres and kilometres, where the target unit's convert calls the source
 * unit's to-method for the target. Each constant overrides all three methods.
 */
package com.rentavan.android.units;

public enum LengthUnit {

    METERS {
        @Override
        public double convert(final double sourceValue, final LengthUnit sourceUnit) {
            return sourceUnit.toMeters(sourceValue);
        }

        @Override
        public double toMeters(final double meters) {
            return meters;
        }

        @Override
        public double toKilometers(final double meters) {
            return meters / THOUSAND;
        }

    },

    KILOMETERS {
        @Override
        public double convert(final double d, final LengthUnit u) {
            return u.toKilometers(d);
        }

        @Override
        public double toKilometers(final double d) {
            return d;
        }

        @Override
        public double toMeters(final double d) {
            // The multiplication by 1000 is clamped at MAX / 1000, so 2.5 gives 2500 and anything
            // above that limit gives Double.MAX_VALUE rather than infinity.
            return scale(d, THOUSAND, MAX / THOUSAND);
        }

    };

    static final double MAX = Double.MAX_VALUE;
    static final double IDENT = 1.0;

    static final double THOUSAND = 1000.0;
    static final double MILLION = 1000000.0;

    /**
     * Multiplies d by m unless d lies outside plus or minus over; toMeters passes MAX / 1000 so
     * the product stays finite.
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
     * Fallbacks that only throw; both constants override all three.
     */
    public double convert(final double sourceValue, final LengthUnit sourceUnit) {
        throw new AbstractMethodError();
    }

    public double toMeters(final double sourceValue) {
        throw new AbstractMethodError();
    }

    public double toKilometers(final double sourceValue) {
        throw new AbstractMethodError();
    }

}
