package com.draratro.csx.enclave.util;

/**
 * StringUtils is the utility class related the string.
 */
public class StringUtils {

    /**
     * Returns whether the string is null or empty.
     *
     * @param str the string to check.
     * @return true if the string is null or empty.
     */
    public static boolean isNullOrEmpty(final String str) {

        // A null check comes first so length() is never called on null.
        return null == str || str.length() <= 0;
    }
}
