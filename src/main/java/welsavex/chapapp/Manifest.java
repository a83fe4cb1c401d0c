/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package welsavex.chapapp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="welsavex.chapapp.permission.C2D_MESSAGE";
    }
}
