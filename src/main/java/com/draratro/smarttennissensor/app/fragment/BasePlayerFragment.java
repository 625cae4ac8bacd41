/*
 * Keeps a PlaybackController in step with a PlayerState value. Play, pause, seek and speed calls
 * change the state before asking the player to act, and the onPlayback callbacks move it on once
 * the player reports back. A seek that arrives while another seek is running is not sent at once;
 * it is queued on the handler as message 6, with the 64-bit position split into two ints.
 * onPlaybackSeeked checks for such queued messages to decide whether to resume, report a finished
 * paused seek or wait. The handler is created in onActivityCreated, so any method that posts
 * messages needs that to have run.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;

import com.media.sync.PlaybackController;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * Base fragment that drives a PlaybackController through a small state machine.
 */
public class BasePlayerFragment extends Fragment {
    /**
     * The seek states remember whether playback should resume (PLAY) or stay paused (PAUSE) when
     * the seek ends. The WAIT states mean a seek ended with another one queued; seekTo treats them
     * like PLAYING or PAUSE, so the queued seek can start.
     */
    protected enum PlayerState {
        STOP,
        PLAYING,
        PAUSE,
        PAUSING,
        PAUSESEEKING,
        PLAYSEEKING,
        WAITPAUSESEEKING,
        WAITPLAYSEEKING
    }

    private static final String TAG = BasePlayerFragment.class.getSimpleName();
    protected PlaybackController player;
    protected long duration;
    protected long position;
    protected long startPosition = 0;
    /**
     * MIN_VALUE and MAX_VALUE mean that no bound is set. The loop in onSeekCheck and the
     * auto-resume in onPlaybackReady need both bounds to be set.
     */
    protected long rangeStart = Long.MIN_VALUE;
    protected long rangeEnd = Long.MAX_VALUE;
    protected PlayerState playerState;
    /**
     * Set by onPlaybackReady and used by onPlaybackPaused, which resumes once and then clears it.
     */
    protected boolean resumeWhenReady;
    protected FragmentMessageHandler<BasePlayerFragment> handler;
    protected float playbackSpeed = 1.0f;
    /**
     * Created only when the ARG_USE_HANDLER argument is true; otherwise it stays null.
     */
    protected HandlerThread handlerThread;

    protected void setPlaybackSpeed(float playbackSpeed) {
        // Without a player, the requested speed is dropped, not kept for later.
        if (player != null) {
            this.playbackSpeed = playbackSpeed;
            player.setSpeed(playbackSpeed);
        }
    }

    protected void seekForward(int seek) {
        if (player != null && playerState == PlayerState.PAUSE) {
            // The state is set before seeking, so onPlaybackSeeked takes the paused branch when
            // the seek completes.
            playerState = PlayerState.PAUSESEEKING;
            position += seek;
            // Clamped to the duration. For example, position 9,500 plus a seek of 1,000 with
            // duration 10,000 gives 10,000.
            if (position >= duration) {
                position = duration;
            }
            player.seekTo(position, PlaybackController.SeekTarget.BOTH);
        }
    }

    protected void onSeekCheck(long millisPlayer,int seekType) {
        // Only seekType 2 updates the position; other values do nothing.
        if (seekType == 2) {
            position = millisPlayer;
            AppLogger.logDebug(TAG, "seekCheck playbackCurrentTime() seeked : " + millisPlayer);
            // The loop runs only when both bounds are set and rangeEnd lies within the media. For
            // example, with a range of 2,000 to 5,000 and a duration of 10,000, a report of 5,000
            // or more queues a jump back to 2,000.
            if (rangeStart != Long.MIN_VALUE && rangeEnd != Long.MAX_VALUE && rangeEnd <= duration
                    && millisPlayer >= rangeEnd) {
                // The long travels as two ints: the high 32 bits in arg1 and the low 32 bits in
                // arg2. Rebuilding it needs the low half masked with 0xFFFFFFFFL; for example,
                // 5,000 is sent as 0 and 5,000.
                handler.sendMessage(handler.obtainMessage(
                        6, (int) (rangeStart >> 32),
                        (int) (rangeStart), PlaybackController.SeekTarget.BOTH));
            }
        }
    }

