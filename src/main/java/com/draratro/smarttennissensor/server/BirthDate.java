/*
 * Parses a yyyy-MM-dd birth date once, at construction, into year, 0-based month and day, and
 * keeps the raw strings for toString and the country lookup.
 */
package com.draratro.smarttennissensor.server;

import com.draratro.smarttennissensor.data.Country;

/**
 * Birth date and country of the SEN profile ("date_of_birth" as yyyy-MM-dd, "country_code").
 * A part that is absent or unreadable is -1; the month is 0-based.
 */
public class BirthDate {
    private final String dateOfBirth;
    private final String countryCode;
    private final int year;
    private final int month;
    private final int day;

    public BirthDate(String dateOfBirth, String countryCode) {
        this.dateOfBirth = dateOfBirth;
        this.countryCode = countryCode;
        // A null date becomes an empty array, so every part parses to -1.
        String[] parts = dateOfBirth == null ? new String[0] : dateOfBirth.split("-");
        year = part(parts, 0);
        int m = part(parts, 1);
        // The text month is 1-based and is shifted down by one; for example, "1990-04-12" gives
        // month 3. A -1 is kept as -1 rather than becoming -2.
        month = m == -1 ? -1 : m - 1;
        day = part(parts, 2);
    }

    private static int part(String[] parts, int index) {
        try {
            // A missing index and non-numeric text both raise RuntimeExceptions. So "1990-04"
            // gives day -1, and "1990-x-12" gives month -1.
            return Integer.parseInt(parts[index].trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** Null when the country code is absent or not a listed country. */
    public Country getCountry() {
        return countryCode == null ? null : Country.fromCode(countryCode);
    }

    @Override
    public String toString() {
        return "dateOfBirth=" + dateOfBirth + ", countryCode=" + countryCode;
    }
}
