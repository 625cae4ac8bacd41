/*
 * Holds, in one process-wide instance, the timeline state that must outlive a single list build:
 * per-year expand flags, per-year day limits, per-month flag pairs and the saved scroll spot.
 * Every public method is synchronized on the instance, so the background builder and the UI thread
 * use the maps under one lock. Month flags are created on first read, so callers need not register
 * a month before asking about it.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Expand/collapse and scroll state of the timelines, shared by the daily and the monthly one.
 * Years carry a flag (-1 unset, 0 collapsed, 1 expanded) and a limit of shown days; months
 * ("days" in the member names) carry an animate flag (enabled) and an open flag (checked).
 */
public class TimelineCache {
    /** Days shown per year before the "more" row; each extendLimit adds as many again. */
    public static final int DAY_LIMIT = 10;

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static TimelineCache instance = new TimelineCache();

    /**
     * A TreeMap, so iteration visits years in ascending order.
     */
    private final Map<Integer, Integer> yearFlags = new TreeMap<Integer, Integer>();
    private final Map<Integer, Integer> yearLimits = new HashMap<Integer, Integer>();
    /**
     * Maps year, then month, to a two-slot array: index 0 is the enabled flag and index 1 the
     * checked flag.
     */
    private final Map<Integer, Map<Integer, boolean[]>> days = new HashMap<Integer, Map<Integer, boolean[]>>();
    /** First visible list position. */
    private int selectedYear = 0;
    /** Top offset of the first visible row. */
    private int selectedMonth = 0;

    private TimelineCache() {
    }

    public static TimelineCache getInstance() {
        return instance;
    }

    public synchronized void clear() {
        yearFlags.clear();
        yearLimits.clear();
        days.clear();
        selectedYear = 0;
        selectedMonth = 0;
    }

    /**
     * Keeps the years but marks each one unset (-1), so containsYear still finds them while
     * getYearFlag reports -1.
     */
    public synchronized void resetYearFlags() {
        for (Integer year : yearFlags.keySet()) {
            yearFlags.put(year, -1);
        }
    }

    public synchronized boolean hasYears() {
        return !yearFlags.isEmpty();
    }

    public synchronized boolean containsYear(int year) {
        return yearFlags.containsKey(year);
    }

    public synchronized void addYear(int year, int flag) {
        yearFlags.put(year, flag);
    }

    /**
     * An unknown year reads as -1, the same as an explicitly unset one.
     */
    public synchronized int getYearFlag(int year) {
        Integer flag = yearFlags.get(year);
        return flag == null ? -1 : flag;
    }

    /**
     * Any flag but 1, unset included, becomes 1; a flag of 1 becomes 0.
     */
    public synchronized void toggleYearExpanded(int year) {
        yearFlags.put(year, getYearFlag(year) == 1 ? 0 : 1);
    }

    /**
     * DAY_LIMIT until extendLimit raises it: 10, then 20 and 30 after successive calls.
     */
    public synchronized int getLimit(int year) {
        Integer limit = yearLimits.get(year);
        return limit == null ? DAY_LIMIT : limit;
    }

    /**
     * Shows one more page of days of a year.
     *
     * @param position the year whose "more" row was tapped
     */
    public synchronized void extendLimit(int position) {
        // Builds on the current limit, so the first call for a fresh year stores 20.
        yearLimits.put(position, getLimit(position) + DAY_LIMIT);
    }

    public synchronized boolean hasDays(int year) {
        return days.containsKey(year);
    }

    public synchronized boolean containsDay(int year, int month) {
        return days.containsKey(year) && days.get(year).containsKey(month);
    }

    /** Registers a month: animate on first show, closed. */
    public synchronized void addDay(int year, int month) {
        if (!days.containsKey(year)) {
            days.put(year, new HashMap<Integer, boolean[]>());
        }
        // Replaces any flags the month had, so a second call resets it to enabled and unchecked.
        days.get(year).put(month, new boolean[] {true, false});
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, which already hold the
     * lock. Reading an unknown month creates it with the defaults.
     */
    private boolean[] flagsOf(int year, int month) {
        if (!containsDay(year, month)) {
            addDay(year, month);
        }
        return days.get(year).get(month);
    }

    public synchronized boolean isDayEnabled(int year, int month) {
        return flagsOf(year, month)[0];
    }

    public synchronized void setDayEnabled(int year, int month, boolean enabled) {
        flagsOf(year, month)[0] = enabled;
    }

    public synchronized boolean isDayChecked(int year, int month) {
        return flagsOf(year, month)[1];
    }

    public synchronized void toggleDayChecked(int year, int month) {
        boolean[] flags = flagsOf(year, month);
        // Flips in place; the array is the stored one, so the map needs no put.
        flags[1] = !flags[1];
    }

    public synchronized int getSelectedYear() {
        return selectedYear;
    }

    public synchronized void setSelectedYear(int position) {
        selectedYear = position;
    }

    public synchronized int getSelectedMonth() {
        return selectedMonth;
    }

    public synchronized void setSelectedMonth(int top) {
        selectedMonth = top;
    }
}
