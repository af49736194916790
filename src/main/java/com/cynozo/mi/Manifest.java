/*
 * Holds one permission name as a string constant in a nested permission class.
 */
package com.cynozo.mi;

public final class Manifest {
    public static final class permission {
        public static final String TT_PANGOLIN = "com.cynozo.mi.openadsdk.permission.TT_PANGOLIN";
    }
}
