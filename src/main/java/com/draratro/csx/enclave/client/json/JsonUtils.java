package com.draratro.csx.enclave.client.json;

import com.draratro.csx.enclave.client.consolelog.Console;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class offers generic methods of JSON.
 */
public class JsonUtils {

    /** Tag of string for identifying class. For debugging. */
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Get the difference time (according to UTC) of the current terminal time.
     *
     * @return the difference time (according to UTC);
     */
    public static String getTimeZoneOffset() {

        // get offset.
        TimeZone timeZone = TimeZone.getDefault();
        // Uses the raw offset, so daylight saving time is not included; for example 32400000 ms
        // gives "+0900".
        int offset = timeZone.getRawOffset();

        StringBuilder sb = new StringBuilder();
        if (0 > offset) {
            // The sign is taken off first so the hour and minute parts are computed from a
            // positive value; -12600000 ms gives "-0330".
            offset *= -1;
            sb.append("-");
        } else {
            sb.append("+");
        }

        // hour.
        appendTwoDigits(offset / 3600000, sb);

        // minute.
        appendTwoDigits(offset % 3600000 / 60000, sb);

        return sb.toString();
    }

    private static void appendTwoDigits(final int value, final StringBuilder sb) {
        String str = String.valueOf(value);
        // Pads single digits to two, so 9 becomes "09"; values of 100 or more are written in full.
        if (1 == str.length()) {
            sb.append("0");
        }
        sb.append(str);
    }

    /**
     * Get JSON array from List.
     *
     * @param data data list.
     * @return the JSON array.
     */
    public static JSONArray toJsonArray(final List<?> data) throws JSONException {

        if (data == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (Object value : data) {
            jsonArray.put(toJsonValue(value));
        }

        return jsonArray;
    }

    private static Object toJsonValue(final Object value) throws JSONException {
        Object val = value;
        if (value instanceof Map<?, ?>) {
            val = toJsonObject((Map<?, ?>) value);
        } else if (value instanceof List<?>) {
            val = toJsonArray((List<?>) value);
        }
        return val;
    }

    /**
     * Get the JSON object.
     *
     * @param data data map.
     * @return the JSON object.
     */
    public static JSONObject toJsonObject(final Map<?, ?> data) throws JSONException {

        if (data == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            Object oKey = entry.getKey();
            // Entries with a null key are skipped; other keys use toString, so two keys with the
            // same text collapse into one, the later entry winning.
            if (oKey == null) {
                continue;
            }

            Object oVal = entry.getValue();
            String sKey = oKey.toString();

            // Null values are passed to put, which removes the key in org.json, so null entries do
            // not appear.
            object.put(sKey, toJsonValue(oVal));
        }

        return object;
    }

    /**
     * Check the size of the JSON log is larger than max size or not.
     *
     * @param json the JSON log.
     * @param max Max size (byte) of the log can send.
     * @return true if the size is valid.
     */
    public static boolean isLogSizeValid(final String json, final Integer max) {

        // validate parameter.
        if (json == null || max == null || max < 0) {
            return false;
        }

        try {
            // get size of json string.
            final Integer size = json.getBytes("UTF-8").length;

            if (size > max) {
                Console.error(TAG, "Log size is " + size + " (over " + max + " byte).");
                return false;
            }

        } catch (UnsupportedEncodingException e) {
            // If UTF-8 were unavailable the size is not checked and the log is accepted.
            Console.error(TAG, "Unsupported Encoding.");
        }

        return true;
    }

}
