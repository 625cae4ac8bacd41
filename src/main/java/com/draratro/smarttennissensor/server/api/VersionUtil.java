/*
 * Compares dotted version strings part by part as integers, with the shorter one padded by zeros.
 */
package com.draratro.smarttennissensor.server.api;

/**
 * Dotted version numbers ("1.0.52"); missing or non-numeric parts count as 0.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    /** True when version a is lower than version b. */
    public static boolean isVersionLower(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Runs to the longer length, so "1.0.52" vs "1.1" sees 1=1, then 0<1, and gives true;
        // "1.0" vs "1.0.0" ends equal and gives false.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = number(pa, i);
            int vb = number(pb, i);
            if (va != vb) {
                return va < vb;
            }
        }
        return false;
    }

    private static int number(String[] parts, int index) {
        try {
            // An index past the end or a non-numeric part such as "a" reads as 0.
            return Integer.parseInt(parts[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
