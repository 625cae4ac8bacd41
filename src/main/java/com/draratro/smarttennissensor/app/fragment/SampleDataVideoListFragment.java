/*
 * Supplies the video playback screen with sample data for the event passed in the activity intent
 * under the key video. The sample fragments here use that same key when starting
 * SampleDataPlayBackActivity. Each query reduces the event or range start to its UTC date, asks
 * SampleDataManager for that whole day, then filters by time. onCreate locks the compare feature
 * and resolves the day directory from the event's start.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SampleDataVideoListFragment extends PlaybackFragment {
    private String datePath;

    /**
     * The range is inclusive at both ends; for example, start 100 and end 200 keep tags with ids
     * 100 and 200 and drop 201. The day's tag list is iterated directly, so getTags must return a
     * list here.
     */
    @Override
    protected List<Tag> getTagsBetween(long start, long end) {
        List<Tag> ret = new ArrayList<>();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(start);
        List<Tag> tags = SampleDataManager.getInstance(getActivity()).getTags(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        for (Tag tag : tags) {
            // This condition skips a tag when it is before start or after end, so only the day's
            // tags within the range are returned.
            if (start > tag.getTagId() || tag.getTagId() > end) {
                continue;
            }

            ret.add(tag);
        }

        return ret;
    }

    /**
     * Keeps shots whose impact id lies in the event's inclusive range, and of those only the first
     * one met for each swing type in list order. For example, in-range shots with types A, B, A, C
     * give A, B, C, where the A is the first one seen.
     */
    @Override
    protected List<ShotData> getShotDataForEvent(IVideoEvent ev) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(ev.getStartTime());
        List<ShotData> ret = new ArrayList<>();
        List<ShotData> shots = SampleDataManager.getInstance(getActivity()).getShots(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (shots != null) {
            for (ShotData shot : shots) {
                if ((ev.getStartTime() <= shot.getImpactId()) &&
                        (shot.getImpactId() <= ev.getEndTime())) {
                    // keep only the first shot of each swing type
                    int i = 0;
                    // i ends equal to ret.size() only when no kept shot has the same swing type.
                    for ( ; i < ret.size(); i++) {
                        if (ret.get(i).getSwingType() == shot.getSwingType()) {
                            break;
                        }
                    }

                    if (i == ret.size()) {
                        ret.add(shot);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same inclusive range filter as getShotDataForEvent, but every matching shot is kept.
     */
    @Override
    protected List<ShotData> loadShotData(IVideoEvent ev) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(ev.getStartTime());
        List<ShotData> shots = SampleDataManager.getInstance(getActivity()).getShots(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        List<ShotData> ret = new ArrayList<>();
        if (shots != null) {
            for (ShotData shot : shots) {
                if ((ev.getStartTime() <= shot.getImpactId()) &&
                        (shot.getImpactId() <= ev.getEndTime())) {
                    ret.add(shot);
                }
            }
        }

        return ret;
    }

    /**
     * Reads the date from the inherited videoEvent in UTC; a true result from isLeftHandedByDate
     * gives LEFT_HAND, and false gives RIGHT_HAND.
     */
    @Override
    protected PlayerProfile.HandPreference getHandedness() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(videoEvent.getStartTime());
        boolean isLh = SampleDataManager.getInstance(getActivity()).isLeftHandedByDate( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        return isLh?PlayerProfile.HandPreference.LEFT_HAND:PlayerProfile.HandPreference.RIGHT_HAND;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lockCompare();

        Intent intent = getActivity().getIntent();
        // The intent must carry the video extra, because its start time is read right away.
        IVideoEvent ev = intent.getParcelableExtra("video");

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(ev.getStartTime());
        this.datePath = SampleDataManager.getInstance(getActivity()).getDayDirByDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

}