    protected void seekTo(long millis, PlaybackController.SeekTarget target) {
        if (player != null) {
            // In the playing or paused states, including the WAIT states, the seek starts now.
            // While a seek is already running, the request is queued as message 6 instead. Other
            // states, such as STOP and PAUSING, only log.
            switch (playerState) {
                case PLAYING:
                case WAITPLAYSEEKING:
                    playerState = PlayerState.PLAYSEEKING;
                    AppLogger.logDebug(TAG, "seekCheck playerSeekTo() seekTo : " + millis);
                    player.seekTo(millis, target);
                    break;
                case PAUSE:
                case WAITPAUSESEEKING:
                    playerState = PlayerState.PAUSESEEKING;
                    AppLogger.logDebug(TAG, "seekCheck playerSeekTo() seekTo : " + millis);
                    player.seekTo(millis, target);
                    break;
                case PLAYSEEKING:
                    AppLogger.logDebug(TAG, "playerSeekTo : PLAYSEEKING");
                    handler.sendMessage(handler.obtainMessage(
                            6,
                            (int) (millis >> 32),
                            (int) (millis),
                            target
                    ));
                    break;
                case PAUSESEEKING:
                    AppLogger.logDebug(TAG, "playerSeekTo : PAUSESEEKING");
                    handler.sendMessage(handler.obtainMessage(
                            6,
                            (int) (millis >> 32),
                            (int) (millis),
                            target
                    ));
                    break;
                default:
                    AppLogger.logDebug(TAG, "seekCheck playerSeekTo() return force : " + millis
                            + " / status :" + playerState);
                    break;
            }
        }
    }

