/*
 * Runs a software clock on a background thread, advancing a microsecond position in 10 ms ticks
 * scaled by speed, with pause, seek and loop-range controls but no media. Callers steer it through
 * the volatile fields running, playing and seekPending, and through notifies on lock. The thread
 * hands each new position to the TickListener on its own thread, and sends pause, seek and end
 * events to the ClockListener through a Handler. start(boolean) must come before the controls that
 * wake the thread, and stop() joins the thread before posting onStop.
 */
package com.media.sync;

import android.os.Handler;
import android.os.Message;

import com.a.logging.Logger2;

public class ClockPlayer {

    /**
     * The thread moves state from INIT through SEEKING, PAUSE and PLAYING; seekTo reads it to
     * ignore requests during a seek.
     */
    public enum ClockState {
        NONE,
        INIT,
        PLAYING,
        PAUSE,
        SEEKING
    }

    public interface ClockListener {
        void onStop();
        void onPause();
        void onSeek();
        void onEnd();
    }

    public interface TickListener {
        void onTick(long playTime);
    }

    private static final String tag = ClockPlayer.class.getSimpleName();

    private Thread playbackThread;
    private volatile boolean running = false;
    private volatile ClockState state = ClockState.INIT;
    private volatile boolean playing;

    private ClockListener controlListener;

    private ClockHandler eventHandler;

    private boolean looping;

    /**
     * Stays Long.MAX_VALUE, so the upper bound check in setLoopRange accepts any end.
     */
    private long durationUs = Long.MAX_VALUE;
    private int bufferCount;
    private int frameSize;

    private TickListener progressListener;

    /**
     * Unlike AudioPlayer, playing starts false. The Handler binds to the constructing thread's
     * Looper.
     */
    public ClockPlayer(int bufferCount, int frameSize, TickListener progress, ClockListener listener) {
        progressListener = progress;
        controlListener = listener;
        eventHandler = new ClockHandler();

        looping = false;
        playing = false;

        this.bufferCount = bufferCount;
        this.frameSize = frameSize;
    }

    /**
     * Clock position in microseconds, written only by the playback thread.
     */
    private volatile long position;

    public long getPlaybackPosition() {
        return position;
    }

    private float speed = 1.0f;

    /**
     * Read by the thread on every tick: 1.0 advances 10,000 microseconds per tick, and 0.5
     * advances 5,000.
     */
    public void setSpeed(float speed) {
        Logger2.debug(tag, "setSpeed(): " + speed);
        this.speed = speed;
    }

    private volatile boolean seekPending = false;
    private volatile long seekTarget = 0;

    /**
     * Same clamping as AudioPlayer.seekTo: with loopEnd 3,000,000, targets are capped at
     * 2,900,000.
     */
    public void seekTo(long us) {
        if (state != ClockState.SEEKING) {
            if (us < loopStart) {
                seekTarget = loopStart;
            } else if (us >= loopEnd - 100000) {
                seekTarget = loopEnd - 100000;
            } else {
                seekTarget = us;
            }
            seekPending = true;
            if (state == ClockState.PAUSE) {
                pause();
            }
        }
    }

    private Object lock = new Object();
    private long loopStart = 0;
    private long loopEnd = Long.MAX_VALUE;

    /**
     * Also requires a non-negative start.
     */
    public void setLoopRange(long start, long end) {
        if (start >= 0 && start < end && end <= durationUs) {
            loopStart = start;
            loopEnd = end;
        }
    }

    /**
     * Picks the event a pause posts, onSeek or onPause when set and onEnd when clear. It is
     * cleared when the clock wraps at loopEnd.
     */
    private boolean outputPending = false;

