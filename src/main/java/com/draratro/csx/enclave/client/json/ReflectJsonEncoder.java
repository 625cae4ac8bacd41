package com.draratro.csx.enclave.client.json;

import com.draratro.csx.enclave.client.consolelog.Console;
import com.draratro.csx.model.request.ReportRequestBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encodes into the JSON string from the action log object with the
 * reflection.
 */
public class ReflectJsonEncoder {

    /** Tag of string for identifying class. For debugging. */
    private static final String TAG = ReflectJsonEncoder.class.getSimpleName();

    /**
     * Create the JSON string with the specified action log object.
     *
     * @param log the specified action log object.
     * @return string of JSON.
     */
    public static String toJson(final ReportRequestBase<?, ?, ?> log) {
        return toJsonString(log);
    }

    /**
     * Create the JSON string with the specified object.
     *
     * @param object the specified object.
     * @return string of JSON.
     */
    private static String toJsonString(final Object object) {

        // result.
        String json = null;

        // validate parameter.
        if (object == null) {
            Console.error(TAG, "parameter error.");
            return json;
        }

        try {
            // A null result means no getter returned a value; it is reported as null without
            // logging.
            JSONObject obj = toJsonObject(object);
            if (obj == null) {
                return json;
            }

            json = obj.toString();

        } catch (IllegalAccessException e) {
            Console.error(TAG, "encode error : IllegalAccessException");
        } catch (InvocationTargetException e) {
            Console.error(TAG, "encode error : InvocationTargetException");
        } catch (JSONException e) {
            Console.error(TAG, "encode error : JSONException");
        }

        return json;
    }

    /**
     * Collect the values of all "get" methods of the object and its superclasses.
     * Returns null when no value was collected.
     */
    private static JSONObject toJsonObject(final Object object)
            throws IllegalAccessException, InvocationTargetException, JSONException {

        Class<?> klass = object.getClass();

        JSONObject json = new JSONObject();
        // Walks up the class chain so inherited getters are included; fields of Object itself are
        // never read. A subclass getter and an overridden superclass getter write the same key,
        // and the one visited last wins.
        while (Object.class != klass) {
            Method[] methods = klass.getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                if (methodName.startsWith("get")) {
                    // The key drops the "get" prefix and lowercases the next letter, so
                    // "getServiceId" becomes "serviceId"; a method named exactly "get" would throw
                    // here, since charAt(3) is out of range.
                    String key = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                    // Every declared method starting with "get" is invoked with no arguments,
                    // including private ones; a getter that takes parameters makes invoke throw
                    // IllegalArgumentException, which is not caught by the caller.
                    Object value = method.invoke(object);
                    if (value != null) {
                        if (isJsonScalar(value)) {
                            json.put(key, value);
                        } else if (value instanceof List<?>) {
                            List<?> list = (List<?>) value;
                            JSONArray jsonArray = new JSONArray();
                            for (Object item : list) {
                                if (item == null) {
                                    continue;
                                }

                                if (item instanceof String) {
                                    jsonArray.put(item);
                                    continue;
                                }

                                if (item instanceof Integer) {
                                    jsonArray.put(item);
                                    continue;
                                }

                                if (item instanceof Long || item instanceof Boolean) {
                                    jsonArray.put(item);
                                    continue;
                                }

                                // Items other than String, Integer, Long and Boolean are encoded as
                                // nested objects, so a Double in a list is walked for getters
                                // and usually dropped.
                                JSONObject itemObject = toJsonObject(item);
                                if (itemObject != null) {
                                    jsonArray.put(itemObject);
                                }
                            }

                            // An empty list, or one whose items all encoded to nothing, is omitted
                            // rather than written as [].
                            if (jsonArray.length() > 0) {
                                json.put(key, jsonArray);
                            }
                        } else if (value instanceof Map<?, ?>) {
                            JSONObject jsonObject = JsonUtils.toJsonObject((Map<?, ?>) value);
                            json.put(key, jsonObject);
                        } else {
                            JSONObject valueJson = toJsonObject(value);
                            if (valueJson != null) {
                                json.put(key, valueJson);
                            }
                        }
                    }
                }
            }
            klass = klass.getSuperclass();
        }

        // An object with no non-null values yields null, so callers leave its key out instead of
        // writing an empty object.
        return (json.length() == 0) ? null : json;
    }

    private static boolean isJsonScalar(final Object value) {
        return (value instanceof String) || (value instanceof Boolean) || isNumber(value);
    }

    private static boolean isNumber(final Object value) {
        return (value instanceof Short) || (value instanceof Integer) || (value instanceof Long)
                || (value instanceof Float) || (value instanceof Double);
    }

}
