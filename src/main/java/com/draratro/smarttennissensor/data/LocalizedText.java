/*
 * Stores a key and a value string and moves them through a Parcel in key-then-value order. getText
 * does not return the value as stored but the result of ProductNameUtil's normalizer applied to
 * it.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;

import com.draratro.smarttennissensor.util.ProductNameUtil;

public final class LocalizedText {

    private final String key;
    private final String value;

    /**
     * Reads in the same order that writeToParcel writes; changing one order without the other
     * swaps key and value.
     */
    LocalizedText(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public LocalizedText(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    /**
     * Returns the stored value run through normalizeSrixonName rather than the raw string.
     */
    public String getText() {
        return ProductNameUtil.normalizeSrixonName(value);
    }

}
