/*
 * Keeps one clock player, a set of video sources and a set of audio players in step on a shared
 * timeline. Each player's callbacks post its new state into its slot of playStates on
 * eventHandler's looper. postState changes the controller-wide state, and fires the matching
 * PlaybackListener event on a separate message thread, only once every slot agrees. Clock ticks
 * drive updateClock, which starts each clip's player when the timeline reaches it and reports
 * progress. Seeks are queued on seekThread, coalesced per target, and retried while a paused seek
 * is still in flight. setQueue must run before seeking, playing or changing speed, because it
 * builds the clock, the slots and the seek handler.
 */
package com.media.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.a.logging.Logger2;

import java.util.Arrays;

public class PlaybackController {
    /**
     * Used both as the controller-wide state and as the per-slot state in playStates. The -ING and
     * -SEEKING values mark a transition that postState waits for every slot to finish.
     */
    public enum PlayState {
        STOP,
        READY,
        PLAYING,
        PAUSE,
        PAUSING,
        PLAYSEEKING,
        PAUSESEEKING,
        STOPPING,
    }

    /**
     * Picks which video sources doSeek moves: FIRST moves only the source with track index 0,
     * SECOND only track index 1, and BOTH every source. The clock and the audio players are sought
     * in all three cases.
     */
    public enum SeekTarget {
        FIRST,
        SECOND,
        BOTH
    }

    private static final String TAG = PlaybackController.class.getSimpleName();

    /**
     * Created unstarted. setQueue starts it, or replaces it if it was already started, and release
     * quits it and sets it to null.
     */
    private HandlerThread seekThread = new HandlerThread(TAG);

    /**
     * Flag handed to start() of the clock and every player by setAutoStart.
     */
    private boolean autoStart = false;

    /**
     * Timeline bounds read from the queue in setQueue and reload. They are multiplied by 1000
     * before they reach the clock or any player, as are clip offsets and clip bounds.
     */
    private long durationUs = 0;
    private long startUs = 0;
    private long endUs = 0;

    /**
     * Number of primary (video) and secondary (audio) clips. They size playStates and bound every
     * loop over the queue, so they must describe the same queue that setQueue wired.
     */
    private int videoCount = 0;
    private int audioCount = 0;
    private int totalCount = 0;

    /**
     * Read and written from the eventHandler looper, from the seekThread looper (doSeek) and from
     * whichever thread calls release.
     */
    private volatile PlayState state;
    /**
     * Slot array allocated by setQueue. doSeek and resume write it directly, and the player
     * callbacks write it through postState.
     */
    private PlayState[] playStates;

    /**
     * Bound to the looper of the thread that constructs the controller; Android's no-argument
     * Handler constructor needs a Looper on that thread. State changes, ticks and most public
     * calls are serialized through it.
     */
    private Handler eventHandler;

    /**
     * Set only by setQueue, which ignores null, so it stays null after the no-argument constructor
     * until a queue is given.
     */
    private PlaybackQueue queue;

    /**
     * Its ticks feed updateClock, and its callbacks feed the last playStates slot. Its onStop
     * callback sets this field to null.
     */
    private ClockPlayer clock;

    /**
     * Active loop range, kept within [startUs, endUs]. setLoopRange narrows it, and setQueue and
     * reload reset it. doSeek rejects times outside it, and each tick is shifted by
     * currentStartUs.
     */
    private long currentStartUs = 0;
    private long currentEndUs = 0;

    /**
     * Applied to the clock and to every player in setQueue. Nothing in this class changes it.
     */
    private boolean looping = true;

    /**
     * May be null, in which case no events or progress are reported.
     */
    private PlaybackListener listener;

    /**
     * Delivers onPlay, onPause, onSeek, onEnd, onStop and clip onStart on its own HandlerThread.
     * onProgress, by contrast, is called directly on the eventHandler looper.
     */
    private MessageHandler messageHandler;

    /**
     * What codes for seekHandler. msgFirst also serves as arg1 = 1 to mark a clip-listener
     * message, and msgNone serves as arg1 = 0 to mark a controller event. msgBoth and msgNone
     * share the value 0.
     */
    private final int msgBoth = 0;
    private final int msgFirst = 1;
    private final int msgSecond = 2;
    private final int msgNone = 0;

