/*
 * Loads the VideoEvent list for the range stored by RangeLoader, calling DataAccessManager through
 * the application context. Because it extends the raw RangeLoader type, the result is an Object
 * that the caller casts back to List<VideoEvent>.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.Context;

import com.draratro.smarttennissensor.data.VideoEvent;

import java.util.List;

public class VideoEventLoader extends RangeLoader {

    public VideoEventLoader(Context loadingContext, long startTime, long endTime) {
        super(loadingContext, startTime, endTime);
    }

    public List<VideoEvent> loadVideoEvents() {
        return DataAccessManager.getInstance(getContext().getApplicationContext()).getVideoEvents(startTime, endTime);
    }

    @Override
    public Object loadInBackground() {
        return loadVideoEvents();
    }
}
