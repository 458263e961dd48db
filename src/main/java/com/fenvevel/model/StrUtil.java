package com.fenvevel.model;

public class StrUtil {
    /**
     * Equality that also holds for two nulls.
     */
    public static boolean strEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
