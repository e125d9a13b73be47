/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dorvalor.cocwiki.plans;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorvalor.cocwiki.plans.permission.C2D_MESSAGE";
    }
}
