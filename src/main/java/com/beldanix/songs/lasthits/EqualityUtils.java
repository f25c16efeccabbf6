package com.beldanix.songs.lasthits;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null never equals a non-null.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