    public void start(boolean pause) {
        running = true;
        playing = !pause;

        if (loopStart > 0) {
            seekPending = true;
            seekTarget = loopStart;
        }

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs at Thread.MAX_PRIORITY - 1, that is 9.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
                // Base of the tick schedule, in microseconds from System.nanoTime. Each tick adds
                // 10,000, so ticks follow a fixed schedule instead of piling up per-pass delays.
                long recoverUs = System.nanoTime() / 1000L;
                long play_time = 0;
                while (running) {
                    // A seek sets position directly and forces playing on.
                    if (seekPending) {
                        state = ClockState.SEEKING;
                        position = seekTarget;
                        seekPending = false;
                        playing = true;
                    }

                    if (!playing) {
                        outputPending = true;
                    }

                    synchronized (lock) {
                        try {
                            // While playing is true, the thread posts an event, marks PAUSE when a
                            // listener exists, and blocks on lock.
                            if (playing) {
                                if (controlListener != null) {
                                    if (outputPending) {
                                        if (state == ClockState.SEEKING) {
                                            eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_SEEK, controlListener));
                                        } else {
                                            eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_PAUSE, controlListener));
                                        }
                                    } else {
                                        eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_END, controlListener));
                                    }
                                    state = ClockState.PAUSE;
                                }
                                if (!running) {
                                    break;
                                }

                                lock.wait();

                                // The tick base is reset after waking, so the time spent waiting
                                // is not counted.
                                recoverUs = System.nanoTime() / 1000L;
                                play_time = System.currentTimeMillis();

                                if (!running) {
                                    break;
                                }

                                // A seek requested during the wait is handled on the next pass and
                                // marks the next pause as onSeek or onPause.
                                if (seekPending) {
                                    outputPending = true;
                                    continue;
                                }

                                state = ClockState.PLAYING;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sleep until next frame time if needed
                    long nextUs = recoverUs + 9500;
                    // Sleeps until 100 microseconds before recoverUs + 9,500, in slices of at most
                    // 500 ms. With 3,250 microseconds left, it calls sleep(3, 250000).
                    long nowUs = System.nanoTime() / 1000L;
                    while (nowUs < (nextUs - 100)) {
                        long sleepUs = nextUs - nowUs;
                        if (sleepUs > 500000) {
                            sleepUs = 500000;
                        }
                        try {
                            Thread.sleep(sleepUs / 1000, (int) (sleepUs % 1000) * 1000);
                        } catch (InterruptedException e) { }
                        nowUs = System.nanoTime() / 1000L;
                    }

                    // Adds 10,000 microseconds times speed, truncated; at 1.5 that is 15,000.
                    position += (long) (10000 * speed);
                    // Reaching loopEnd pins the position there and queues a seek to loopStart, so
                    // the next pass wraps the clock; looping is not consulted.
                    if (position >= loopEnd) {
                        long playTime = System.currentTimeMillis();
                        Logger2.debug(tag, "playTime: " + (playTime - play_time));
                        position = loopEnd;
                        seekPending = true;
                        seekTarget = loopStart;
                        outputPending = false;
                    }

                    // Called on the clock thread itself.
                    if (progressListener != null) {
                        progressListener.onTick(position);
                    }
                    recoverUs += 10000;
                }
            }

        });
        playbackThread.start();
    }

    /**
     * Does nothing before start(). Otherwise it ends and joins the thread, then posts onStop.
     */
    public void stop() {
        if (playbackThread != null) {
            running = false;
            try {
                if (playing) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                playbackThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playbackThread = null;

            if (controlListener != null) {
                eventHandler.sendMessage(eventHandler.obtainMessage(EVENT_STOP, controlListener));
            }
        }
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    /**
     * Acts only while playing: it clears the flag and wakes the thread waiting on lock.
     */
    public void pause() {
        if (playing) {
            playing = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Only sets playing back to true; it does not notify lock.
     */
    public void resume() {
        if (!playing) {
            playing = true;
        }
    }

    private static final int EVENT_STOP = 0;
    private static final int EVENT_PAUSE = 1;
    private static final int EVENT_SEEK = 2;
    private static final int EVENT_END = 3;

    /**
     * Static, so it keeps no reference to the clock; each message carries the listener to call.
     */
    private static class ClockHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int msgType = msg.what;
            ClockListener listener = (ClockListener) msg.obj;
            switch (msgType) {
                case EVENT_STOP:
                    listener.onStop();
                    break;
                case EVENT_PAUSE:
                    listener.onPause();
                    break;
                case EVENT_SEEK:
                    listener.onSeek();
                    break;
                case EVENT_END:
                    listener.onEnd();
                    break;
                default:
                    throw new RuntimeException("Unknown msg " + msgType);
            }
        }
    }
}
