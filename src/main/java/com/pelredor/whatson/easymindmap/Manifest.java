/*
 * Holds the app's MiPush receive permission name as a string constant.
 */
package com.pelredor.whatson.easymindmap;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.pelredor.whatson.easymindmap.permission.MIPUSH_RECEIVE";
    }
}