    /**
     * Setting STOP means a later onPlaybackReady sees a fresh start and does not arm
     * resumeWhenReady.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.release();
            playerState = PlayerState.STOP;
            player = null;
        }
    }

    protected void seekBackward(int seek) {
        if (player != null && playerState == PlayerState.PAUSE) {
            playerState = PlayerState.PAUSESEEKING;
            // Clamped at zero. For example, position 300 minus a seek of 1,000 gives 0.
            position -= seek;
            if (position < 0) {
                position = 0;
            }
            player.seekTo(position, PlaybackController.SeekTarget.BOTH);
        }
    }

    /**
     * Never calls the player directly. From settled states it queues message 107, and while a seek
     * runs it queues message 6. Any pending message with the same code is removed first, so after
     * three quick requests only the last one waits. Other states do nothing.
     */
    protected void requestSeek(long millis, PlaybackController.SeekTarget target) {
        if (player != null) {
            switch (playerState) {
                case PLAYING:
                case WAITPLAYSEEKING:
                    playerState = PlayerState.PLAYSEEKING;
                    handler.removeMessages(107);
                    handler.sendMessage(handler.obtainMessage(
                            107, (int) (millis >> 32),
                            (int) (millis), target));
                    break;
                case PAUSE:
                case WAITPAUSESEEKING:
                    playerState = PlayerState.PAUSESEEKING;
                    handler.removeMessages(107);
                    handler.sendMessage(handler.obtainMessage(
                            107, (int) (millis >> 32),
                            (int) (millis), target));
                    break;
                case PLAYSEEKING:
                case PAUSESEEKING:
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(
                            6,
                            (int) (millis >> 32),
                            (int) (millis),
                            target
                    ));
                    break;
            }
        }
    }

    protected void seekPlayer(long millis, PlaybackController.SeekTarget target) {
        // Makes no null check and no state change; the caller must know a player exists and keep
        // playerState right.
        player.seekTo(millis, target);
    }

    protected void resumePlayback() {
        // Acts only from PAUSE; message 106 is posted after the resume.
        if (player != null && playerState == PlayerState.PAUSE) {
            AppLogger.logDebug(TAG, "playerPlayPause() play");
            playerState = PlayerState.PLAYING;
            player.resume();
            handler.sendMessage(handler.obtainMessage(106));
        }
    }

    protected void pausePlayer() {
        if (player != null) {
            if (playerState == PlayerState.PLAYING) {
                AppLogger.logDebug(TAG, "playerPlayPause() pause");
                // PAUSING is an in-between state; PAUSE is set only when onPlaybackPaused arrives.
                playerState = PlayerState.PAUSING;
                player.pause();
            } else if (playerState == PlayerState.PLAYSEEKING) {
                // A pause during a running seek turns it into a paused seek, so onPlaybackSeeked
                // will not resume when it completes.
                playerState = PlayerState.PAUSESEEKING;
                player.pause();
            }
        }
    }

    protected void onPlaybackPaused() {
        AppLogger.logDebug(TAG, "playbackPaused()");

        // PAUSE is set before the check because resumePlayback acts only from PAUSE.
        playerState = PlayerState.PAUSE;
        if (resumeWhenReady) {
            resumePlayback();
            resumeWhenReady = false;
        }
    }

    protected void onPlaybackReady() {
        AppLogger.logDebug(TAG, "playbackReady()");
        if (player != null) {

            boolean startPlayer = false;
            // Only a player coming from STOP counts as a fresh start. For any other state, a full
            // range arms resumeWhenReady.
            if (playerState == PlayerState.STOP) {
                startPlayer = true;
            }
            // PAUSESEEKING makes this first seek end in the paused branch of onPlaybackSeeked.
            playerState = PlayerState.PAUSESEEKING;
            if (rangeStart != Long.MIN_VALUE) {
                // A set rangeStart overrides startPosition and stays stored in it.
                startPosition = rangeStart;
            }
            player.doSeek(startPosition, PlaybackController.SeekTarget.BOTH);

            if (!startPlayer) {
                if (rangeStart != Long.MIN_VALUE
                    && rangeEnd != Long.MAX_VALUE) {
                    resumeWhenReady = true;
                }
            }
        }
    }

    protected void onPlaybackPlayed() {
        AppLogger.logDebug(TAG, "playbackPlayed()");

        if (player != null) {
            // Sets PLAYING whatever the previous state was.
            playerState = PlayerState.PLAYING;
            player.resume();
        }
    }

    protected void togglePlayPause() {
        if (player != null) {
            if (playerState == PlayerState.PLAYING) {
                AppLogger.logDebug(TAG, "playerPlayPause() pause");
                playerState = PlayerState.PAUSING;
                player.pause();
            }else if ( playerState == PlayerState.PAUSE){
                // Leaving PAUSE first queues a seek to the stored position as message 6, then
                // resumes.
                handler.sendMessage(handler.obtainMessage(6,
                        (int) (position >> 32),
                        (int) (position),
                        PlaybackController.SeekTarget.BOTH
                ));
                AppLogger.logDebug(TAG, "playerPlayPause() play");
                playerState = PlayerState.PLAYING;
                player.resume();
                handler.sendMessage(handler.obtainMessage(106));
            }
        }
    }

    protected void onPlaybackPlaying() {
        AppLogger.logDebug(TAG, "playbackPlaying()");
    }

    protected void onPlaybackSeeked() {
        AppLogger.logDebug(TAG, "playbackSeeked()");

        if (player != null) {
            if (playerState == PlayerState.PLAYSEEKING) {
                // A pending message 6 means another seek is queued. The WAIT state lets that seek
                // start through seekTo instead of resuming now.
                if (handler.hasMessages(6)) {
                    playerState = PlayerState.WAITPLAYSEEKING;
                } else {
                    playerState = PlayerState.PLAYING;
                    player.resume();
                    handler.sendMessage(handler.obtainMessage(106));
                }
            } else if (playerState == PlayerState.PAUSESEEKING) {
                if (handler.hasMessages(6)) {
                    playerState = PlayerState.WAITPAUSESEEKING;
                } else {
                    // With nothing queued, a paused seek ends by sending message 103; the state
                    // stays PAUSESEEKING here.
                    handler.sendEmptyMessage(103);
                }
            }
        }
    }

    protected void onPlaybackStopped() {
        AppLogger.logDebug(TAG, "playbackStopped()");
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        boolean useHandler = false;
        // With no arguments, the handler uses the calling thread's looper.
        if (getArguments() != null) {
            useHandler = getArguments()
                    .getBoolean("com.draratro.smarttennissensor.app.fragment.ARG_USE_HANDLER", false);
        }
        if (useHandler) {
            handlerThread = new HandlerThread("BasePlayerFragmentThread");
            // The thread must be started before getLooper is called, because getLooper returns
            // null for a thread that has not started.
            handlerThread.start();
            handler = new FragmentMessageHandler<BasePlayerFragment>(this, handlerThread.getLooper());
        } else {
            handler = new FragmentMessageHandler<BasePlayerFragment>(this);
        }
    }
}
