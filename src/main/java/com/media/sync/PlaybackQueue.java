/*
 * Keeps two ordered lists of clips, primary ones backed by a MediaSource and secondary ones backed
 * by an AudioPlayer, each with an offset, a length and a total time, and derives the span they
 * cover. The add methods append a clip and return the new list size, or return 0 when the clip
 * lacks its backing object. getLengthUs combines getStartUs and getEndUs, and each of those scans
 * both lists.
 */
package com.media.sync;

import java.util.ArrayList;

public class PlaybackQueue {

    public interface ClipListener {
        void onStart();
        void onFinish();
    }

    /**
     * Inner, not static, so a clip is created through a queue instance and can be read directly by
     * the add methods.
     */
    public class Clip {
        private AudioPlayer player;
        private MediaSource source;
        private ClipListener listener;
        private long offsetUs;
        private long lengthUs;
        private long totalUs;

        public Clip(AudioPlayer player) {
            // totalUs is the player's getDurationUs() divided by 1000, with offset and length 0.
            this(player, 0, 0, player.getDurationUs() / 1000, null);
        }

        public Clip(AudioPlayer player, long offsetUs, long lengthUs, long totalUs, ClipListener listener) {
            this.player = player;
            this.listener = listener;
            this.offsetUs = offsetUs;
            this.lengthUs = lengthUs;
            this.totalUs = totalUs;
        }

        public Clip(MediaSource source) {
            // totalUs is the source's getDurationUs() divided by 1000.
            this(source, 0, 0, source.getDurationUs() / 1000, null);
        }

        public Clip(MediaSource source, long offsetUs) {
            this(source, offsetUs, 0, source.getDurationUs() / 1000, null);
        }

        public Clip(MediaSource source, long offsetUs, long lengthUs, long totalUs, ClipListener listener) {
            this.source = source;
            this.listener = listener;
            this.offsetUs = offsetUs;
            this.lengthUs = lengthUs;
            this.totalUs = totalUs;
        }

        public MediaSource getSource() {
            return source;
        }

        public void setOffsetUs(long offsetUs) {
            this.offsetUs = offsetUs;
        }

        public void setPlayer(AudioPlayer player) {
            this.player = player;
        }

        public void setSource(MediaSource source) {
            this.source = source;
        }

        public AudioPlayer getPlayer() {
            return player;
        }

        public ClipListener getListener() {
            return listener;
        }

        public long getOffsetUs() {
            return offsetUs;
        }

        public long getLengthUs() {
            return lengthUs;
        }

        public long getTotalUs() {
            return totalUs;
        }
    }

    private ArrayList<Clip> primaryClips;
    private ArrayList<Clip> secondaryClips;

    public PlaybackQueue() {
        primaryClips = new ArrayList<Clip>();
        secondaryClips = new ArrayList<Clip>();
    }

    /**
     * Returns the new size, or 0 when the clip has no source; adding to a list of two returns 3.
     */
    public int addPrimaryClip(Clip clip) {
        int result = 0;
        if (clip.source != null) {
            primaryClips.add(clip);
            result = primaryClips.size();
        }
        return result;
    }

    /**
     * Returns null past the end; a negative index still reaches ArrayList.get, which throws.
     */
    public Clip getPrimaryClip(int index) {
        return primaryClips.size() > index ? primaryClips.get(index) : null;
    }

    public void clear() {

    }

    public int getPrimaryCount() {
        return primaryClips.size();
    }

    /**
     * Accepts only clips with a player, returning the new size or 0.
     */
    public int addSecondaryClip(Clip clip) {
        int result = 0;
        if (clip.player != null) {
            secondaryClips.add(clip);
            result = secondaryClips.size();
        }
        return result;
    }

    public Clip getSecondaryClip(int index) {
        return secondaryClips.size() > index ? secondaryClips.get(index) : null;
    }

    public int getSecondaryCount() {
        return secondaryClips.size();
    }

    /**
     * End minus start. With no clips this is Long.MIN_VALUE - Long.MAX_VALUE, which overflows to
     * 1.
     */
    public long getLengthUs() {
        long minSt = getStartUs();
        long maxET = getEndUs();
        return maxET - minSt;
    }

    /**
     * Smallest offset plus length across both lists, or Long.MAX_VALUE when both are empty. Clips
     * (0, 500) and (200, 100) give 300.
     */
    public long getStartUs() {
        long minSt = Long.MAX_VALUE;
        for (Clip clip: primaryClips) {
            long et = clip.getOffsetUs() + clip.getLengthUs();
            if (et < minSt) {
                minSt = et;
            }
        }
        for (Clip clip: secondaryClips) {
            long et = clip.getOffsetUs() + clip.getLengthUs();
            if (et < minSt) {
                minSt = et;
            }
        }
        return minSt;
    }

    /**
     * Largest offset plus total across both lists, or Long.MIN_VALUE when both are empty. Clips at
     * offset 0 with total 800 and at offset 200 with total 1000 give 1200.
     */
    public long getEndUs() {
        long maxET = Long.MIN_VALUE;
        for (Clip clip: primaryClips) {
            long et = clip.getOffsetUs() + clip.getTotalUs();
            if (et > maxET) {
                maxET = et;
            }
        }
        for (Clip clip: secondaryClips) {
            long et = clip.getOffsetUs() + clip.getTotalUs();
            if (et > maxET) {
                maxET = et;
            }
        }
        return maxET;
    }
}
