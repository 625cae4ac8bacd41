/*
 * One row of a list shown through VideoSelectorAdapter. A row is either a date label carrying a
 * Calendar, or a thumbnail row holding video event entries, each with a position, label and
 * highlight flag. Only the thumbnail constructor creates the entry list, so addEntry does nothing
 * on other rows. On such rows, or past the end of the list, the indexed getters return null, -1 or
 * false.
 */
package com.draratro.smarttennissensor.data;

import com.draratro.smarttennissensor.app.fragment.VideoSelectorAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineItem {

    private List<EventEntry> entries;
    private int index;
    private VideoSelectorAdapter.ViewType rowType;
    private Calendar date;

    public TimelineItem(int index, VideoSelectorAdapter.ViewType rowType) {
        this.index = index;
        this.rowType = rowType;
    }

    public TimelineItem(VideoSelectorAdapter.ViewType rowType) {
        this.rowType = rowType;
    }

    /**
     * Takes effect only for ViewType.Thumbnail; for any other type, rowType and entries both stay
     * null, so getRowType returns null. numberOfEntries is only the initial capacity, not a limit.
     */
    public TimelineItem(VideoSelectorAdapter.ViewType rowType, int numberOfEntries) {
        if (rowType.equals(VideoSelectorAdapter.ViewType.Thumbnail)) {
            this.rowType = rowType;
            this.entries = new ArrayList<EventEntry>(numberOfEntries);
        }
    }

    /**
     * Date rows always get ViewType.DateLabel and no entry list.
     */
    public TimelineItem(Calendar date) {
        this.date = date;
        this.rowType = VideoSelectorAdapter.ViewType.DateLabel;
    }

    public VideoSelectorAdapter.ViewType getRowType() {
        return rowType;
    }

    /**
     * Only the upper bound is checked, so a negative index reaches List.get and throws
     * IndexOutOfBoundsException.
     */
    public IVideoEvent getEventAt(int index) {
        if (this.entries != null && this.entries.size() > index) {
            return this.entries.get(index).getEvent();
        }
        return null;
    }

    /**
     * A null event is still added, with highlight false. For a non-null event, highlight copies
     * hasEventData() at the moment of adding and does not follow later changes to the event.
     */
    public void addEntry(IVideoEvent event, int position, String label) {
        boolean highlight;
        if (event == null) {
            highlight = false;
        } else
            highlight = event.hasEventData();

        // Silently ignored when entries is null, which is the case on every row not built as a
        // thumbnail row.
        if (this.entries != null) {
            this.entries.add(new EventEntry(event, position, label, highlight));
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * -1 signals that there is no entry at that index.
     */
    public int getPositionAt(int index) {
        if (this.entries != null && this.entries.size() > index) {
            return this.entries.get(index).getPosition();
        }
        return -1;
    }

    public String getLabelAt(int index) {
        if (this.entries != null && this.entries.size() > index) {
            return this.entries.get(index).getLabel();
        }
        return null;
    }

    public Calendar getDate() {
        return this.date;
    }

    public boolean isHighlightedAt(int index) {
        if (this.entries != null && this.entries.size() > index) {
            return this.entries.get(index).isHighlighted();
        }
        return false;
    }

    /**
     * Non-static inner class, so each entry keeps a reference to its TimelineItem. Its fields are
     * set once in the constructor.
     */
    class EventEntry {
        IVideoEvent event;
        int position;
        String label;
        boolean highlighted;

        public EventEntry(IVideoEvent event, int position, String label, boolean highLight) {
            this.event = event;
            this.position = position;
            this.label = label;
            this.highlighted = highLight;
        }

        public IVideoEvent getEvent() {
            return event;
        }

        public int getPosition() {
            return position;
        }

        public String getLabel() {
            return label;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

    }

}
