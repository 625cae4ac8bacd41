/*
 * Each factory hook of DayOverViewActivity returns the sample-data fragment for the given date, so
 * the base activity's flow runs unchanged over the sample set.
 */
package com.draratro.smarttennissensor.app;

import com.draratro.smarttennissensor.app.fragment.DayOverViewDayTime;
import com.draratro.smarttennissensor.app.fragment.DayOverViewMediaFragment;
import com.draratro.smarttennissensor.app.fragment.DayOverViewNotesFragment;
import com.draratro.smarttennissensor.app.fragment.DayOverViewPlayReportFragment;
import com.draratro.smarttennissensor.app.fragment.SampleDataDayMediaFragment;
import com.draratro.smarttennissensor.app.fragment.SampleDataDayOverViewDayTime;
import com.draratro.smarttennissensor.app.fragment.SampleDataDaySummaryFragment;
import com.draratro.smarttennissensor.app.fragment.SampleDataShotListFragment;

/**
 * Day overview of the downloaded sample data set.
 */
public class SampleDataDayOverViewActivity extends DayOverViewActivity {

    @Override
    protected DayOverViewDayTime createDayTime(int year, int month, int day) {
        return SampleDataDayOverViewDayTime.newInstance2(year, month, day);
    }

    @Override
    protected DayOverViewPlayReportFragment createPlayReport(int year, int month, int day) {
        // The play report slot is filled by the sample shot list.
        return SampleDataShotListFragment.newInstance(year, month, day);
    }

    @Override
    protected DayOverViewMediaFragment createMedia(int year, int month, int day) {
        return SampleDataDayMediaFragment.newInstance(year, month, day);
    }

    @Override
    protected DayOverViewNotesFragment createNotes(int year, int month, int day) {
        // The notes slot is filled by the sample day summary fragment.
        return SampleDataDaySummaryFragment.newInstance(year, month, day);
    }
}
