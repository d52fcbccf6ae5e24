/*
 * Exposes this package's C2D_MESSAGE permission name as a string constant.
 */
package com.dalritra.hwal_kakao;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalritra.hwal_kakao.permission.C2D_MESSAGE";
    }
}
