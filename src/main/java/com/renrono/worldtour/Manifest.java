/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.renrono.worldtour;

@SuppressWarnings("unused")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renrono.smtown.permission.C2D_MESSAGE";
    }
}
