/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package torlevio.com.ntpc02.Whee;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="torlevio.com.ntpc02.Whee.permission.C2D_MESSAGE";
    }
}
