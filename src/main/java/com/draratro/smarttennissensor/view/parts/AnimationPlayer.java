/*
 * Plays one or more sequences of alpha fades on image views, cycling through them until stopped.
 * addSequence appends one entry to each of seven parallel lists, so index i in every list belongs
 * to sequence i. Playback is a chain of steps on one Handler: start posts the first frame, each
 * frame's end calls nextFrame, and a finished pass waits out the interval and then either repeats
 * or, after the end delay, hides the view and moves to the next sequence, wrapping to the first.
 * sequenceIndex, frameIndex and repeatCount hold the position shared by every step.
 */
package com.draratro.smarttennissensor.view.parts;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.ArrayList;

public final class AnimationPlayer {


    private ArrayList<ArrayList<AlphaAnimation>> frameSequences;
    private ArrayList<ImageView> imageViews;
    private ArrayList<Integer> imageResIds;
    private ArrayList<Integer> loopCounts;
    private ArrayList<Long> startDelays;
    private ArrayList<Long> frameIntervals;
    private ArrayList<Long> endDelays;

    private int sequenceIndex;
    private int frameIndex;
    /**
     * Pass number within the current sequence, starting at 1; compared with the loop count to
     * choose between another pass and the next sequence.
     */
    private int repeatCount;
    /**
     * Created in the constructor, so every delayed step runs on the Looper of the thread that
     * built the player.
     */
    private Handler handler;

