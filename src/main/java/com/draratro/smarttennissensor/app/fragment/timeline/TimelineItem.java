package com.draratro.smarttennissensor.app.fragment.timeline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.BitmapCache;
import com.draratro.smarttennissensor.view.util.BitmapUtil;

/**
 * Item base class.
 */
public abstract class TimelineItem {
    /**
     * Each item gets its own decoder and main-thread handler but shares the process-wide bitmap
     * cache.
     */
    protected BitmapUtil bitmapLoader = null;
    protected BitmapCache bitmapCache = null;
    protected Handler mainHandler = null;

    /**
     * constructor.
     *
     * @param fragment Timeline fragment.
     */
    public TimelineItem(Fragment fragment) {
        bitmapLoader = new BitmapUtil(fragment.getActivity());
        bitmapCache = BitmapCache.getInstance();
        // Bound to the main looper so load tasks running on other threads can post view updates.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * attach action.
     *
     * @param fragment TimeLineFragment
     */
    public abstract void onAttach(Fragment fragment);

    /**
     * is clickable?
     */
    public abstract boolean isClickable();

    public abstract void setSelected(boolean selected);

    /**
     * retrieve a view of timeline item.
     *
     * @param fragment      TimelineFragment
     * @param position      position on timeline.
     * @param context       context to load layout.
     * @param convertxView  reusable view
     * @param layoutInflater LayoutInflater to inflate layout
     * @return timeline item view.
     */
    public abstract View getView(Fragment fragment, int position, Context context, View convertxView,
                                 LayoutInflater layoutInflater);

    /**
     * clicked action.
     */
    public abstract void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id);

    /**
     * sensor status changed action.
     */
    public abstract void onSensorInfoUpdated(Fragment fragment, SensorInfo info, int status);

    /**
     * Items without background loading return null; subclasses return a task while work is
     * pending.
     */
    public Runnable getLoadTask() {
        return null;
    }
}
