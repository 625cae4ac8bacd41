/*
 * Models a distributed item (id, category, date, localized summaries and an optional targeting
 * condition) and converts it to and from org.json objects. Distribution.fromJson reads the
 * top-level fields and hands the same object to Condition2.fromJson. That method passes its
 * "condition" object to BirthYearRange.fromJson. Each toJson walks the same tree in reverse. All
 * six fromJson and toJson methods catch JSONException and return null instead of throwing, so
 * callers must null-check their results. Category maps a raw category string to an enum constant,
 * falling back to None.
 */
package com.draratro.smarttennissensor.server.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Distribution {
    public String id;
    public String category;
    /**
     * Required when parsing: if "date" is missing or is not a number, fromJson throws
     * JSONException internally and the whole record becomes null.
     */
    public long date;
    /**
     * Maps a language code to its text; fromJson keeps a record only when this map contains an
     * "en" key.
     */
    public Map<String, String> summary;
    /**
     * Null when the input has no "condition" object, when that object has no keys, or when it
     * fails to parse; toJson then omits the key.
     */
    public Condition2 condition;

    /**
     * Targeting filter whose fields are all optional. A null field means the key was absent or,
     * for the lists, held an empty array, and toJson leaves it out.
     */
    public static class Condition2 {
        public Long endDate;
        public List<String> os;
        public BirthYearRange birthYear;
        public List<String> gender;
        public List<String> area;
        public List<String> racketMaker;

        public static class BirthYearRange {
            public int from;
            public int to;

            /**
             * Takes the condition object, not the nested range. Returns null when "birthYear" is
             * absent, and also when "from" or "to" is missing or not an int, because the catch
             * discards the half-filled range.
             */
            public static BirthYearRange fromJson(JSONObject json) {
                BirthYearRange bir = null;
                try {
                    if (json.has("birthYear")) {
                        bir = new BirthYearRange();
                        JSONObject birthYear = json.getJSONObject("birthYear");
                        bir.from = birthYear.getInt("from");
                        bir.to = birthYear.getInt("to");
                    }
                } catch (JSONException e) {
                    bir = null;
                }
                return bir;
            }

            /**
             * Both ints are always written, so a range parsed by fromJson serializes back to the
             * same two keys.
             */
            public JSONObject toJson() {
                JSONObject birthYear = null;
                try {
                    birthYear = new JSONObject();
                    birthYear.put("from", from);
                    birthYear.put("to", to);
                } catch (JSONException e) {
                    birthYear = null;
                }
                return birthYear;
            }

            @Override
            public String toString() {
                // For example, from 1980 and to 1990 give "1980-1990".
                return from + "-" + to;
            }
        }

        /**
         * Takes the whole distribution object and looks up its "condition" member. An absent
         * member or an empty {} yields null, so an empty condition is treated like no condition. A
         * wrongly typed member raises JSONException, and that discards the whole condition, not
         * just the one field.
         */
        public static Condition2 fromJson(JSONObject json) {
            Condition2 condition = null;
            try {
                if (json.has("condition")) {
                    JSONObject cond = json.getJSONObject("condition");
                    if (0 < cond.length()) {
                        condition = new Condition2();
                        if (cond.has("endDate")) {
                            // Stored as a boxed Long, so null can mean "no end date" separately
                            // from the value 0.
                            condition.endDate = (long) cond.getLong("endDate");
                        }
                        if (cond.has("os")) {
                            JSONArray os = cond.getJSONArray("os");
                            int len = os.length();
                            // An empty array leaves os null. toJson then drops the key, so a parse
                            // and serialize round trip turns "os":[] into no "os" at all; gender,
                            // area and racketMaker behave the same way.
                            if (0 < len) {
                                condition.os = new ArrayList<String>(len);
                                for (int i = 0; i < len; i++) {
                                    condition.os.add(os.getString(i));
                                }
                            }
                        }
                        // BirthYearRange.fromJson looks up "birthYear" itself, which is why cond
                        // is passed rather than the nested object. A malformed range becomes null
                        // there without aborting the rest of the condition.
                        condition.birthYear = BirthYearRange.fromJson(cond);
                        if (cond.has("gender")) {
                            JSONArray gender = cond.getJSONArray("gender");
                            int len = gender.length();
                            if (0 < len) {
                                condition.gender = new ArrayList<String>();
                                for (int i = 0; i < len; i++) {
                                    condition.gender.add(gender.getString(i));
                                }
                            }
                        }
                        if (cond.has("area")) {
                            JSONArray area = cond.getJSONArray("area");
                            int len = area.length();
                            if (0 < len) {
                                condition.area = new ArrayList<String>();
                                for (int i = 0; i < len; i++) {
                                    condition.area.add(area.getString(i));
                                }
                            }
                        }
                        if (cond.has("racketMaker")) {
                            JSONArray rackMaker = cond.getJSONArray("racketMaker");
                            int len = rackMaker.length();
                            if (0 < len) {
                                condition.racketMaker = new ArrayList<String>();
                                for (int i = 0; i < len; i++) {
                                    condition.racketMaker.add(rackMaker.getString(i));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                condition = null;
            }
            return condition;
        }

        /**
         * Emits only the non-null fields, under the same keys fromJson reads. Wrapping the result
         * under "condition" therefore makes it readable by fromJson again.
         */
        public JSONObject toJson() {
            JSONObject condition = null;
            try {
                condition = new JSONObject();
                if (endDate != null) {
                    condition.put("endDate", endDate.longValue());
                }
                if (os != null) {
                    JSONArray oss = new JSONArray();
                    for (String o : os) {
                        oss.put(o);
                    }
                    condition.put("os", oss);
                }
                if (birthYear != null) {
                    condition.put("birthYear", birthYear.toJson());
                }
                if (gender != null) {
                    JSONArray gen = new JSONArray();
                    for (String g : gender) {
                        gen.put(g);
                    }
                    condition.put("gender", gen);
                }
                if (area != null) {
                    JSONArray ar = new JSONArray();
                    for (String a : area) {
                        ar.put(a);
                    }
                    condition.put("area", ar);
                }
                if (racketMaker != null) {
                    JSONArray rm = new JSONArray();
                    for (String r : racketMaker) {
                        rm.put(r);
                    }
                    condition.put("racketMaker", rm);
                }
            } catch (JSONException e) {
                condition = null;
            }
            return condition;
        }

        @Override
        public String toString() {
            // Builds a brace-wrapped debug string of the non-null fields. del holds the pending
            // separator, so nothing is written before the first field that is present.
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            String del = "";
            if (endDate != null) {
                sb.append("endDate:" + endDate);
                del = ",";
            }
            if (os != null) {
                sb.append(del);
                sb.append("os:[");
                del = "";
                for (String o : os) {
                    sb.append(o + del);
                    del = ",";
                }
                sb.append("]");
                del = ",";
            }
            if (birthYear != null) {
                sb.append(del);
                sb.append("birthYear:" + birthYear.toString());
                del = ",";
            }
            if (gender != null) {
                sb.append(del);
                sb.append("gender:[");
                for (String g : gender) {
                    sb.append(g + del);
                    del = ",";
                }
                sb.append("]");
                del = ",";
            }
            if (area != null) {
                sb.append(del);
                sb.append("area:[");
                for (String a : area) {
                    sb.append(a + del);
                    del = ",";
                }
                sb.append("]");
                del = ",";
            }
            if (racketMaker != null) {
                sb.append(del);
                sb.append("racketmaker:[");
                for (String a : racketMaker) {
                    sb.append(a + del);
                    del = ",";
                }
                sb.append("]");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Distribution keeps category as a raw String; fromValue maps such a string to one of these
     * constants.
     */
    public static enum Category {
        None("none"), Information("information"), Contents("contents"), Maintenance("maintenance");

        final String value;

        Category(String value) {
            this.value = value;
        }

        /**
         * Compares each constant's value exactly and case-sensitively. A null or unknown string,
         * such as "Information" with a capital I, falls back to None.
         */
        static public Category fromValue(String value) {
            Category category = None;
            for (Category cat : Category.values()) {
                if (cat.value.equals(value)) {
                    category = cat;
                    break;
                }
            }
            return category;
        }
    }

    /**
     * Requires "id", "summary" and "date". "category" is optional and stays null when absent.
     * Returns null if a required key is missing or has the wrong type. The date and condition are
     * read only after the English check passes.
     */
    public static Distribution fromJson(JSONObject json) {
        Distribution distribution = null;
        try {
            distribution = new Distribution();
            distribution.id = json.getString("id");
            distribution.category = null;
            if (json.has("category")) {
                distribution.category = json.getString("category");
            }
            JSONObject localizedSummary = json.getJSONObject("summary");
            // org.json returns null from names() for an empty object. In that case summary stays
            // null and hasEnglish stays false.
            JSONArray names = localizedSummary.names();
            boolean hasEnglish = false;
            if (names != null) {
                distribution.summary = new HashMap<String, String>();
                for (int i = 0, size = names.length(); i < size; ++i) {
                    String name = names.getString(i);
                    String summary = localizedSummary.getString(name);
                    distribution.summary.put(name, summary);
                    if (name.equals("en")) {
                        hasEnglish = true;
                    }
                }
            }
            // A summary without an "en" key, an empty one included, rejects the whole record.
            if (!hasEnglish) {
                distribution = null;
                return distribution;
            }
            distribution.date = json.getLong("date");
            // Passes the full object, because Condition2.fromJson looks up "condition" itself. It
            // returns null when the key is absent, so a record without a condition still parses.
            distribution.condition = Condition2.fromJson(json);
        } catch (JSONException e) {
            distribution = null;
        }
        return distribution;
    }

    /**
     * summary must be non-null here; any instance returned by fromJson has one. A null category is
     * put as null, which org.json treats as removing the key, so it reads back as an absent
     * "category".
     */
    public JSONObject toJson() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("id", id);
            jsonObj.put("category", category);
            Set<String> names = summary.keySet();
            JSONObject summaryObj = new JSONObject();
            for (String name : names) {
                String nameVal = summary.get(name);
                summaryObj.put(name, nameVal);
            }
            jsonObj.put("summary", summaryObj);
            jsonObj.put("date", date);
            // Omitted when null, which matches Condition2.fromJson returning null for a missing
            // key.
            if (this.condition != null) {
                JSONObject conditionObj = this.condition.toJson();
                jsonObj.put("condition", conditionObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = null;
        }
        return jsonObj;
    }
}
