/*
 * Holds the package's custom permission name as a string constant.
 */
package com.welvirel.capturecam;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.welvirel.capturecam.permission.C2D_MESSAGE";
    }
}
