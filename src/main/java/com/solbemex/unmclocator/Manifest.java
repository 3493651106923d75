package com.solbemex.unmclocator;

/**
 * Custom permission names declared under this app's package name, com.solbemex.unmclocator.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive Google Maps data
         */
        public static final String MAPS_RECEIVE = "com.solbemex.unmclocator.permission.MAPS_RECEIVE";
        /**
         * Permission to receive remote notifications from Google Play Services
         */
        public static final String C2D_MESSAGE = "com.solbemex.unmclocator.permission.C2D_MESSAGE";
    }
}