    /**
     * Shared by every frame animation, so a frame's end is what advances playback.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            nextFrame();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * With a loop count of 3 the passes run at repeatCount 1, 2 and 3; at 3 the check fails, the
     * count resets to 1 and the end delay begins. A loop count of 0 or 1 gives one pass.
     */
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            if (repeatCount < loopCounts.get(sequenceIndex)) {
                ++repeatCount;
                showFrame();
            } else {
                repeatCount = 1;
                scheduleRestart();
            }
        }
    };

    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            showNextSequence();
        }
    };

    /**
     * Set at start and at each end of pass; scheduleFrame subtracts it so passes are spaced by the
     * interval rather than by interval plus frame time.
     */
    long lastTick = -1;

    private Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            showFrame();
        }
    };
    /**
     * Set only by stop(); showFrame checks it and returns before touching any view.
     */
    private boolean stopped;

    public AnimationPlayer() {
        frameSequences = new ArrayList<ArrayList<AlphaAnimation>>();
        imageViews = new ArrayList<ImageView>();
        imageResIds = new ArrayList<Integer>();
        loopCounts = new ArrayList<Integer>();
        startDelays = new ArrayList<Long>();
        frameIntervals = new ArrayList<Long>();
        endDelays = new ArrayList<Long>();
        sequenceIndex = 0;
        frameIndex = 0;
        repeatCount = 1;
        handler = new Handler();
    }

    /**
     * Multiplies by 1000; for example, 1.5f becomes 1500.
     */
    private long secondsToMillis(float seconds) {
        return (long) (seconds * 1000);
    }

    private void nextFrame() {
        if (frameSequences.get(sequenceIndex).size() - 1 > frameIndex) {
            ++frameIndex;
            showFrame();
        } else {
            frameIndex = 0;
            scheduleFrame();
        }
    }

    /**
     * With a 2000 ms interval and 1500 ms elapsed since lastTick the wait is 500 ms; with 2500 ms
     * elapsed the negative result is floored and the step posts at once.
     */
    private void scheduleFrame() {
        long delay = frameIntervals.get(sequenceIndex) - (System.currentTimeMillis() - lastTick);
        if (delay < 0) {
            delay = 0;
        }
        lastTick = System.currentTimeMillis();
        handler.postDelayed(advanceRunnable, delay);
    }

    private void scheduleRestart() {
        handler.postDelayed(restartRunnable, endDelays.get(sequenceIndex));
    }

    /**
     * With a single sequence the same view is hidden, cleared and then shown again.
     */
    private void showNextSequence() {
        ImageView oldView = imageViews.get(sequenceIndex);
        oldView.setVisibility(View.INVISIBLE);
        oldView.setBackground(null);
        if (frameSequences.size() - 1 > sequenceIndex) {
            ++sequenceIndex;
            showFrame();
        } else {
            sequenceIndex = 0;
            showFrame();
        }

    }

    private void showFrame() {
        if (stopped) {
            return;
        }
        ImageView imageView = imageViews.get(sequenceIndex);
        imageView.startAnimation(frameSequences.get(sequenceIndex).get(frameIndex));
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageResIds.get(sequenceIndex));
    }

    /**
     * Only the first sequence's start delay is used here; later sequences are reached through
     * showNextSequence. At least one sequence must exist or the lookup throws.
     */
    public void start() {
        sequenceIndex = 0;
        frameIndex = 0;
        repeatCount = 1;
        scheduleStart(startDelays.get(sequenceIndex));
    }

    /**
     * Setting lastTick here makes the first interval wait count from this call, start delay
     * included.
     */
    public void scheduleStart(long delay) {
        handler.postDelayed(startRunnable, delay);
        lastTick = System.currentTimeMillis();
    }

    /**
     * Adds one sequence for each settings array in infos (see addSequence).
     */
    public void setup(Fragment fragment, View parent, TypedArray infos) {
        Resources res = fragment.getResources();
        for (int i = 0; i < infos.length(); i++) {
            addSequence(fragment, parent, res.obtainTypedArray(infos.getResourceId(i, 0)));
        }
    }

    /**
     * Settings by index: 0 and 1 a base view id and its image, 2 and 3 the animated view id and
     * its image, 4 the loop count, 5 to 7 start delay, interval and end delay in seconds, 8 the
     * frame definitions.
     */
    public void addSequence(Fragment fragment, View parent, TypedArray settings) {
        Resources res = fragment.getResources();
        int frameDefsRes = settings.getResourceId(8, 0);
        TypedArray frameDefs = res.obtainTypedArray(frameDefsRes);
        ArrayList<AlphaAnimation> sequence = new ArrayList<AlphaAnimation>();
        for (int i = 0; i < frameDefs.length(); ++i) {
            // Each frame holds duration in seconds at 0 and start and end alpha at 1 and 2; for
            // example 0.5, 0, 1 fades from transparent to opaque over 500 ms.
            TypedArray settingArray = res.obtainTypedArray(frameDefs.getResourceId(i, 0));
            final float alphaFrom = settingArray.getFloat(1, 0);
            final float alphaTo = settingArray.getFloat(2, 0);
            AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
            // Keeps the final alpha so the view holds that look until the next frame starts.
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(secondsToMillis(settingArray.getFloat(0, 0)));
            alphaAnimation.setAnimationListener(animationListener);
            sequence.add(alphaAnimation);
        }
        frameSequences.add(sequence);

        final int imageViewBaseId = settings.getResourceId(0, 0);
        ImageView imageViewBase = (ImageView) parent.findViewById(imageViewBaseId);
        // The base view is optional; if its id is not found under parent, no image is set.
        if (imageViewBase != null) {
             imageViewBase.setImageResource(settings.getResourceId(1, 0));
        }

        final int imageViewId = settings.getResourceId(2, 0);
        imageViews.add((ImageView) parent.findViewById(imageViewId));
        final int imageResId = settings.getResourceId(3, 0);
        imageResIds.add(imageResId);

        final int loopsCount = settings.getInt(4, 0);
        loopCounts.add(loopsCount);
        final float delayStart = settings.getFloat(5, 0);
        startDelays.add(secondsToMillis(delayStart));
        final float interval = settings.getFloat(6, 0);
        frameIntervals.add(secondsToMillis(interval));
        final float delayEnd = settings.getFloat(7, 0);
        endDelays.add(secondsToMillis(delayEnd));
    }

    public void stop() {
        stopped = true;
        if (handler != null) {
            handler.removeCallbacks(null);
        }
        for (int i = 0; i < frameSequences.size(); ++i) {
            ImageView imageView = imageViews.get(i);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setBackground(null);
            ArrayList<AlphaAnimation> animation = frameSequences.get(i);
            for (int j = 0; j < animation.size(); ++j) {
                animation.get(j).cancel();
            }
        }
    }
}
