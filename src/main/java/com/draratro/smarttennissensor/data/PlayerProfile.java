/*
 * Mutable store of one player's personal details: names, contact data, gender, birth date, height,
 * weight, dominant hand and area code, plus an id and a last-updated stamp. Gender and dominant
 * hand are enums that map to and from integer codes, with NONE at -1 for an unset choice, and
 * their fromCode methods throw on unknown codes. The country code is derived from the first two
 * characters of the area code. isComplete reports whether the last name and area code are both
 * set.
 */
package com.draratro.smarttennissensor.data;

import com.draratro.smarttennissensor.util.AppLogger;

import java.security.InvalidParameterException;

public final class PlayerProfile implements Cloneable {

    private String firstName = null;
    private String lastName = null;
    private String phoneNumber = null;
    private String emailAddress = null;
    /**
     * Starts as NONE rather than null, so getGender returns NONE for a profile whose gender was
     * never chosen.
     */
    private PlayerProfile.GenderType gender = PlayerProfile.GenderType.NONE;
    private int birthYear = 0;
    private int birthMonth = 0;
    private int birthDay = 0;
    private float height = (float) 0.0;
    private float weight = (float) 0.0;
    private HandPreference dominantHand = HandPreference.NONE;
    private String areaCode = null;

    /**
     * id and lastUpdated start at 0 and change only through their setters.
     */
    private long id = 0;
    private long lastUpdated = 0;

    public String getFirstName() {
        return firstName;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Sets all three parts together without any check, so values such as month 13 or day 0 are
     * stored as given. 0 in all three is the unset default.
     */
    public void setBirthDate(int y, int m, int d) {
        birthYear = y;
        birthMonth = m;
        birthDay = d;

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDominantHand(PlayerProfile.HandPreference dominantHand) {
        this.dominantHand = dominantHand;
    }

    public void setGender(PlayerProfile.GenderType gender) {
        this.gender = gender;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PlayerProfile.GenderType getGender() {
        return gender;
    }

    public void setEmailAddress(String mail) {
        this.emailAddress = mail;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public float getHeight() {
        return height;
    }

    public float getWeight() {
        return weight;
    }

    public HandPreference getDominantHand() {
        return dominantHand;
    }

    public long getId() {
        return id;
    }

    public String getAreaCode() {
        return areaCode;
    }

    /**
     * Requires an areaCode that is non-null and at least two characters long. A null areaCode
     * throws NullPointerException, and a one-character code throws
     * StringIndexOutOfBoundsException. For "AB123" the result is "AB". Each call also writes a
     * debug log line.
     */
    public String getCountryCode() {
        // The first two characters of the area code are the country
        String cCode = areaCode.substring(0, 2);
        AppLogger.logDebug("Profile", "Country:" + cCode + " AreaCode:" + areaCode);
        return cCode;

    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Indicates whether the profile contains
     * both a last name and an area code
     *
     * @return
     */
    public boolean isComplete() {
        // A true result guarantees areaCode is non-null for getCountryCode, though it can still be
        // shorter than two characters.
        return lastName != null && areaCode != null;
    }

    public static enum GenderType {
        MALE(0, "male"),
        FEMALE(1, "female"),
        NONE(-1, "invalid");

        /**
         * code is the value fromCode matches against; label is a text name for the constant.
         */
        int code;
        String label;

        GenderType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Searches all constants in turn; -1 returns NONE. An unknown code such as 2 throws
         * InvalidParameterException rather than falling back to NONE.
         */
        public static GenderType fromCode(int code) {
            for (GenderType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            throw new InvalidParameterException("vale : " + code);

        }

    }

    public static enum HandPreference {
        RIGHT_HAND(0, "right"),
        LEFT_HAND(1, "left"),
        NONE(-1, "invalid");

        int code;
        String label;

        HandPreference(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Same lookup as GenderType.fromCode: -1 gives NONE, and any code other than 0, 1 or -1
         * throws InvalidParameterException.
         */
        public static HandPreference fromCode(int code) {
            for (HandPreference pref : values()) {
                if (pref.getCode() == code)
                    return pref;
            }
            throw new InvalidParameterException();
        }

    }

}
