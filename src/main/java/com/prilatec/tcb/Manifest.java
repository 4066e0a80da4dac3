/*
 * Holds Android permission name strings as compile-time constants, so code can refer to them by
 * field rather than literal.
 */
package com.prilatec.tcb;

public final class Manifest {

    public static final class permission {
        /**
         * The value ends with this app's package name.
         */
        public static final String tcb = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.prilatec.tcb";
        public static final String READ_MEDIA_STORAGE = "android.permission.READ_MEDIA_STORAGE";
        public static final String WRITE_MEDIA_STORAGE = "android.permission.WRITE_MEDIA_STORAGE";
    }
}
