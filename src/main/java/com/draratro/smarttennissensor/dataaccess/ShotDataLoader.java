/*
 * Loads the ShotData list for a fixed start and end time from DataAccessManager on a background
 * thread. It extends the raw AsyncTaskLoader and holds its own range fields instead of using
 * RangeLoader. As a result, loadInBackground returns an Object that the caller casts back to
 * List<ShotData>.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.draratro.smarttennissensor.data.ShotData;

import java.util.List;

public class ShotDataLoader extends AsyncTaskLoader {

    long startTime;
    long endTime;

    public ShotDataLoader(Context loadingContext, long startTime, long endTime) {
        super(loadingContext);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public List<ShotData> loadShots() {
        return DataAccessManager.getInstance(getContext().getApplicationContext()).getShotData(startTime, endTime);
    }

    @Override
    public Object loadInBackground() {
        return loadShots();
    }
}
