/*
 * Exposes the data synchronization permission name as a compile-time string constant.
 */
package com.galdador.c5photo;

public final class Manifest {
    public static final class permission {
        public static final String DATA_SYNCHRONIZATION =
                "com.galdador.aop.permission.DATA_SYNCHRONIZATION";
    }
}
