/*
 * Rewrites a product name so that the bare model word gets its longer two-word form, unless the
 * longer form already appears; every occurrence is replaced and matching is case-sensitive.
 */
package com.draratro.smarttennissensor.util;

public class ProductNameUtil {
    /**
     * SRIXONという文字列が含まれている場合は、DUNLOP SRIXONという文字列に
     * 置き換える(ロケールは考慮しない)
     *
     * @param productName 機種名
     * @return 置換後の機種名
     */
    public static String normalizeSrixonName(String productName) {
        String result = productName;
        if (productName.contains("SRIXON") && !productName.contains("DUNLOP SRIXON")) {
            result = result.replace("SRIXON", "DUNLOP SRIXON");
        }
        return result;
    }
}