    /**
     * Built on seekThread in setQueue. seekTo needs it to be non-null.
     */
    private Handler seekHandler=null;

    /**
     * Latest requested time per seek target, stored before doSeek scales it by 1000. seekTo writes
     * these on the caller's thread, and seekHandler reads them only when it handles the message,
     * so a newer request overrides an older one that is still queued.
     */
    long pendingBothUs;
    long pendingFirstUs;
    long pendingSecondUs;

    public interface PlaybackListener {
        void onProgress(long seek_time, int movieID);

        void onSeek();

        void onEnd();

        void onStop();

        void onPlay();

        void onPause();
    }

    /**
     * Dispatches on arg1 first and then on what. obj carries the listener to call, and an unknown
     * what code throws on this thread.
     */
    private static class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;

            // arg1 0: controller event for the playback listener
            if (msg.arg1 == 0) {
                // The cast relies on postState always sending the PlaybackListener as obj together
                // with arg1 = msgNone.
                PlaybackListener l = (PlaybackListener) msg.obj;

                switch (msgWhat) {
                    case 0:
                        l.onEnd();
                        break;
                    case 1:
                        l.onPause();
                        break;
                    case 2:
                        l.onSeek();
                        break;
                    case 3:
                        l.onStop();
                        // STOP is reached only after release(), so the thread quits here.
                        getLooper().quitSafely();
                        break;
                    case 4:
                        l.onPlay();
                        break;
                    default:
                        throw new RuntimeException("Unknown msg " + msgWhat);
                }
            // arg1 1: event for a single clip's listener
            } else if (msg.arg1 == 1) {
                PlaybackQueue.ClipListener l = (PlaybackQueue.ClipListener) msg.obj;

                switch (msgWhat) {
                    case 0:
                        l.onStart();
                        break;
                    case 1:
                        l.onFinish();
                        break;
                    default:
                        throw new RuntimeException("Unknown msg " + msgWhat);
                }
            }
        }
    }

    public PlaybackController() {
        this(null, null);
    }

    /**
     * The message thread is started first, so messageHandler exists before setQueue wires player
     * callbacks whose events are sent through it. The queue is applied last, after the fields are
     * reset; a null queue leaves the controller unconfigured.
     */
    public PlaybackController(PlaybackQueue queue, PlaybackListener listener) {
        this.listener = listener;

        HandlerThread thread = new HandlerThread(PlaybackController.class.getSimpleName());
        thread.start();

        messageHandler = new MessageHandler(thread.getLooper());
        eventHandler = new Handler();

        state = PlayState.STOP;

        autoStart = false;

        durationUs = 0;

        videoCount = 0;
        audioCount = 0;

        startUs = 0;
        currentStartUs = 0;

        endUs = 0;
        currentEndUs = 0;

        clock = null;

        setQueue(queue);
    }

    /**
     * Records a slot's new state on the eventHandler looper. Only when every slot agrees does it
     * move the controller state and send the listener event for the transition that just finished.
     * PAUSE and READY count as agreeing with each other, while any other state needs every slot
     * equal to it. Example with one video and one audio clip: after a seek the slots [PAUSE,
     * PAUSESEEKING, PAUSE] keep the state PAUSESEEKING. Once the audio posts PAUSE, all slots
     * agree, onSeek is sent and the state becomes PAUSE.
     */
    private void postState(final int index, final PlayState newState) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                // playStates has videoCount + audioCount + 1 slots: videos first, then audio
                // players, and the clock last. Indexes outside that range are dropped. playStates
                // is allocated in setQueue.
                if (index < videoCount + audioCount + 1) {
                    playStates[index] = newState;

                    if (newState == PlayState.STOP) {
                        //play state change 이후에 source 해제해야함.
                        if (index >= videoCount) {
                            PlaybackQueue.Clip clip = queue.getSecondaryClip(index - videoCount);
                            if (clip != null) {
                                clip.setPlayer((AudioPlayer) null);
                            }
                        } else {
                            // Video slots are keyed by the source's track index rather than by
                            // clip position, so the clip is found by matching getTrackIndex.
                            for (int i = 0; i < videoCount; i++) {
                                if (queue != null) {
                                    PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                                    if (clip != null) {
                                        if (clip.getSource() != null && index == clip.getSource().getTrackIndex()) {
                                            clip.setSource((MediaSource) null);
                                        }
                                    }
                                }
                            }
                        }
                    }


                    //seekbar 에서 같은 위치로 시간을 이동하게되면 시간변화가 일어나지 악아 리스너를 날려줘서 시간을 갱신해 주는 부분
                    if (newState == PlayState.PAUSE && listener != null) {
                        // totalCount is the clock's slot, so a PAUSE posted by the clock triggers
                        // no per-video report.
                        if (index != totalCount) {
                            for (int i = 0; i < videoCount; i++) {
                                PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                                if (clip != null) {
                                    if (clip.getSource() != null) {
                                        if (index == clip.getSource().getTrackIndex()) {
                                            Logger2.debug(TAG, "seek to same pos result (id " + clip.getSource().getTrackIndex() + ": time " + clip.getSource().getCurrentTimeUs() + ")");
                                            listener.onProgress(clip.getSource().getSeekTimeUs() / 1000, clip.getSource().getTrackIndex());
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // Returns early, leaving state unchanged, when any slot disagrees. For
                    // example, slots [PAUSE, READY, PLAYING] with newState PAUSE return at the
                    // PLAYING slot.
                    for (PlayState s : playStates) {
                        if (newState == PlayState.PAUSE || newState == PlayState.READY) {
                            if (s == PlayState.PAUSE || s == PlayState.READY) {
                                continue;
                            }
                            return;
                        } else if (s != newState) {
                            return;
                        }
                    }

                    if (listener != null) {
                        if (newState == PlayState.PAUSE || newState == PlayState.READY) {
                            // Debug-only dump of each player's position. It dereferences every
                            // clip's source and player without null checks.
                            if (Logger2.isDebugBuild) {
                                if (clock != null) {
                                    Logger2.debug(TAG, "all player paused");
                                    long clockTimeUs = clock.getPlaybackPosition();
                                    Logger2.debug(TAG, "NullAudioPlayer: " + clockTimeUs);

                                    for (int i = 0; i < videoCount; i++) {
                                        PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                                        MediaSource source = clip.getSource();
                                        long us = source.getCurrentTimeUs();
                                        Logger2.debug(TAG, String.format("Video[%d]: %d", i, us));
                                    }

                                    for (int i = 0; i < audioCount; i++) {
                                        PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                                        AudioPlayer player = clip.getPlayer();
                                        long us = player.getPlaybackPosition();
                                        Logger2.debug(TAG, String.format("Audio[%d]: %d", i, us));
                                    }
                                }
                            }
                            if (listener != null) {
                                // The clock position is reported under id 2, alongside the
                                // per-video ids reported by updateClock. The report is skipped
                                // once the controller is STOP, which the clock's onEnd sets.
                                if (clock != null && state != PlayState.STOP) {
                                    listener.onProgress(clock.getPlaybackPosition() / 1000, 2);
                                }
                            }
                            // Switches on the state before this update, so the transition that
                            // just completed decides the event. PLAYING leads to onPlay, either
                            // seek state to onSeek, PAUSING to onPause, and STOP to onEnd. Any
                            // other state sends nothing.
                            switch (state) {
                                case PLAYING:
                                    messageHandler.sendMessage(messageHandler.obtainMessage(4, msgNone, 0, listener));
                                    break;
                                case PLAYSEEKING:
                                case PAUSESEEKING:
                                    messageHandler.sendMessage(messageHandler.obtainMessage(2, msgNone, 0, listener));
                                    break;
                                case PAUSING:
                                    messageHandler.sendMessage(messageHandler.obtainMessage(1, msgNone, 0, listener));
                                    break;
                                case STOP:
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0, msgNone, 0, listener));
                                    break;
                            }
                        } else if (newState == PlayState.STOP) {
                            // Once every slot is STOP, onStop is sent and the message thread then
                            // quits, so no later event can be delivered.
                            messageHandler.sendMessage(messageHandler.obtainMessage(3, msgNone, 0, listener));
                        }
                    }


                    // Reached only when all slots agree, so no single player's change moves the
                    // controller state on its own. After a PLAYSEEKING seek the state therefore
                    // ends as PAUSE.
                    state = newState;
                }
            }
        });
    }

    /**
     * Posted to the eventHandler looper for each tick while PLAYING. Each clip's time is the clock
     * time minus offset*1000. A player whose slot is READY or PAUSE is acted on once its time lies
     * in [length*1000, total*1000) and at most 10000 ahead of the player's own position. Its clip
     * listener then gets onStart, and its slot becomes PLAYING so later ticks leave it alone.
     * Progress for the clock and for each video is reported afterwards.
     */
    private void updateClock(final long clockTimeUs) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < audioCount; i++) {
                    PlaybackQueue.Clip clip = queue.getSecondaryClip(i);

                    long playbackTimeUs = clockTimeUs - (clip.getOffsetUs() * 1000);

                    AudioPlayer player = clip.getPlayer();
                    PlaybackQueue.ClipListener clipListener = clip.getListener();

                    if (player != null) {
                        // A clip whose time falls outside its own bounds is left untouched, so a
                        // clip with a later offset waits until the clock reaches it.
                        if (playbackTimeUs >= clip.getLengthUs() * 1000 &&
                                playbackTimeUs < clip.getTotalUs() * 1000) {
                            if (playbackTimeUs >= player.getPlaybackPosition() &&
                                    playbackTimeUs <= player.getPlaybackPosition() + 10000 &&
                                    (playStates[videoCount + i] == PlayState.READY ||
                                    playStates[videoCount + i] == PlayState.PAUSE)) {
                                Logger2.debug(TAG, "Audio id " + i + " playback start at " + playbackTimeUs);
                                player.pause();
                                if (clipListener != null) {
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0, msgFirst, 0, clipListener));
                                }

                                playStates[videoCount + i] = PlayState.PLAYING;
                            }
                        }
                    }
                }

                for (int i = 0; i < videoCount; i++) {
                    PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                    MediaSource source = clip.getSource();
                    long playbackTimeUs = clockTimeUs - (clip.getOffsetUs() * 1000);
                    PlaybackQueue.ClipListener clipListener = clip.getListener();

                    if (source != null) {
                        if (playbackTimeUs >= clip.getLengthUs() * 1000 &&
                                playbackTimeUs < clip.getTotalUs() * 1000) {
                            // Example: clock time 12,000,000 with offset 2000 gives 10,000,000. A
                            // source at 9,995,000 is within the 10000 window and starts; a source
                            // at 9,980,000 does not.
                            if (playbackTimeUs >= source.getCurrentTimeUs() &&
                                    playbackTimeUs <= source.getCurrentTimeUs() + 10000) {
                                if (playStates[i] == PlayState.READY ||
                                        playStates[i] == PlayState.PAUSE) {
                                    Logger2.debug(TAG, "Movie id " + i + " playback start");
                                    source.play();
                                    if (clipListener != null) {
                                        messageHandler.sendMessage(messageHandler.obtainMessage(0, msgFirst, 0, clipListener));
                                    }

                                    playStates[i] = PlayState.PLAYING;
                                }
                            }
                        }
                    }
                }

                // Clock-based progress is reported under id 2, after any players have been
                // started.
                if (listener != null) {
                    listener.onProgress(clockTimeUs / 1000,2);
                }

                // Each video also reports its own time under its track index, so per tick the
                // listener gets one clock value plus one value per video.
                for (int i = 0; i < videoCount; i++) {
                    PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                    if (clip != null) {
                        if (clip.getSource() != null) {
                            if (clip.getSource().getTrackIndex() == 0) {
                                Logger2.debug(TAG, "seek bar (MAIN) id " + clip.getSource().getTrackIndex() + " currentTime(updateClock) :"+clip.getSource().getCurrentTimeUs()/1000);
                            } else {
                                Logger2.debug(TAG, "seek bar (SUB)  id " + clip.getSource().getTrackIndex() + " currentTime(updateClock) :"+clip.getSource().getCurrentTimeUs()/1000);
                            }
                            if (listener != null) {
                                listener.onProgress(clip.getSource().getCurrentTimeUs() / 1000, clip.getSource().getTrackIndex());
                            }
                        }
                    }
                }

            }
        });
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Runs on the caller's thread rather than being posted. It needs setQueue to have built the
     * clock and every clip to have its source or player attached.
     */
    public void setSpeed(float speed) {
        clock.setSpeed(speed);

        for (int i = 0; i < videoCount; i++) {
            PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
            MediaSource source = clip.getSource();
            source.setSpeed(speed);
        }

        for (int i = 0; i < audioCount; i++) {
            PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
            AudioPlayer player = clip.getPlayer();
            player.setSpeed(speed);

        }
    }

    /**
     * Posted to the eventHandler looper. It ignores an empty or reversed range, and any range that
     * reaches outside [startUs, endUs]. The clock loops from 0 over the range's length, while each
     * clip gets the range shifted by its offset and clamped to its own bounds. Example: range
     * 1000..9000, offset 2000, length 500 and total 6000 give the clip 500..6000, passed as
     * 500000..6000000, and give the clock 0..8000000.
     */
    public void setLoopRange(final long loopStart, final long loopEnd) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loopStart >= loopEnd) {
                    return;
                }

                if (loopStart < startUs || loopEnd > endUs) {
                    return;
                }

                currentStartUs = loopStart;
                currentEndUs = loopEnd;

                // Without a clock only the range fields change, and the players keep their
                // previous loop range.
                if (clock != null) {
                    clock.setLoopRange(0, (currentEndUs - currentStartUs) * 1000);

                    for (int i = 0; i < videoCount; i++) {
                        PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                        MediaSource source = clip.getSource();
                        if (source != null) {
                            long clipStartUs = currentStartUs - clip.getOffsetUs();
                            long clipEndUs = currentEndUs - clip.getOffsetUs();

                            if (clipStartUs < clip.getLengthUs()) {
                                clipStartUs = clip.getLengthUs();
                            }

                            if (clipEndUs > clip.getTotalUs()) {
                                clipEndUs = clip.getTotalUs();
                            }
                            source.setLoopRange(clipStartUs * 1000, clipEndUs * 1000);
                        }
                    }

                    for (int i = 0; i < audioCount; i++) {
                        PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                        AudioPlayer player = clip.getPlayer();
                        if (player != null) {
                            long clipStartUs = currentStartUs - clip.getOffsetUs();
                            long clipEndUs = currentEndUs - clip.getOffsetUs();

                            if (clipStartUs < clip.getLengthUs()) {
                                clipStartUs = clip.getLengthUs();
                            }

                            if (clipEndUs > clip.getTotalUs()) {
                                clipEndUs = clip.getTotalUs();
                            }
                            player.setLoopRange(clipStartUs * 1000, clipEndUs * 1000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only records the request and queues it on seekThread. Removing pending messages for the same
     * target first means a burst of calls for one target leads to a single doSeek with the last
     * time. Each target has its own pending field, so BOTH, FIRST and SECOND requests do not
     * overwrite one another.
     */
    public void seekTo(long seek_time, final SeekTarget target) {
        if(target==SeekTarget.BOTH){
            pendingBothUs=seek_time;
            seekHandler.removeMessages(msgBoth);
            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgBoth), 0);
        }else if(target==SeekTarget.FIRST){
            pendingFirstUs=seek_time;
            seekHandler.removeMessages(msgFirst);
            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgFirst), 0);
        }else if(target==SeekTarget.SECOND){
            pendingSecondUs=seek_time;
            seekHandler.removeMessages(msgSecond);
            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgSecond), 0);
        }
    }

    /**
     * Reads bounds and counts from the queue and resets every slot to STOP. It then wires each
     * player's callbacks to post into its slot, builds a new clock and restarts the seek thread.
     * It expects every video clip to have a source and every audio clip to have a player.
     */
    public    void setQueue(PlaybackQueue queue){
        if (queue == null) {
            return;
        }
        this.queue = queue;
        durationUs = this.queue.getLengthUs();
        startUs = this.queue.getStartUs();
        endUs = this.queue.getEndUs();
        currentStartUs = startUs;
        currentEndUs = endUs;
        videoCount = this.queue.getPrimaryCount();
        audioCount = this.queue.getSecondaryCount();
        totalCount = videoCount + audioCount;



        // Defaults for the clock's format. When there are audio clips, the channel count and
        // sample rate of the last audio player are used instead.
        int channelCount = 2;
        int sampleRate = 44100;
        {
            playStates = new PlayState[videoCount + audioCount + 1];
            // initialize states
            Arrays.fill(playStates, PlayState.STOP);
            for (int i = 0; i < videoCount; i++) {
                PlaybackQueue.Clip clip = this.queue.getPrimaryClip(i);
                // The source's track index, not i, becomes this video's slot in playStates.
                // postState and doSeek look videos up by that index.
                final int movieID = clip.getSource().getTrackIndex();
                MediaSource source = clip.getSource();

                source.setLooping(looping);
                // The same clip bounds, scaled by 1000, that updateClock and setLoopRange use.
                source.setLoopRange(clip.getLengthUs() * 1000, clip.getTotalUs() * 1000);
                source.setOptions(new MovieOptions());

                // onSeek and onPause both post PAUSE, so postState tells a finished seek from a
                // pause only by the controller state.
                source.setMovieCallback(new MediaSource.MovieCallback() {
                    @Override
                    public void onReady() {
                        Logger2.debug(TAG, "Movie " + movieID + " playbackReady");
                        postState(movieID, PlayState.READY);
                    }

                    @Override
                    public void onSeek() {
                        Logger2.debug(TAG, "Movie " + movieID + " playbackSeeked");
                        postState(movieID, PlayState.PAUSE);
                    }

                    @Override
                    public void onStop() {
                        Logger2.debug(TAG, "Movie " + movieID + " playbackStopped");
                        postState(movieID, PlayState.STOP);
                    }

                    @Override
                    public void onPause() {
                        Logger2.debug(TAG, "Movie " + movieID + " playbackPaused");
                        postState(movieID, PlayState.PAUSE);
                    }
                });
            }

            for (int i = 0; i < audioCount; i++) {
                PlaybackQueue.Clip clip = this.queue.getSecondaryClip(i);
                // Audio slots follow the video slots.
                final int playerID = videoCount + i;

                AudioPlayer player = clip.getPlayer();
                player.setLooping(looping);
                player.setLoopRange(clip.getLengthUs() * 1000, clip.getTotalUs() * 1000);

                // The player's onEnd marks its slot READY, the same value a video's onReady gives.
                player.setPlayerListener(new AudioPlayer.PlayerListener() {
                    @Override
                    public void onEnd() {
                        Logger2.debug(TAG, "audio playbackReady");
                        postState(playerID, PlayState.READY);
                    }

                    @Override
                    public void onStop() {
                        Logger2.debug(TAG, "audio playbackStopped");
                        postState(playerID, PlayState.STOP);
                    }

                    @Override
                    public void onPause() {
                        Logger2.debug(TAG, "audio playbackPaused");
                        postState(playerID, PlayState.PAUSE);
                    }

                    @Override
                    public void onSeek() {
                        Logger2.debug(TAG, "audio playbackSeeked");
                        postState(playerID, PlayState.PAUSE);
                    }
                });

                channelCount = player.getChannelCount();
                sampleRate = player.getSampleRate();
            }
        }


        // Ticks are posted to the eventHandler looper and dropped unless the state is PLAYING. The
        // tick time is shifted by currentStartUs because the clock loops from 0 over the active
        // range.
        clock = new ClockPlayer(channelCount, sampleRate,
                new ClockPlayer.TickListener() {
                    @Override
                    public void onTick(final long clockTimeUs) {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (state == PlayState.PLAYING) {
                                    updateClock(clockTimeUs + (currentStartUs * 1000));
                                }
                            }
                        });
                    }
                },
                new ClockPlayer.ClockListener() {
                    @Override
                    public void onEnd() {
                        Logger2.debug(TAG, "NullAudio playbackReady");
                        // Setting STOP before posting READY makes postState, once all slots are
                        // PAUSE or READY, send onEnd and skip the clock progress report.
                        if (state != PlayState.STOP) {
                            state = PlayState.STOP;
                        }
                        postState(videoCount + audioCount, PlayState.READY);
                    }

                    @Override
                    public void onStop() {
                        Logger2.debug(TAG, "NullAudio playbackStopped");
                        postState(videoCount + audioCount, PlayState.STOP);
                        // Cleared after posting, so setLoopRange and resume skip the clock from
                        // then on. A new clock exists only after setQueue runs again.
                        clock = null;
                    }

                    @Override
                    public void onPause() {
                        Logger2.debug(TAG, "NullAudio playbackPaused");
                        // Seeks every clip to the clock position minus its offset before marking
                        // the clock slot PAUSE, so the players line up with the point where the
                        // clock stopped.
                        long ts = clock.getPlaybackPosition();

                        for (int i = 0; i < videoCount; i++) {
                            PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                            MediaSource source = clip.getSource();
                            source.seekTo(ts - (clip.getOffsetUs() * 1000));
                        }

                        for (int i = 0; i < audioCount; i++) {
                            PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                            AudioPlayer player = clip.getPlayer();
                            player.seekTo(ts - (clip.getOffsetUs() * 1000));
                        }
                        postState(videoCount + audioCount, PlayState.PAUSE);
                    }

                    @Override
                    public void onSeek() {
                        Logger2.debug(TAG, "NullAudio playbackSeeked");
                        postState(videoCount + audioCount, PlayState.PAUSE);
                    }
                });
        // The clock loops over the whole duration until setLoopRange narrows it.
        clock.setLoopRange(0, (durationUs) * 1000);
        clock.setLooping(looping);

        // setQueue starts a fresh seekThread when the current one has already been started or
        // released.
        if (seekThread == null || seekThread.getState() != Thread.State.NEW) {
            if (seekThread != null) {
                seekThread.quitSafely();
            }
            seekThread = new HandlerThread(TAG);
        }
        seekThread.start();
        // Runs on seekThread. While a paused seek is still in flight the message is requeued, so
        // the request waits instead of being dropped by doSeek's state check. The pending value is
        // read only when doSeek finally runs.
        seekHandler = new Handler(seekThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgBoth:
                        if (state != PlayState.PAUSESEEKING) {
                            doSeek(pendingBothUs, SeekTarget.BOTH);
                        } else {
                            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgBoth), 0);
                        }
                        break;
                    case msgFirst:
                        if (state != PlayState.PAUSESEEKING) {
                            doSeek(pendingFirstUs, SeekTarget.FIRST);
                        } else {
                            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgFirst), 0);
                        }
                        break;
                    case msgSecond:
                        if (state != PlayState.PAUSESEEKING) {
                            doSeek(pendingSecondUs, SeekTarget.SECOND);
                        } else {
                            seekHandler.sendMessageDelayed(seekHandler.obtainMessage(msgSecond), 0);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Stores the flag at once. On the eventHandler looper it then starts the clock and every
     * player with it, but only while the controller is STOP; in any other state only the flag
     * changes.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == PlayState.STOP) {
                    clock.start(PlaybackController.this.autoStart);

                    for (int i = 0; i < videoCount; i++) {
                        PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                        MediaSource source = clip.getSource();
                        source.start(PlaybackController.this.autoStart);
                    }

                    for (int i = 0; i < audioCount; i++) {
                        PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                        AudioPlayer player = clip.getPlayer();
                        player.start(PlaybackController.this.autoStart);
                    }
                }
            }
        });
    }

    /**
     * Clears the queue, re-reads its bounds and resets the active range to them, then posts
     * setLoopRange with the full range. Counts, slots and callbacks set up by setQueue are kept.
     */
    public void reload() {
        queue.clear();
        durationUs = queue.getLengthUs();
        startUs = queue.getStartUs();
        endUs = queue.getEndUs();
        currentStartUs = startUs;
        currentEndUs = endUs;

        setLoopRange(startUs, endUs);
    }


    /**
     * Runs on seekThread when reached through seekTo. Requests outside the active loop range, or
     * made while the state is not PLAYING, PAUSE or READY, are ignored. Every slot is set to the
     * seeking state, so postState waits for each player's seek callback before sending onSeek.
     * Example: seek_time 5000 gives 5,000,000, and a clip with offset 2000 is sought to 3,000,000.
     */
    public void doSeek(long seek_time, final SeekTarget target) {
        long seekUs = seek_time * 1000;
        Logger2.debug(TAG, "seekTo: "+seekUs);
        // The range is scaled the same way, so a range of 1000..9000 accepts 1,000,000..9,000,000,
        // both ends included.
        if (seekUs >= currentStartUs * 1000 && seekUs <= currentEndUs * 1000 && (state == PlayState.PLAYING || state == PlayState.PAUSE || state == PlayState.READY)) {
            if (state == PlayState.PLAYING) {
                state = PlayState.PLAYSEEKING;
                Arrays.fill(playStates, PlayState.PLAYSEEKING);
            } else {
                state = PlayState.PAUSESEEKING;
                Arrays.fill(playStates, PlayState.PAUSESEEKING);
            }

            clock.seekTo(seekUs);

            for (int i = 0; i < videoCount; i++) {
                PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                MediaSource source = clip.getSource();
                long clipSeekUs = seekUs - (clip.getOffsetUs() * 1000);
                // A video that is not sought gets PAUSE at once through postState, because no seek
                // callback will arrive to clear its seeking slot.
                if (target == SeekTarget.FIRST) {
                    if (source.getTrackIndex() == 0) {
                        source.seekTo(clipSeekUs);
                    } else {
                        // Seek for first movie only, so just send message
                        postState(source.getTrackIndex(), PlayState.PAUSE);
                    }
                } else if (target == SeekTarget.SECOND) {
                    if (source.getTrackIndex() == 1) {
                        source.seekTo(clipSeekUs);
                    } else {
                        // Seek for sencond movie only, so just send message
                        postState(source.getTrackIndex(), PlayState.PAUSE);
                    }
                } else {
                    source.seekTo(clipSeekUs);
                }
            }

            for (int i = 0; i < audioCount; i++) {
                PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                AudioPlayer player = clip.getPlayer();
                long clipSeekUs = seekUs - (clip.getOffsetUs() * 1000);
                //todo seekto 확인
                player.seekTo(clipSeekUs);
            }
        }
    }

    /**
     * Posted to the eventHandler looper, and acts only while PLAYING or PLAYSEEKING. Setting
     * PAUSING makes postState send onPause once every slot has reported PAUSE or READY.
     */
    public void pause() {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == PlayState.PLAYING || state == PlayState.PLAYSEEKING) {
                    state = PlayState.PAUSING;
                    clock.resume();//재생중이였음..

                    for (int i = 0; i < videoCount; i++) {
                        PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
                        MediaSource source = clip.getSource();
                        source.pause();
                    }

                    for (int i = 0; i < audioCount; i++) {
                        PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
                        AudioPlayer player = clip.getPlayer();
                        player.resume();
                    }
                }
            }
        });
    }

    /**
     * Acts from PAUSE or READY only when a clock exists. It marks the clock slot and the
     * controller PLAYING directly, after which ticks reach updateClock, which starts each clip's
     * player as the timeline reaches it.
     */
    public void resume() {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == PlayState.PAUSE || state == PlayState.READY) {
                    if (clock != null) {
                        clock.pause();
                        playStates[videoCount + audioCount] = PlayState.PLAYING;
                        state = PlayState.PLAYING;
                    }
                } else if (state == PlayState.PAUSESEEKING) {
                    // A seek sent just before (the play button) may start first: play once it ends.
                    eventHandler.post(this);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. Setting STOPPING first stops ticks from reaching updateClock.
     * Each onStop callback then posts STOP into its slot, and once every slot is STOP, postState
     * sends onStop and the message thread quits.
     */
    public void release() {
        state = PlayState.STOPPING;

        if (clock != null) {
            clock.stop();


        }

        for (int i = 0; i < videoCount; i++) {
            PlaybackQueue.Clip clip = queue.getPrimaryClip(i);
            MediaSource source = clip.getSource();
            if (source != null)
                source.release();
        }

        for (int i = 0; i < audioCount; i++) {
            PlaybackQueue.Clip clip = queue.getSecondaryClip(i);
            AudioPlayer player = clip.getPlayer();
            if (player != null)
                player.stop();
        }

        if (seekThread != null) {
            // The looper is quit. The reference is dropped, so any later seekTo
            // still uses seekHandler.
            seekThread.quitSafely();
            seekThread = null;
        }
    }
}
