/*
 * Lists a sample day's shots, loading them from files under the day directory. datePath is set in
 * onCreate and again in loadDay, and createLoader reads it. openDetail opens
 * SampleDetailDataActivity with the inherited first and last shot times, the chosen swing type and
 * the date.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.draratro.smarttennissensor.app.SampleDetailDataActivity;
import com.draratro.smarttennissensor.dataaccess.ShotDataLoader;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.sampledata.ShotDataFileLoader;

/**
 * サンプルデータ用
 * DayOverView（ショット）
 */
public class SampleDataShotListFragment extends DayOverViewPlayReportFragment {
    /**
     * Day directory from SampleDataManager.getDayDirByDate; it is updated before each load.
     */
    private String datePath;

    public static SampleDataShotListFragment newInstance(int year, int month, int day)
    {
        SampleDataShotListFragment instance = new SampleDataShotListFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        instance.setArguments(args);
        return instance;
    }

    /**
     * year, start and end are not passed on; ShotDataFileLoader reads the whole day directory.
     */
    @Override
    protected ShotDataLoader createLoader(int year, long start, long end) {
        return new ShotDataFileLoader(getActivity(), this.datePath);
    }

    @Override
    protected void openDetail(String swingType) {
        // The date comes from the fragment arguments, not from the last loadDay call, so after
        // loading another day the detail screen still receives the date given to newInstance.
        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        Intent intent = new Intent(getActivity(), SampleDetailDataActivity.class);
        intent.putExtra("StartTime", this.firstShotTime);         // 先頭のショットの時間
        intent.putExtra("EndTime", this.lastShotTime);           // 最後のショットの時間
        intent.putExtra("ShotKind", swingType);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);

        this.startActivity(intent);
    }

    @Override
    public void loadDay(final int year, final int month, final int day) {
        // Set before super.loadDay so that any createLoader call made from then on reads the
        // requested day's directory.
        this.datePath = SampleDataManager.getInstance(getActivity()).getDayDirByDate(year, month, day);

        super.loadDay(year, month, day);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");
        this.datePath = SampleDataManager.getInstance(getActivity()).getDayDirByDate(year, month, day);
    }
}
