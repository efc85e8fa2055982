/*
 * Defines the permission name string, a constant available to other code.
 */
package com.gardenix.timeit;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.gardenix.timeit.permission.C2D_MESSAGE";
    }
}
