/*
 * Loads on a background thread the MotionShotEvent list that DataAccessManager returns for the
 * time range given to the RangeLoader constructor. The range is fixed at construction.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.Context;

import com.draratro.smarttennissensor.data.MotionShotEvent;

import java.util.List;

public class MotionShotLoader extends RangeLoader {

    public MotionShotLoader(Context loadingContext, long startTime, long endTime) {
        super(loadingContext, startTime, endTime);
    }

    public List<MotionShotEvent> loadMotionShots() {
        return DataAccessManager.getInstance(getContext().getApplicationContext()).getMotionShotEvents(startTime, endTime);
    }

    @Override
    public Object loadInBackground() {
        return loadMotionShots();
    }
}
