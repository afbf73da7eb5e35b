/*
 * Holds the MAPS_RECEIVE permission name as a compile-time string constant.
 */
package org.fenrovik.partner.tracker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="org.fenrovik.partner.tracker.permission.MAPS_RECEIVE";
    }
}
