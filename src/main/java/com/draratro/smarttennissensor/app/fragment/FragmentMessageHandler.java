/*
 * Routes Android Messages, by their what code, to playback commands and playback-state callbacks
 * on a BasePlayerFragment. Only onInactiveMessage dispatches anything. It fetches the fragment
 * from FragmentHandler, drops the message when the fragment is gone, and otherwise calls exactly
 * one fragment method per code. Seek and seek-check positions arrive as two 32-bit halves in arg1
 * and arg2 and are rebuilt into one long. Any code not listed in the switch throws, so senders
 * must use only these codes.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Looper;
import android.os.Message;

import com.media.sync.PlaybackController;
import com.draratro.smarttennissensor.util.AppLogger;

public class FragmentMessageHandler<T extends BasePlayerFragment> extends FragmentHandler<T> {
    private static final String TAG = FragmentMessageHandler.class.getSimpleName();

    public FragmentMessageHandler(T fragment) {
        super(fragment);
    }

    public FragmentMessageHandler(T fragment, Looper looper) {
        super(fragment, looper);
    }

    @Override
    protected void onInactiveMessage(Message msg) {
        // currentFragment() can return null once the fragment is no longer available, so a late
        // message is logged and ignored instead of being dispatched.
        BasePlayerFragment fragment = (BasePlayerFragment) currentFragment();
        if (fragment == null) {
            AppLogger.logDebug(TAG, "Got message for dead fragment.");
            return;
        }

        if (fragment == null) {
            return;
        }

        switch (msg.what) {
            case 0:
                break;
            case 8:
                fragment.pausePlayer();
                break;
            case 5:
                fragment.resumePlayback();
                break;
            case 7:
                fragment.togglePlayPause();
                break;
            case 4:
                fragment.releasePlayer();
                break;
            case 2:
                fragment.seekBackward(msg.arg1);
                break;
            case 3:
                fragment.seekForward(msg.arg1);
                break;
            case 6:
                // arg1 holds the high 32 bits and arg2 the low 32 bits. Masking arg2 with
                // 0xFFFFFFFFL stops sign extension. For example, arg1=1 and arg2=-1 give
                // 4294967296 | 4294967295 = 8589934591, whereas without the mask the result would
                // be -1. msg.obj must be a SeekTarget, or the cast throws.
                fragment.seekTo((((long) msg.arg1) << 32) | (msg.arg2 & 0xFFFFFFFFL),
                        (PlaybackController.SeekTarget) msg.obj);
                break;
            case 107:
                fragment.seekPlayer((((long) msg.arg1) << 32) | (msg.arg2 & 0xFFFFFFFFL),
                        (PlaybackController.SeekTarget) msg.obj);
                break;
            case 1:
                fragment.setPlaybackSpeed((Float) msg.obj);
                break;
            case 100:
                fragment.onPlaybackStopped();
                break;
            case 101:
                fragment.onPlaybackReady();
                break;
            case 102:
                fragment.onPlaybackSeeked();
                break;
            case 103:
                fragment.onPlaybackPaused();
                break;
            case 104:
                // The position is rebuilt from arg1 and arg2 the same way as for a seek. Here
                // msg.obj must be an Integer.
                fragment.onSeekCheck((((long) msg.arg1) << 32) | (msg.arg2 & 0xFFFFFFFFL),
                        (Integer) msg.obj);
                break;
            case 105:
                fragment.onPlaybackPlaying();
                break;
            case 106:
                fragment.onPlaybackPlayed();
                break;
            // An unlisted code is treated as a programming error and throws, rather than being
            // silently dropped.
            default:
                throw new RuntimeException("Unknown message " +
                        msg.what);
        }
    }

    @Override
    protected void onActiveMessage(Message msg) {

    }
}
