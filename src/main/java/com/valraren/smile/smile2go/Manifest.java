/*
 * Holds the C2D_MESSAGE permission name as a constant reachable as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.valraren.smile.smile2go;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valraren.smile2go.permission.C2D_MESSAGE";
    }
}
