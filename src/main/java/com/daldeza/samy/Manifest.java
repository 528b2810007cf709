package com.daldeza.samy;

/**
 * Nested class name follows the Android manifest convention, so the permission constants read as
 * Manifest.permission.NAME.
 */
public final class Manifest {
    public static final class permission {
        /** Permission that grants receiving Google Maps
         */
        public static final java.lang.String MAPS_RECEIVE="com.daldeza.samy.permission.MAPS_RECEIVE";
        /**
         * Permission needed by providers to function
         */
        public static final java.lang.String BOOTSTRAP_PERMISSION="com.daldeza.samy.permission.BOOTSTRAP_PERMISSION";
    }
}
