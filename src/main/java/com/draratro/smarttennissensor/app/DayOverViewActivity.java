package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.DayOverViewDayTime;
import com.draratro.smarttennissensor.app.fragment.DayOverViewMediaFragment;
import com.draratro.smarttennissensor.app.fragment.DayOverViewNotesFragment;
import com.draratro.smarttennissensor.app.fragment.DayOverViewPlayReportFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * Day overview: the day header with previous/next day, the play report, the day's media and its
 * notes. Extras "Year", "Month" (0-based) and "Day" pick the day.
 */
public class DayOverViewActivity extends SensorStatusBarActivity implements DayOverViewDayTime.OnDateChangeListener {

    @Override
    protected int getLayoutId() {
        return R.layout.day_over_view_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.day_over_view_title);
        if (savedInstanceState == null) {
            onDateSelected(getIntent().getIntExtra("Year", 1970), getIntent().getIntExtra("Month", 0),
                    getIntent().getIntExtra("Day", 1));
        }
    }

    @Override
    public void onDateSelected(int year, int month, int day) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.day_over_view_day_time_content, createDayTime(year, month, day));
        transaction.replace(R.id.day_over_view_play_report_content, createPlayReport(year, month, day));
        transaction.replace(R.id.day_over_view_media_content, createMedia(year, month, day));
        transaction.replace(R.id.day_over_view_notes_content, createNotes(year, month, day));
        transaction.commitAllowingStateLoss();
    }

    protected DayOverViewDayTime createDayTime(int year, int month, int day) {
        return DayOverViewDayTime.newInstance(year, month, day);
    }

    protected DayOverViewPlayReportFragment createPlayReport(int year, int month, int day) {
        return DayOverViewPlayReportFragment.newInstance(year, month, day);
    }

    protected DayOverViewMediaFragment createMedia(int year, int month, int day) {
        return DayOverViewMediaFragment.newInstance(year, month, day);
    }

    protected DayOverViewNotesFragment createNotes(int year, int month, int day) {
        return DayOverViewNotesFragment.newInstance(year, month, day);
    }
}
