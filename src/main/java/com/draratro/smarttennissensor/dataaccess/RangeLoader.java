/*
 * Abstract AsyncTaskLoader base that stores a start and end time. Subclasses read these
 * package-private fields in loadInBackground to query that range.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.draratro.smarttennissensor.data.TimedRecord;

import java.util.List;

public abstract class RangeLoader<E extends TimedRecord> extends AsyncTaskLoader<List<E>> {

    long startTime = 0;
    long endTime = 0;
    public RangeLoader(Context loadingContext, long startTime, long endTime) {
        super(loadingContext);
        this.startTime = startTime;
        this.endTime = endTime;
    }

}
