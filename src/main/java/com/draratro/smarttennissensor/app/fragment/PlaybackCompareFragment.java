/*
 * Shows two tennis videos on one shared playback timeline so that a chosen shot in each can be
 * lined up and replayed together. The fragment moves through three modes: shot selection, where
 * each video is scrubbed on its own and the swing at or before its position is picked; compare
 * play, where both clips play inside a window of at most 4000 around the aligned impact; and sync
 * adjustment, where the two impact points are moved and the offset is applied again. Swing markers
 * come from the database or from a session file, and tag markers come from the database. The
 * player is built only once both texture surfaces exist. Player callbacks go to the base handler
 * and UI updates go to handler2 as messages, and a mode change asked for during playback waits
 * until playback has paused.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.media.sync.MediaSource;
import com.media.sync.PlaybackController;
import com.media.sync.PlaybackController.SeekTarget;
import com.media.sync.PlaybackQueue;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.convert.ShotConverter;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.IndexedShot;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.TaggedRegion;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data2.Session;
import com.draratro.smarttennissensor.data2.SessionFileParser;
import com.draratro.smarttennissensor.data2.SessionHeader;
import com.draratro.smarttennissensor.data2.ShotData2;
import com.draratro.smarttennissensor.data2.ShotList;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.RecentlyPlayedVideos;
import com.draratro.smarttennissensor.view.ZoomableTextureView;
import com.draratro.smarttennissensor.view.parts.AriakeSeekClipView;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.ImpactSpotImage;
import com.draratro.smarttennissensor.view.parts.SyncPositionAdjusterView;
import com.draratro.smarttennissensor.view.parts.ThumbDrawableFactory;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 *
 * Video Comparison fragment implementation.
 * This fragment compares two videos that are selected by user.
 * It has three modes, (1)Shot Select mode, (2) Impact point adjustment mode, and (3) Play comparison videos mode
 *
 */
public class PlaybackCompareFragment extends BasePlayerFragment {
    private static final String TAG2 = PlaybackCompareFragment.class.getSimpleName();

    // mode of this fragment. shot select mode(ShotSelect), Impact point adjustment mode(SyncAdjust), and comparison video play mode(ComparePlay).
    private enum PlayMode {
        ShotSelect,
        ComparePlay,
        SyncAdjust
    }
    /**
     * Dominant hand for the main impact image. It stays RIGHT_HAND unless loadSwingsFromFile reads
     * one from a session file, and onResume uses it only when the main video has no event data.
     */
    private PlayerProfile.HandPreference mainDominantHand = PlayerProfile.HandPreference.RIGHT_HAND;
    /**
     * Same as mainDominantHand for the sub video; loadSwings sets it when called with
     * updatePlayerInfo true.
     */
    private PlayerProfile.HandPreference subDominantHand = PlayerProfile.HandPreference.RIGHT_HAND;

    // video information object
    private IVideoEvent mainVideo;
    private IVideoEvent subVideo;
    /**
     * Media sources bound to the two surfaces. preparePlayback gives main track index 0 and sub
     * track index 1, and the offset loops and seek callbacks use those indexes to tell the clips
     * apart.
     */
    private MediaSource mainVideoSource;
    private MediaSource subVideoSource;
    /**
     * Queue holding both clips of the shared timeline. preparePlayback rebuilds it and
     * releasePlayer sets it to null, so the offset loops that walk it work only while a player
     * exists.
     */
    private PlaybackQueue timeline;
    /**
     * Swings of each video with timestamps relative to that video's start. mainSwingIndex and
     * subSwingIndex point into these lists, and the selection search expects them in ascending
     * time order.
     */
    private List<IndexedShot> mainSwings;
    private List<IndexedShot> subSwings;
    /**
     * Numbered tag markers for each clip view. They are empty for videos without event data.
     */
    private List<TaggedRegion> mainTags;
    private List<TaggedRegion> subTags;

    // UI
    private ZoomableTextureView mainVideoView;
    private ZoomableTextureView subVideoView;
    private AriakeTextView mainTitleText;
    private View backButton;
    private SeekBar playerSeekBar;
    private View selectModeArea;
    private View seekArea;
    private SeekBar mainSeekBar;
    private SeekBar subSeekBar;
    private AriakeSeekClipView mainClipView;
    private AriakeSeekClipView subClipView;
    private View shotSelectOkButton;
    private View playModeArea;
    private View playButton;
    private View pauseButton;
    private View dataViewButton;
    private View adjustButton;
    private View shotDataArea;
    private View adjustModeArea;
    private SyncPositionAdjusterView mainSyncAdjuster;
    private SyncPositionAdjusterView subSyncAdjuster;
    private View syncAdjustOkButton;
    private ImpactSpotImage mainImpactImage;
    private ImpactSpotImage subImpactImage;
    private TextView mainSpinText;
    private TextView mainSwingText;
    private TextView mainBallText;
    private TextView subSpinText;
    private TextView subSwingText;
    private TextView subBallText;

    // surface
    private Surface mainSurface;
    /**
     * preparePlayback needs both surfaces to be non-null. When either texture is destroyed, the
     * player is released and that surface is set back to null.
     */
    private Surface subSurface;

    // message whats
    private final int msgPlayerSeekBar = 0;
    private final int msgMainSeekBar = 1;
    private final int msgSubSeekBar = 2;
    private final int msgMainSwingUpdate = 3;
    private final int msgSubSwingUpdate = 4;
    /**
     * msgSyncAdjust carries the main adjuster time in arg1 and the sub adjuster time in arg2. Like
     * every time payload on handler2, both are narrowed to int.
     */
    private final int msgSyncAdjust = 5;
    /**
     * msgPlay and msgPause only swap which of the play and pause buttons is visible.
     */
    private final int msgPlay = 6;
    private final int msgPause = 7;

    // time offset between two videos
    private long timeOffset = 0;

    // index of last selected swing for both main video and sub video
    private int mainSwingIndex = -1;
    /**
     * -1 means no swing lies at or before the current position. The shot select OK button accepts
     * -1 only when that video has no swings at all.
     */
    private int subSwingIndex = -1;

    // selected time for each video
    private long mainSelectedTime = 0;
    /**
     * Hold the chosen swing's timestamp, or the raw seek time when no swing precedes the position.
     * applySyncOffset derives timeOffset from their difference, sub minus main.
     */
    private long subSelectedTime = 0;

    // indicate if the unit of speed is mph or not.
    private boolean metricUnits = false;

    // the mode of this page
    private PlayMode currentMode = PlayMode.ShotSelect;
    /**
     * Mode asked for by the last changePlayBackMode call. It differs from currentMode only while a
     * switch waits for playback to pause.
     */
    private PlayMode requestedMode = PlayMode.ShotSelect;

    /**
     * Creates a new instance of this fragment.
     * @return new fragment.
     */
    public static PlaybackCompareFragment newInstance() {
        PlaybackCompareFragment fragment = new PlaybackCompareFragment();
        return  fragment;
    }

    /**
     * This method creates index-based swing list
     * @param videoEvent  video event data
     * @return  index-based swing list
     */
    private List<IndexedShot> createSwingList(IVideoEvent videoEvent) {
        // Reads shots for the video's memo and its start and end times, keeps only those whose
        // detail is a swing type, and stores each impact relative to the video start together with
        // the swing type colour. Example: impact id 10500 with a start time of 10000 gives an
        // impact time of 500.
        List<IndexedShot> swingEvents = new ArrayList<>();
        List<ShotData> shotList = DataAccessManager.getInstance(getActivity()).getShotDataList(videoEvent.getMemo(), videoEvent.getStartTime(), videoEvent.getEndTime());
        Iterator<ShotData> shotIterator = shotList.iterator();
        while (shotIterator.hasNext()) {
            ShotData shot = shotIterator.next();
            final ShotDataUtil.ShotDetail shotDetail = ShotDataUtil.createShotDetail(shot, getActivity(), metricUnits);
            if (shotDetail.swingTypeDetail != ShotDataUtil.SwingType.TypeNotSwing) {
                AppLogger.logDebug(TAG2, "[createSwingList]:videoEvent.hasEventData():" + videoEvent.hasEventData());
                AppLogger.logDebug(TAG2, "[createSwingList]:shot.getTime():" + shot.getImpactId());
                AppLogger.logDebug(TAG2, "[createSwingList]:videoEvent.getStartTime():" + videoEvent.getStartTime());
                long impactTime = shot.getImpactId() - videoEvent.getStartTime();
                AppLogger.logDebug(TAG2, "[createSwingList]:impactTime:" + impactTime);
                swingEvents.add(new IndexedShot(shot, impactTime, shotDetail.swingTypeDetail.getColor3(getActivity())));
            }
        }
        return swingEvents;
    }

    /**
     * This method retrieve index-based swing list from specified video event.
     * @param videoEvent video event data
     * @param updatePlayerInfo true for the sub video, false for the main video; selects which dominant hand is read from a session file
     * @return index-based swing list
     */
    private List<IndexedShot> loadSwings(IVideoEvent videoEvent, boolean updatePlayerInfo) {
        // Event data decides the source: database shots for linked videos, and the session file at
        // the video's path otherwise. Only the file path can change a dominant hand field.
        if (videoEvent.hasEventData()) {
            // This is a session linked video
            return createSwingList(videoEvent);
        } else {
            // This is a session file video
            return loadSwingsFromFile(videoEvent, updatePlayerInfo);
        }
    }

    /**
     * This method sends message to update progress of player Seekbar
     * @param time time to set to Seekbar
     */
    private void postPlayerSeekBarProgress(long time) {
        AppLogger.logDebug(TAG2, "[updatePlayerSeekBarProgressReq] called. targetTime:" + time);
        if (handler2 != null) {
            // Removing any pending progress message first keeps only the newest position queued,
            // so a burst of updates does not replay stale values.
            handler2.removeMessages(msgPlayerSeekBar);
            Message message = handler2.obtainMessage(msgPlayerSeekBar);
            message.arg1 = (int)time;
            handler2.sendMessage(message);
        }
    }

    /**
     * This method change current playback mode and sends messages
     * @param mode new playback mode.
     */
    private void changePlayBackMode(PlayMode mode) {
        AppLogger.logDebug(TAG2, "[changePlayBackMode] called. mode:" + mode.name() + ", mStatus:" + playerState.name());
        // Stored before the state check so that onPlaybackPaused can finish this switch if
        // playback is running right now.
        requestedMode = mode;
        boolean enableShotSelect = false;
        boolean enablePlay = false;
        boolean enableAdjust = false;

        // The mode is applied only when the player is neither playing nor seeking during play.
        // Otherwise the else branch sends a pause, and onPlaybackPaused calls back here because
        // currentMode still differs from requestedMode.
        if ((playerState != PlayerState.PLAYING) && (playerState != PlayerState.PLAYSEEKING)) {
            switch (mode) {
                case ShotSelect:
                    enableShotSelect = true;
                    // Widening the A-B range to the extreme long values lifts the compare window,
                    // so shot selection can seek anywhere on the timeline.
                    rangeStart = Long.MIN_VALUE;
                    rangeEnd = Long.MAX_VALUE;

                    // Converts each video's selected time to timeline time; only the clip that was
                    // delayed gets its delay added. Example: offset 1500 delays the main clip, so
                    // main time 4000 becomes 5500 and the sub time is unchanged; offset -1500
                    // instead turns sub time 4000 into 5500. Both results are capped at the player
                    // duration.
                    long seekTimeM = Math.min((timeOffset > 0) ? mainSelectedTime + timeOffset : mainSelectedTime, player.getDurationUs());
                    long seekTimeS = Math.min(((timeOffset < 0) ? (subSelectedTime - timeOffset) : subSelectedTime), player.getDurationUs());
                    AppLogger.logDebug(TAG2, "[changePlayBackMode] mMainSelectedSeekPosition:" + mainSelectedTime + ", subTime:" +
                            subSelectedTime);

                    // 6: seek request to the player handler (time split into high and low words)
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(6,
                            (int) (seekTimeM >> 32), (int) seekTimeM, SeekTarget.FIRST));
                    // Seek bars and clip views show times within each video, not timeline times,
                    // so the unshifted selected time is posted here.
                    postMainSeekBarProgress(mainSelectedTime);
                    mainClipView.setTime(mainSelectedTime);

                    // No removeMessages precedes this send, so the main-track seek queued just
                    // above stays in the queue as well.
                    handler.sendMessage(handler.obtainMessage(6,
                            (int) (seekTimeS >> 32), (int) seekTimeS, SeekTarget.SECOND));
                    postSubSeekBarProgress(subSelectedTime);
                    subClipView.setTime(subSelectedTime);

                    backButton.setVisibility(View.VISIBLE);
                    mainTitleText.setText(R.string.video_comparison_shot_select);
                    mainTitleText.setVisibility(View.VISIBLE);
                    shotSelectOkButton.setVisibility(View.VISIBLE);
                    selectModeArea.setVisibility(View.VISIBLE);
                    seekArea.setVisibility(View.VISIBLE);
                    playModeArea.setVisibility(View.GONE);
                    shotDataArea.setVisibility(View.VISIBLE);
                    // The data area is forced visible so the selected swing values show. In
                    // ComparePlay the button's selected state then decides visibility.
                    dataViewButton.setSelected(true);
                    adjustModeArea.setVisibility(View.GONE);
                    syncAdjustOkButton.setVisibility(View.GONE);
                    break;
                case ComparePlay:
                    enablePlay = true;
                    // Play seek bar progress counts from rangeStart, so zero here matches the seek
                    // to the window start sent next.
                    playerSeekBar.setProgress(0);
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(6,
                            (int)(rangeStart >> 32), (int)rangeStart, SeekTarget.BOTH));
                    backButton.setVisibility(View.VISIBLE);
                    mainTitleText.setVisibility(View.GONE);
                    shotSelectOkButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    selectModeArea.setVisibility(View.VISIBLE);
                    seekArea.setVisibility(View.GONE);
                    playModeArea.setVisibility(View.VISIBLE);
                    if (dataViewButton.isSelected()) {
                        shotDataArea.setVisibility(View.VISIBLE);
                    } else {
                        shotDataArea.setVisibility(View.GONE);
                    }
                    adjustModeArea.setVisibility(View.GONE);
                    syncAdjustOkButton.setVisibility(View.GONE);

                    // The gesture hint appears every time ComparePlay is entered until the user
                    // ticks its don't-show-again box.
                    boolean dontShowAgain = AppPreferences.getBooleanPref(getActivity(),
                            AppPreferences.PreferenceKey.GestureHintDontShowAgainFlag, false);
                    if (!dontShowAgain) {
                        showGestureHintDialog();
                    }
                    break;
                case SyncAdjust:
                    enableAdjust = true;
                    // 8: pause request to the player handler
                    handler.sendEmptyMessage(8);

                    // In sync adjust the aligned impact sits at the adjuster time of the clip that
                    // was not delayed. With a positive offset the main clip is delayed, so the sub
                    // adjuster time already equals timeline time. Example: main 5000 and sub 8000
                    // give offset 3000 and a seek to 8000.
                    long targetTime = Math.min((timeOffset > 0) ? subSyncAdjuster.getSelectedTime() : mainSyncAdjuster.getSelectedTime(), player.getDurationUs());
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(6,
                            (int) (targetTime >> 32), (int) targetTime, SeekTarget.BOTH));

                    // Back is hidden here; sync adjust is left through the OK button or through
                    // onBackPressed, which both go to ComparePlay.
                    backButton.setVisibility(View.GONE);
                    mainTitleText.setText(R.string.video_comparison_imapct_adjust_title);
                    mainTitleText.setVisibility(View.VISIBLE);
                    shotSelectOkButton.setVisibility(View.GONE);
                    selectModeArea.setVisibility(View.GONE);
                    adjustModeArea.setVisibility(View.VISIBLE);
                    syncAdjustOkButton.setVisibility(View.VISIBLE);

                    final boolean showAgain = (!AppPreferences.getBooleanPref(getActivity(),
                            AppPreferences.PreferenceKey.ImpactAdjustDontShowAgainFlag, false));
                    if (showAgain) {
                        showImpactAdjustDialog();
                    }
                    break;
            }
            // currentMode changes only on this branch, so a deferred request leaves the old mode
            // and its controls in effect.
            currentMode = mode;
            // Each control group is enabled only in its own mode; adjustButton belongs to
            // ComparePlay because it opens sync adjust.
            shotSelectOkButton.setEnabled(enableShotSelect);
            mainClipView.setEnabled(enableShotSelect);
            mainSeekBar.setEnabled(enableShotSelect);
            subClipView.setEnabled(enableShotSelect);
            subSeekBar.setEnabled(enableShotSelect);
            playButton.setEnabled(enablePlay);
            pauseButton.setEnabled(enablePlay);
            playerSeekBar.setEnabled(enablePlay);
            adjustButton.setEnabled(enablePlay);
            syncAdjustOkButton.setEnabled(enableAdjust);
            mainSyncAdjuster.setEnabled(enableAdjust);
            subSyncAdjuster.setEnabled(enableAdjust);
        } else {
            AppLogger.logDebug(TAG2, "[changePlayBackMode] sendPauseMessage.");
            // Nothing else changes now; the mode switch is retried from onPlaybackPaused.
            handler.sendEmptyMessage(8);
        }
    }

    /**
     * Compares calendar year, month and day in UTC. Two times on either side of UTC midnight count
     * as different days, whatever the device time zone says.
     */
    private boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal1.setTimeInMillis(time1);
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal2.setTimeInMillis(time2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
               cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * This method retrieve index-based,  time-based tag list from specified video event.
     * @param videoEvent target video event
     * @return tag list
     */
    private List<TaggedRegion> createTagList(IVideoEvent videoEvent) {
        // Builds numbered markers for the tags of a database-linked video; other videos get an
        // empty list. Tags are fetched from UTC midnight of the start day, so the counter also
        // counts tags that come earlier on the same day.
        List<TaggedRegion> regions = new ArrayList<>();
        if (videoEvent.hasEventData()) {
            long startTime = videoEvent.getStartTime();
            long endTime = videoEvent.getEndTime();

            Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal2.setTimeInMillis(startTime);
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            long startDate = date.getTimeInMillis();

            long previousTime = startTime;
            List<Tag> tags = DataAccessManager.getInstance(getActivity()).getTags(startDate, endTime);
            Iterator<Tag> tagIterator = tags.iterator();
            // idx counts every fetched tag, including ones before startTime, and goes back to 1
            // when a tag falls on a new UTC day. Example: tags at 08:00, 10:00 and 11:00 UTC with
            // a video running from 09:00 skip the first tag and give markers 02 and 03.
            int idx = 1;
            while (tagIterator.hasNext()) {
                Tag tag = tagIterator.next();
                long tagTime = tag.getTagId();

                if (tagTime >= startTime) {
                    if (tagTime <= endTime) {
                        if (!isSameDay(previousTime, tagTime)) {
                            idx = 1;
                        }
                        // Numbering stops at 99. The first in-range tag that would get 100 ends
                        // the loop, so all later tags are dropped, even ones on a new day.
                        if (idx < 100) {
                            String text = String.format("%02d", idx);
                            // The marker time is relative to the video start, and its label is the
                            // index padded to two digits.
                            regions.add(new TaggedRegion(tagTime - startTime, idx, text));
                        } else {
                            break;
                        }
                    }
                }
                idx++;
                previousTime = tagTime;
            }
        }
        return regions;
    }

    /**
     * This method retrieve index-based swing list from specified video event.
     * @param videoEvent target video event
     * @param updatePlayerInfo true for the sub video, false for the main video; selects which dominant hand is read from the session file
     * @return index-based swing list
     */
    private List<IndexedShot> loadSwingsFromFile(IVideoEvent videoEvent, boolean updatePlayerInfo) {
        // Returns an empty list when the file is missing, when parseFile returns non-zero, when
        // there is no session or header, or when the shot list is null or empty.
        List<IndexedShot> swingEvents = new ArrayList<>();
        File sessionFile = new File(videoEvent.getPath());
        if (sessionFile.exists() != false) {
            SessionFileParser parser = new SessionFileParser();
            if (parser.parseFile(sessionFile) == 0) {
                Session session = parser.readSession();
                if (session != null) {
                    SessionHeader header = session.getHeader();
                    if (header != null) {
                        ShotList shotList = session.getShotList();
                        // Impact times are made relative to the value the header returns from
                        // getDuration.
                        long videoStartTime = header.getDuration();
                        List<ShotData2> shots = shotList.getShots();
                        if (shots != null && shots.isEmpty() == false) {
                            // The first shot's getScore value is decoded with fromCode as the
                            // dominant hand of whichever video this call serves.
                            if (updatePlayerInfo) {
                                subDominantHand = PlayerProfile.HandPreference.fromCode(shots.get(0).getScore());
                            } else {
                                mainDominantHand = PlayerProfile.HandPreference.fromCode(shots.get(0).getScore());
                            }
                            // Session shots are converted to ShotData so the same swing filter and
                            // detail code as createSwingList can be used.
                            List<ShotData> shotData = ShotConverter.toShotDataList(shots);
                            Iterator<ShotData> shotIterator = shotData.iterator();
                            while (shotIterator.hasNext()) {
                                ShotData shot = shotIterator.next();
                                final ShotDataUtil.ShotDetail shotDetail = ShotDataUtil.createShotDetail(shot, getActivity(), metricUnits);
                                if (shotDetail.swingTypeDetail != ShotDataUtil.SwingType.TypeNotSwing) {
                                    long impactTime = shot.getImpactId() - videoStartTime;
                                    swingEvents.add(new IndexedShot(shot, impactTime, shotDetail.swingTypeDetail.getColor3(getActivity())));
                                }
                            }
                        }
                    }
                }
            }
        }
        return swingEvents;
    }

    /**
     * Queues two main-side updates, each replacing any pending message of its kind: moving the
     * seek bar and clip view, and rerunning swing selection for the same time.
     */
    private void postMainSeekBarProgress(long time) {
        AppLogger.logDebug(TAG2, "[updateMainSeekBarProgressReq] called. targetTime:" + time);
        if (handler2 != null) {
            handler2.removeMessages(msgMainSeekBar);
            Message message = handler2.obtainMessage(msgMainSeekBar);
            message.arg1 = (int)time;
            handler2.sendMessage(message);
            handler2.removeMessages(msgMainSwingUpdate);
            Message message2 = handler2.obtainMessage(msgMainSwingUpdate);
            message2.arg1 = (int) time;
            handler2.sendMessage(message2);
        }
    }

    // Applies the offset between the adjusted impact times and sets the A-B range around the later one.
    private void setABTimeOffset2(long mainTime, long subTime) {
        // Called through handler2 whenever an adjuster moves. Unlike applySyncOffset, it seeks to
        // the aligned impact instead of the window start and leaves mainSelectedTime and
        // subSelectedTime unchanged. Example: main 5000 and sub 3000 give offset -2000, so the sub
        // clip is delayed 2000, the range runs from 3000 to the smaller of the duration and 7000,
        // and the seek lands on 5000.
        long mATimeMs = mainTime - 2000;
        long mBTimeMs = subTime - 2000;

        long offset = subTime - mainTime;
        AppLogger.logDebug(TAG2, "[setABTimeOffset] mainSelectedTime:" + mainTime + ", subSelectedTime:" + subTime +
                ", offset:" + offset);
        timeOffset = offset;
        if (offset > 0) {
            // The clip with track index 0 takes the whole offset and the other gets zero, so at
            // most one clip is delayed at a time.
            for (int i=0; i < timeline.getPrimaryCount(); i++) {
                if ( timeline.getPrimaryClip(i).getSource().getTrackIndex() == 0 ) {
                    timeline.getPrimaryClip(i).setOffsetUs( offset );
                }
                else {
                    timeline.getPrimaryClip(i).setOffsetUs( 0 );
                }
            }
            // reload is called after the clip offsets change and before the range below is checked
            // against getDurationUs.
            player.reload();
            // The window starts 2000 before the aligned impact, but not below 0, and ends 4000
            // after its start or at the duration if that comes first.
            if( mBTimeMs < 0 ) {
                rangeStart = 0;
            }
            else {
                rangeStart = mBTimeMs;
            }

            if( player.getDurationUs() < (mBTimeMs + 4000) ) {
                rangeEnd = player.getDurationUs();
            }
            else {
                rangeEnd = (mBTimeMs + 4000);
            }
        }
        else {
            for (int i=0; i < timeline.getPrimaryCount(); i++) {
                if ( timeline.getPrimaryClip(i).getSource().getTrackIndex() == 0 ) {
                    timeline.getPrimaryClip(i).setOffsetUs( 0 );
                }
                else {
                    timeline.getPrimaryClip(i).setOffsetUs( Math.abs(offset) );
                }
            }
            player.reload();
            if( mATimeMs < 0 ) {
                rangeStart = 0;
            }
            else {
                rangeStart = mATimeMs;
            }

            if( player.getDurationUs() < (mATimeMs + 4000) ) {
                rangeEnd = player.getDurationUs();
            }
            else {
                rangeEnd = (mATimeMs + 4000);
            }
            // With the sub clip delayed, the aligned impact sits at the main time on the timeline,
            // so the seek below uses that.
            subTime = mainTime;
        }
        long seekTimeCombined = Math.min(subTime, player.getDurationUs());
        AppLogger.logDebug("[setABTimeOffset] mATimeMs:" + rangeStart + ", mBTimeMs:" + rangeEnd + ", seekTime:" + seekTimeCombined);

        duration = player.getDurationUs();
        // Seek bar max is the window length capped at 4000; the bar's progress is added to
        // rangeStart when seeking.
        int duration_clamped = (int)Math.min(4000, rangeEnd - rangeStart);
        playerSeekBar.setMax(duration_clamped);
        requestSeek(seekTimeCombined, SeekTarget.BOTH);
        playerSeekBar.setProgress(0);
    }

    /**
     * Sub-side counterpart of postMainSeekBarProgress, with the same pair of replaced messages.
     */
    private void postSubSeekBarProgress(long time) {
        AppLogger.logDebug(TAG2, "[updateSubSeekBarProgressReq] called. targetTime:" + time);
        if (handler2 != null) {
            handler2.removeMessages(msgSubSeekBar);
            Message message = handler2.obtainMessage(msgSubSeekBar);
            message.arg1 = (int)time;
            handler2.sendMessage(message);
            handler2.removeMessages(msgSubSwingUpdate);
            Message message2 = handler2.obtainMessage(msgSubSwingUpdate);
            message2.arg1 = (int)time;
            handler2.sendMessage(message2);
        }
    }
    /**
     * Creates the main Surface when its texture appears and tries to build the player. On
     * destruction the player is released before the Surface, because the main MediaSource was
     * built on it. Returning true lets the TextureView release the SurfaceTexture itself.
     */
    private void initMainSurfaceListener() {
        mainVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureAvailable(main)] called : width=" + width + ", height=" + height);
                mainSurface = new Surface(surface);
                preparePlayback();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureDestroyed(main)] called.");
                releasePlayer();
                if (mainSurface != null) {
                    mainSurface.release();
                    mainSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureSizeChanged(main)] called : width=" + width + ", height=" + height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Sub-side counterpart of initMainSurfaceListener. Losing either surface releases the whole
     * player.
     */
    private void initSubSurfaceListener() {
        subVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureAvailable(sub)] called : width=" + width + ", height=" + height);
                subSurface = new Surface(surface);
                preparePlayback();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureDestroyed(sub)] called.");
                releasePlayer();
                if (subSurface != null) {
                    subSurface.release();
                    subSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                AppLogger.logDebug(TAG2, "[onSurfaceTextureSizeChanged(sub)] called : width=" + width + ", height=" + height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * Synchronized because both surface callbacks and onResume call it. The player is built once,
     * by whichever call finds both surfaces present and no player.
     */
    private synchronized void preparePlayback() {
        AppLogger.logDebug(TAG2, "[preparePlayback] called.");
        if ((mainSurface != null) && (subSurface != null) && (mainVideo != null) && (mainVideo != null) && (player == null)){
            AppLogger.logDebug(TAG2, "mainVideo: " + mainVideo.getPath());
            AppLogger.logDebug(TAG2, "subVideo: " + subVideo.getPath());

            mainVideoSource = new MediaSource( mainVideo.getPath(), mainSurface );
            subVideoSource = new MediaSource( subVideo.getPath(), subSurface );

            mainVideoSource.setTrackIndex(0 );
            subVideoSource.setTrackIndex(1);

            timeline = new PlaybackQueue();

            // Clip offsets follow the sign of timeOffset: a positive value delays the main clip,
            // and otherwise the sub clip is delayed by its absolute value. An alignment made
            // earlier therefore survives a rebuild after onPause.
            if( timeOffset > 0 ) {
                timeline.addPrimaryClip(timeline.new Clip(mainVideoSource, timeOffset));
                timeline.addPrimaryClip(timeline.new Clip(subVideoSource));
            }
            else {
                timeline.addPrimaryClip(timeline.new Clip(mainVideoSource));
                timeline.addPrimaryClip(timeline.new Clip(subVideoSource, Math.abs(timeOffset)));
            }

            // player callbacks are forwarded to the player handler as messages 100 to 105
            player = new PlaybackController(timeline, new PlaybackController.PlaybackListener() {

                @Override
                public void onEnd() {
                    handler.sendEmptyMessage(101);
                }

                @Override
                public void onProgress(long timeUs, int trackIndex) {
                    // The progress time is split into high and low int halves, and the track index
                    // travels as the message object.
                    handler.sendMessage(
                            handler.obtainMessage(104,
                                    (int) (timeUs >> 32), (int) timeUs, Integer.valueOf(trackIndex)));
                }

                @Override
                public void onPause() {
                    handler.sendEmptyMessage(103);
                }

                @Override
                public void onSeek() {
                    handler.sendEmptyMessage(102);
                }

                @Override
                public void onStop() {
                    handler.sendEmptyMessage(100);
                }

                @Override
                public void onPlay() {
                    handler.sendEmptyMessage(105);
                }
            });
            // Resets the base-class playback state to stopped, position 0 and normal speed for the
            // new player.
            playerState = PlayerState.STOP;
            position = 0;
            playbackSpeed = 1.f;
            duration = player.getDurationUs();
            AppLogger.logDebug(TAG2, "Timeline duration: " + duration);

            int duration_clamped = (int)Math.min(4000, rangeEnd - rangeStart);
            playerSeekBar.setMax(duration_clamped);

            // Each shot select bar's maximum is getTotalUs minus getLengthUs of its clip, routed
            // to the bar by track index.
            for (int i=0; i < timeline.getPrimaryCount(); i++) {
                int trackIndex = timeline.getPrimaryClip(i).getSource().getTrackIndex();
                long clipDuration = timeline.getPrimaryClip(i).getTotalUs() - timeline.getPrimaryClip(i).getLengthUs();
                if( trackIndex == 0 ) {
                    mainSeekBar.setMax((int) clipDuration);
                }
                else {
                    subSeekBar.setMax((int) clipDuration);
                }
            }

            // Auto start is turned off and the player is paused, so playback begins only through
            // the play button.
            player.setAutoStart(false);
            pausePlayer();
        }
    }

    /**
     * Shows placeholders and clears the impact image when no swing is selected. Otherwise it
     * formats the selected swing's spin, swing speed and ball speed with the current unit setting.
     */
    private void updateMainShotData() {
        if (mainSwingIndex == -1) {
            mainSpinText.setText("---");
            mainSwingText.setText("---");
            mainBallText.setText("---");
            mainImpactImage.setShotData(null);

        } else {
            ShotDataUtil.ViewShotData viewShot = ShotDataUtil.createViewShotData(mainSwings.get(mainSwingIndex).getShot(), getActivity(), metricUnits);
            mainSpinText.setText(viewShot.spinText);
            mainSwingText.setText(viewShot.speedText);
            mainBallText.setText(viewShot.ballSpeedText);
            mainImpactImage.setShotData(viewShot);
        }
    }

    /**
     * Same as updateMainShotData for the sub video, and it also invalidates the impact image so it
     * redraws right away.
     */
    private void updateSubShotData() {
        if (subSwingIndex == -1) {
            subSpinText.setText("---");
            subSwingText.setText("---");
            subBallText.setText("---");
            subImpactImage.setShotData(null);
            subImpactImage.invalidate();

        } else {
            ShotDataUtil.ViewShotData viewShot = ShotDataUtil.createViewShotData(subSwings.get(subSwingIndex).getShot(), getActivity(), metricUnits);
            subSpinText.setText(viewShot.spinText);
            subSwingText.setText(viewShot.speedText);
            subBallText.setText(viewShot.ballSpeedText);
            subImpactImage.setShotData(viewShot);
            subImpactImage.invalidate();
        }
    }

    // Applies the offset between the selected shots and sets the A-B range around the later one.
    private void applySyncOffset() {
        // Turns the chosen shots into the timeline alignment when shot select is confirmed. The
        // adjusters start at the chosen times, the sign of the offset decides which clip is
        // delayed, and playback seeks to the window start. Example: main 5000 and sub 8000 give
        // offset 3000, so the main clip is delayed 3000 and the range runs from 6000 to the
        // smaller of the duration and 10000.
        long offset = subSelectedTime - mainSelectedTime;
        long mATimeMs = mainSelectedTime - 2000;
        long mBTimeMs = subSelectedTime - 2000;

        // Seeding the adjusters here makes sync adjust start from the shots picked in shot select.
        mainSyncAdjuster.setSelectedTime(mainSelectedTime);
        subSyncAdjuster.setSelectedTime(subSelectedTime);

        timeOffset = offset;
        if (offset > 0) {
            for (int i=0; i < timeline.getPrimaryCount(); i++) {
                if ( timeline.getPrimaryClip(i).getSource().getTrackIndex() == 0 ) {
                    timeline.getPrimaryClip(i).setOffsetUs( offset );
                }
                else {
                    timeline.getPrimaryClip(i).setOffsetUs( 0 );
                }
            }
            player.reload();
            if( mBTimeMs < 0 ) {
                rangeStart = 0;
            }
            else {
                rangeStart = mBTimeMs;
            }

            if( player.getDurationUs() < (mBTimeMs + 4000) ) {
                rangeEnd = player.getDurationUs();
            }
            else {
                rangeEnd = (mBTimeMs + 4000);
            }
        }
        else {
            // A zero offset also lands here, so neither clip is delayed and the window follows the
            // main time.
            for (int i=0; i < timeline.getPrimaryCount(); i++) {
                if ( timeline.getPrimaryClip(i).getSource().getTrackIndex() == 0 ) {
                    timeline.getPrimaryClip(i).setOffsetUs( 0 );
                }
                else {
                    timeline.getPrimaryClip(i).setOffsetUs( Math.abs(offset) );
                }
            }
            player.reload();
            if( mATimeMs < 0 ) {
                rangeStart = 0;
            }
            else {
                rangeStart = mATimeMs;
            }

            if( player.getDurationUs() < (mATimeMs + 4000) ) {
                rangeEnd = player.getDurationUs();
            }
            else {
                rangeEnd = (mATimeMs + 4000);
            }
        }
        AppLogger.logDebug("[setABTimeOffset(init)] mATimeMs:" + rangeStart + ", mBTimeMs:" + rangeEnd);
        // Seeks both tracks to the window start, which ComparePlay also targets when it resets the
        // seek bar to zero.
        requestSeek(rangeStart, SeekTarget.BOTH);
        duration = player.getDurationUs();
        int duration_clamped = (int)Math.min(4000, rangeEnd - rangeStart);
        playerSeekBar.setMax(duration_clamped);

        playerSeekBar.setProgress(0);
    }

    /**
     * Shown when OK is pressed while a video that has swings has none selected.
     */
    private void showShotNotSelectedDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(getString(R.string.video_comparison_shot_not_selected));
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.showDialog(getFragmentManager());
    }

    /**
     * Displays information dialog.
     */
    private void showShotSelectDialog() {
        // Saves the don't-show-again flag only when OK is pressed with the box ticked. Dismissing
        // it any other way leaves the flag unset, so onCreateView shows the dialog again next
        // time.
        final ShotSelectInfoDialog dialog = new ShotSelectInfoDialog();
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                final CheckBox checkBox = (CheckBox) (dialog.getCustomView().findViewById(R.id.shot_select_dont_show_again));
                if (checkBox.isChecked()) {
                    AppPreferences.putBooleanPref(getActivity(), AppPreferences.PreferenceKey.ShotSelectDontShowAgainFlag, true);
                }
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancelled() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }

    /**
     * Same pattern as showShotSelectDialog for the gesture hint shown on entering ComparePlay.
     */
    private void showGestureHintDialog() {
        final GestureHintDialog dialog = new GestureHintDialog();
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                final CheckBox checkBox = (CheckBox)(dialog.getCustomView().findViewById(R.id.gesture_hint_dont_show_again));
                if(checkBox.isChecked())
                    AppPreferences.putBooleanPref(getActivity(), AppPreferences.PreferenceKey.GestureHintDontShowAgainFlag, true);
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancelled() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }

    /**
     * Same pattern for the hint shown on entering SyncAdjust.
     */
    private void showImpactAdjustDialog() {
        final ImpactAdjustInfoDialog dialog = new ImpactAdjustInfoDialog();
        dialog.setPositiveText(getResources().getString(R.string.common_ok));
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                final CheckBox checkBox = (CheckBox)(dialog.getCustomView().findViewById(R.id.impact_adjust_dont_show_again));
                if(checkBox.isChecked())
                    AppPreferences.putBooleanPref(getActivity(), AppPreferences.PreferenceKey.ImpactAdjustDontShowAgainFlag, true);
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onCancelled() {
            }
        });
        dialog.showDialog(getFragmentManager());
    }

    @Override
    protected void onSeekCheck(long time, int trackIndex) {
        super.onSeekCheck(time,trackIndex);

        if( (playerState != PlayerState.WAITPAUSESEEKING) && (playerState != PlayerState.WAITPLAYSEEKING) && (playerState != PlayerState.PLAYSEEKING) && (playerState != PlayerState.PAUSESEEKING)) {
            if (trackIndex == 2 && currentMode == PlayMode.ComparePlay) {
                // Play seek bar progress counts from rangeStart, so the window start is
                // subtracted.
                postPlayerSeekBarProgress(time - rangeStart);
            }
            if (trackIndex == 0 && currentMode == PlayMode.ShotSelect) {
                // Track 0 and track 1 positions go to their own shot select bars, and that also
                // reruns swing selection.
                postMainSeekBarProgress(time);
            }
            if (trackIndex == 1 && currentMode == PlayMode.ShotSelect) {
                postSubSeekBarProgress(time);
            }
        }
    }

    @Override
    protected void releasePlayer() {
        AppLogger.logDebug(TAG2, "[playerStop] called.");
        super.releasePlayer();
        mainVideoSource = null;
        subVideoSource = null;
        timeline = null;
    }

    /**
     * This method update current index and selected time with specified time(Main video)
     * @param seekTime time of playback.
     */
    protected synchronized void updateSelectedMainSwing(int seekTime) {
        // Picks the last swing whose timestamp is at or before seekTime. Example: swings at 1000,
        // 3000 and 5000 with seekTime 3500 break at the third swing with i set back to 2, giving
        // index 1 (3000). A seekTime of 6000 ends the loop with i at 3, giving index 2. A seekTime
        // of 500 finds nothing, so the index is -1 and the selected time becomes 500.
        AppLogger.logDebug(TAG2, "[updateSelectedSwingEventMain] called. seekTime:" + seekTime);
        final int size = mainSwings.size();
        int oldIndex = mainSwingIndex;
        int i = 0;
        boolean isFound = false;
        Iterator<IndexedShot> swingIterator = mainSwings.iterator();
        while (swingIterator.hasNext()) {
            i++;
            IndexedShot shot = swingIterator.next();
            if (seekTime >= shot.getTimestamp()) {
                isFound = true;
            }
            if (isFound && (seekTime < shot.getTimestamp())) {
                i--;
                break;
            }
        }
        /*
         * if isFound is true, i is now the number of swing events
         * up to the first event after the seek time (size if there is none)
         */
        if (isFound == false) {
            mainSwingIndex = -1;
            mainSelectedTime = seekTime;
        } else {
            // Without a break, i equals size and the last swing is chosen. After a break, i is the
            // number of swings at or before seekTime.
            if (i + 1 > size) {
                mainSwingIndex = size - 1;
            } else {
                mainSwingIndex = i - 1;
            }
            mainSelectedTime = mainSwings.get(mainSwingIndex).getTimestamp();
        }

        // Clip view focus is set on every call, but the data panel is refreshed only when the
        // index actually changes.
        mainClipView.setFocusShotIndex(mainSwingIndex);
        if (oldIndex != mainSwingIndex) {
            updateMainShotData();
        }
    }

    /**
     * This method update current index and selected time with specified time(Sub video)
     * @param seekTime time of playback.
     */
    protected synchronized void updateSelectedSubSwing(int seekTime) {
        // Same search as updateSelectedMainSwing, run on the sub swing list and the sub fields.
        AppLogger.logDebug(TAG2, "[updateSelectedSwingEventSub] called. seekTime:" + seekTime);
        final int size = subSwings.size();
        int oldIndex = subSwingIndex;
        int i = 0;
        boolean isFound = false;
        Iterator<IndexedShot> swingIterator = subSwings.iterator();
        while (swingIterator.hasNext()) {
            i++;
            IndexedShot shot = swingIterator.next();
            if (seekTime >= shot.getTimestamp()) {
                isFound = true;
            }
            if (isFound && (seekTime < shot.getTimestamp())) {
                i--;
                break;
            }
        }
        /*
         * if isFound is true, i is now the number of swing events
         * up to the first event after the seek time (size if there is none)
         */
        if (isFound == false) {
            subSwingIndex = -1;
            subSelectedTime = seekTime;
        } else {
            if (i + 1 > size) {
                subSwingIndex = size - 1;
            } else {
                subSwingIndex = i - 1;
            }
            subSelectedTime = subSwings.get(subSwingIndex).getTimestamp();
        }

        subClipView.setFocusShotIndex(subSwingIndex);
        if (oldIndex != subSwingIndex) {
            updateSubShotData();
        }
    }

    @Override
    protected void onPlaybackPaused() {
        AppLogger.logDebug(TAG2, "[playbackPaused] called. mStatus:" + playerState.name());
        super.onPlaybackPaused();
        if( handler2 != null ) {
            handler2.removeMessages(msgPlay);
            handler2.removeMessages(msgPause);
            handler2.sendEmptyMessage(msgPause);
        }
        if (currentMode != requestedMode) {
            changePlayBackMode(requestedMode);
        }
    }

    @Override
    protected void onPlaybackReady() {
        AppLogger.logDebug(TAG2, "[playbackReady] called.");
        super.onPlaybackReady();
        if (!resumeWhenReady) {
            handler.removeMessages(6);

            switch (currentMode) {
                case ShotSelect:
                    long mainTime = mainSeekBar.getProgress();
                    long subTime = subSeekBar.getProgress();

                    postMainSeekBarProgress(mainTime);
                    mainClipView.setTime(mainTime);
                    postSubSeekBarProgress(subTime);
                    subClipView.setTime(subTime);

                    // Same video-to-timeline conversion as the ShotSelect case of
                    // changePlayBackMode, applied to the seek bar positions.
                    long seekTimeM = (timeOffset > 0) ? mainTime + timeOffset : mainTime;
                    long seekTimeS = (timeOffset < 0) ? (subTime - timeOffset) : subTime;
                    seekTimeM = Math.min(seekTimeM, player.getDurationUs());
                    seekTimeS = Math.min(seekTimeS, player.getDurationUs());

                    seekTo(seekTimeM, SeekTarget.FIRST);
                    seekTo(seekTimeS, SeekTarget.SECOND);
                    break;
                case ComparePlay:
                    // Play bar progress is added to the window start and capped at the duration.
                    long seekTime = Math.min(rangeStart + playerSeekBar.getProgress(), player.getDurationUs());
                    seekTo(seekTime, SeekTarget.BOTH);
                    break;
                case SyncAdjust:
                    // Each track is sent to its own adjuster time, and timeOffset is not applied
                    // here.
                    long targetTimeM = Math.min(mainSyncAdjuster.getSelectedTime(), player.getDurationUs());
                    long targetTimeS = Math.min(subSyncAdjuster.getSelectedTime(), player.getDurationUs());
                    seekTo(targetTimeM,SeekTarget.FIRST);
                    seekTo(targetTimeS,SeekTarget.SECOND);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPlaybackPlaying() {
        AppLogger.logDebug(TAG2, "[playbackPlaying] called. mStatus:" + playerState.name());
        super.onPlaybackPlaying();
        if( handler2 != null ) {
            handler2.removeMessages(msgPause);
            handler2.removeMessages(msgPlay);
            handler2.sendEmptyMessage(msgPlay);
        }
    }

    @Override
    protected void onPlaybackSeeked() {
        AppLogger.logDebug(TAG2, "[playbackSeeked] called. mStatus:" + playerState.name());
        super.onPlaybackSeeked();
    }

    /**
     * This is a callback method to compute back key events,
     * @return result of handling this key event or not.
     */
    public boolean onBackPressed() {
        boolean handled = false;

        switch (currentMode) {
            case ComparePlay:
                handled = true;
                changePlayBackMode(PlayMode.ShotSelect);
                break;
            case SyncAdjust:
                handled = true;
                changePlayBackMode(PlayMode.ComparePlay);
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLogger.logDebug(TAG2, "[onCreateView] called.");
        // Both videos come from the hosting activity's intent. selectedImpactTime sets the first
        // main position, or 0 if it is absent.
        Intent intent = getActivity().getIntent();
        mainVideo = intent.getParcelableExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.main_video");
        subVideo = intent.getParcelableExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.sub_video");
        long mainFirstSelectedTime = intent.getLongExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.selectedImpactTime", 0);
        AppLogger.logDebug(TAG2, "[onCreateView] mainFirstSelectedTime:" + mainFirstSelectedTime);

        // Video durations set the shot select bar maximums and the valid range for clip view
        // seeks.
        long mainVideoDuration = mainVideo.getDuration();
        AppLogger.logDebug(TAG2, "[onCreateView] mainVideoDuration:" + mainVideoDuration);

        long subVideoDuration = subVideo.getDuration();
        AppLogger.logDebug(TAG2, "[onCreateView] subVideoDuration:" + subVideoDuration);

        final View view = inflater.inflate(R.layout.playback_compare, container, false);

        backButton = view.findViewById(R.id.playback_compare_arrow_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // execute OnBackPressed() method first
                if (onBackPressed() == false) {
                    getActivity().finish();
                }
            }
        });
        mainTitleText = (AriakeTextView) view.findViewById(R.id.playback_compare_title_text);
        final int shadowWidth = getResources().getDimensionPixelSize(R.dimen.playback_compare_title_text_shadow_size);
        final int shadowColor = getResources().getColor(R.color.playback_compare_title__text_shadow_color);
        mainTitleText.setShadowLayer(shadowWidth, 0.f, 0.f, shadowColor);

        selectModeArea = view.findViewById(R.id.playback_compare_select_mode_control_area);
        // Returning true consumes every touch on this control panel, so touches are not passed on
        // to views behind it.
        selectModeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        seekArea = view.findViewById(R.id.playback_compare_seek_area);

        playModeArea = view.findViewById(R.id.playback_compare_play_mode_control_area);
        playModeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        adjustModeArea = view.findViewById(R.id.playback_compare_adjust_mode_control_area);
        adjustModeArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Content sizes give each zoomable view the video's own width and height.
        final int mainWidth = mainVideo.getWidth();
        final int mainHeight = mainVideo.getHeight();
        mainVideoView = (ZoomableTextureView) view.findViewById(R.id.main_video_view);
        mainVideoView.setContentSize(mainWidth, mainHeight);

        final int subWidth = subVideo.getWidth();
        final int subHeight = subVideo.getHeight();
        subVideoView = (ZoomableTextureView) view.findViewById(R.id.sub_video_view);
        subVideoView.setContentSize(subWidth, subHeight);

        // Must be set before the swing lists are loaded, because createShotDetail formats each
        // shot using this flag.
        metricUnits = ShotDataUtil.isMphUnit(getActivity());
        mainSwings = loadSwings(mainVideo,false);
        subSwings = loadSwings(subVideo,true);
        mainTags = createTagList(mainVideo);
        subTags = createTagList(subVideo);

        // The sub video starts at its first swing, or at 0 when it has none.
        final long subFirstSelectedTime = subSwings.isEmpty() ? 0 : subSwings.get(0).getTimestamp();

        mainSeekBar = (SeekBar) view.findViewById(R.id.playback_compare_shot_select_seek_main);
        mainSeekBar.setMax((int) mainVideoDuration);
        mainSeekBar.setProgress((int) mainFirstSelectedTime);
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (fromUser) {
                    // The seek and UI update are posted to handler, so they run after this
                    // listener returns. Progress is video time, and it gets timeOffset added only
                    // when the main clip is the delayed one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long targetTime = progress;
                            if( timeOffset > 0 ) {
                                targetTime += timeOffset;
                            }

                            if( player != null ) {
                                targetTime = Math.min(targetTime, player.getDurationUs());
                            }

                            AppLogger.logDebug(TAG2, "[(MainSeekBar)onProgressChanged] called. progress:" + progress + ", targetTime:" + targetTime);
                            requestSeek(targetTime, SeekTarget.FIRST);
                            mainClipView.setTime(progress);
                            postMainSeekBarProgress(progress);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mainClipView = (AriakeSeekClipView) view.findViewById(R.id.playback_compare_shot_selector_main);
        mainClipView.setTime(mainFirstSelectedTime);
        mainClipView.setListener(new AriakeSeekClipView.SeekListener() {
            @Override
            public boolean onSeek (long time) {
                long targetTime = time;

                if( timeOffset > 0 ) {
                    targetTime = time + timeOffset;
                }

                if( player != null ) {
                    targetTime = Math.min(targetTime, player.getDurationUs());
                }

                // Times outside 0 to the video duration are refused: nothing is sought and false
                // is returned.
                boolean ret = (0 <= time) && (time <= mainVideoDuration);
                if (ret) {
                    AppLogger.logDebug(TAG2, "[SeekClipViewListener(MAIN)#onTimeChanged] startTime:" + time + ", targetTime:" + targetTime);
                    AppLogger.logDebug(TAG2, "[SeekClipViewListener(MAIN)#onTimeChanged] mainVideoDuration:" + mainVideoDuration + ", mPlayer.getDuration():" + player.getDurationUs());
                    requestSeek(targetTime, SeekTarget.FIRST);
                    postMainSeekBarProgress(time);
                }
                return ret;
            }
        });

        mainClipView.setSwingEventList(mainSwings, mainVideoDuration);
        mainClipView.setTagEventList(mainTags);
        subSeekBar = (SeekBar) view.findViewById(R.id.playback_compare_shot_select_seek_sub);
        subSeekBar.setMax((int) subVideoDuration);
        subSeekBar.setProgress((int) subFirstSelectedTime);
        subSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (fromUser) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long targetTime = progress;

                            // Sub time is shifted only when the sub clip is delayed, which is the
                            // negative-offset case, so subtracting the offset adds its size.
                            if( timeOffset < 0 ) {
                                targetTime -= timeOffset;
                            }
                            if( player != null ) {
                                targetTime = Math.min(targetTime, player.getDurationUs());
                            }
                            AppLogger.logDebug(TAG2, "[(SubSeekBar)onProgressChanged] called. progress:" + progress + ", targetTime:" + targetTime);
                            requestSeek(targetTime, SeekTarget.SECOND);
                            subClipView.setTime(progress);
                            postSubSeekBarProgress(progress);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        subClipView = (AriakeSeekClipView) view.findViewById(R.id.playback_compare_shot_selector_sub);
        subClipView.setTime(subFirstSelectedTime);
        subClipView.setListener(new AriakeSeekClipView.SeekListener() {
            @Override
            public boolean onSeek(long time) {
                long targetTime = time;

                if( timeOffset < 0 ) {
                    targetTime = time - timeOffset;
                }
                if( player != null ) {
                    targetTime = Math.min(targetTime, player.getDurationUs());
                }

                // Same bounds check as the main clip view, using the sub video duration.
                boolean ret = (0 <= time) && (time <= subVideoDuration);
                if (ret) {
                    AppLogger.logDebug(TAG2, "[SeekClipViewListener(Sub)#onTimeChanged] startTime:" + time + ", targetTime:" + targetTime);
                    AppLogger.logDebug(TAG2, "[SeekClipViewListener(Sub)#onTimeChanged] subVideoDuration:" + subVideoDuration + ", mPlayer.getDuration():" + player.getDurationUs());
                    requestSeek(targetTime, SeekTarget.SECOND);
                    postSubSeekBarProgress(time);
                }
                return ret;
            }
        });

        subClipView.setSwingEventList(subSwings, subVideoDuration);
        subClipView.setTagEventList(subTags);

        playButton = view.findViewById(R.id.playback_compare_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 7: play request to the player handler
                handler.sendEmptyMessage(7);
            }
        });
        pauseButton = view.findViewById(R.id.playback_compare_pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(8);
            }
        });

        shotSelectOkButton = view.findViewById(R.id.playback_compare_shot_select_ok_button);
        shotSelectOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a video without swings needs no selected shot
                final boolean mainShotSelected = (mainSwings.isEmpty()) ? true : (mainSwingIndex != -1);
                final boolean subShotSelected = (subSwings.isEmpty()) ? true : (subSwingIndex != -1);
                if (mainShotSelected == false || subShotSelected == false) {
                    showShotNotSelectedDialog();
                } else {
                    // The offset is applied before the mode switch, so the ComparePlay seek to
                    // rangeStart uses the new window.
                    applySyncOffset();
                    changePlayBackMode(PlayMode.ComparePlay);
                }
            }
        });

        // Both impact images use the white racket type; onResume sets their dominant arm.
        mainImpactImage = (ImpactSpotImage) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_racket_image);
        mainImpactImage.setRacketType(ImpactSpotImage.RacketType.White);

        subImpactImage = (ImpactSpotImage) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_racket_image);
        subImpactImage.setRacketType(ImpactSpotImage.RacketType.White);

        mainSpinText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_shot_data_spin);
        mainSwingText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_shot_data_swing);
        mainBallText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_shot_data_ball);

        subSpinText= (TextView) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_shot_data_spin);
        subSwingText= (TextView) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_shot_data_swing);
        subBallText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_shot_data_ball);

        // Both indexes are still -1 here, so the panels start with placeholders.
        updateMainShotData();
        updateSubShotData();

        String unitLabel = ShotDataUtil.getSpeedUnitLabel(getActivity());
        TextView mainSwingUnitText;
        mainSwingUnitText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_shot_data_swing_unit);
        mainSwingUnitText.setText(unitLabel);

        TextView mainBallUnitText;
        mainBallUnitText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_main).findViewById(R.id.playback_compare_shot_data_ball_unit);
        mainBallUnitText.setText(unitLabel);

        TextView subSwingUnitText;
        subSwingUnitText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_shot_data_swing_unit);
        subSwingUnitText.setText(unitLabel);

        TextView subBallUnitText;
        subBallUnitText = (TextView) view.findViewById(R.id.playback_compare_shot_data_area_sub).findViewById(R.id.playback_compare_shot_data_ball_unit);
        subBallUnitText.setText(unitLabel);

        ThumbDrawableFactory factory = new ThumbDrawableFactory(getActivity().getApplicationContext());
        StateListDrawable thumbDrawable = factory.createStateDrawable();

        playerSeekBar = (SeekBar) view.findViewById(R.id.playback_compare_player_seek_bar);
        playerSeekBar.setThumb(thumbDrawable);
        // Starts at 4000 until an applied offset sets the real window length.
        playerSeekBar.setMax(4000);
        playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (fromUser) {
                    // Seek values must be clipped to duration
                    final int targetTime = (progress > player.getDurationUs()) ? (int)player.getDurationUs() : progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.logDebug(TAG2, "[(PlayerSeekBar)onProgressChanged] called. targetTime:" + targetTime + ", mATimeMs:" + rangeStart);
                            // Pauses before seeking, so scrubbing during play leaves the player
                            // paused at the new point. The target is the window start plus the
                            // capped progress.
                            handler.sendEmptyMessage(8);
                            long seekTime = Math.min(targetTime + rangeStart, player.getDurationUs());
                            handler.removeMessages(6);
                            handler.sendMessage(handler.obtainMessage(6,
                                    (int) (seekTime >> 32), (int) seekTime, SeekTarget.BOTH));
                            postPlayerSeekBarProgress(targetTime);
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        shotDataArea = view.findViewById(R.id.playback_compare_shot_data_area);
        dataViewButton = view.findViewById(R.id.playback_compare_dataview_button);
        dataViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the shot data area and keeps the button's selected state matching it,
                // because ComparePlay reads that state.
                if (shotDataArea.getVisibility() != View.VISIBLE) {
                    shotDataArea.setVisibility(View.VISIBLE);
                    dataViewButton.setSelected(true);
                } else {
                    shotDataArea.setVisibility(View.GONE);
                    dataViewButton.setSelected(false);
                }
            }
        });
		// The data area starts visible, which matches the ShotSelect setup.
		shotDataArea.setVisibility(View.VISIBLE);
        dataViewButton.setSelected(true);

        adjustButton = view.findViewById(R.id.playback_compare_adjust_button);
        adjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changePlayBackMode may defer this switch until playback pauses.
                changePlayBackMode(PlayMode.SyncAdjust);
            }
        });

        mainSyncAdjuster = (SyncPositionAdjusterView) view.findViewById(R.id.playback_compare_sync_point_adjuster_main);
        mainSyncAdjuster.setListener(new SyncPositionAdjusterView.PositionChangeListener() {
            @Override
            public void onPositionChanged(long selectedTime) {
                AppLogger.logDebug(TAG2, "[SyncPositionAdjusterListener#onTimeChanged(main)] called. selectedTime:" + selectedTime);
                // Both adjuster times travel in one message, and pending ones are dropped, so only
                // the latest pair reaches setABTimeOffset2.
                handler2.removeMessages(msgSyncAdjust);
                Message message = handler2.obtainMessage(msgSyncAdjust);
                message.arg1 = (int) selectedTime;
                message.arg2 = (int) subSyncAdjuster.getSelectedTime();
                handler2.sendMessage(message);
            }
        });
        mainSyncAdjuster.setRange(3000 + 1000, mainVideoDuration, mainFirstSelectedTime);

        subSyncAdjuster = (SyncPositionAdjusterView) view.findViewById(R.id.playback_compare_sync_point_adjuster_sub);
        subSyncAdjuster.setListener(new SyncPositionAdjusterView.PositionChangeListener() {
            @Override
            public void onPositionChanged(long selectedTime) {
                AppLogger.logDebug(TAG2, "[SyncPositionAdjusterListener#onTimeChanged(sub)] called. selectedTime:" + selectedTime);
                handler2.removeMessages(msgSyncAdjust);
                Message message = handler2.obtainMessage(msgSyncAdjust);
                message.arg1 = (int) mainSyncAdjuster.getSelectedTime();
                message.arg2 = (int) selectedTime;
                handler2.sendMessage(message);
            }
        });
        subSyncAdjuster.setRange(3000 + 1000, subVideoDuration, subFirstSelectedTime);

        syncAdjustOkButton = view.findViewById(R.id.playback_compare_sync_adjust_ok_button);
        syncAdjustOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset was already applied by setABTimeOffset2 on each adjuster change, so
                // OK only returns to compare play.
                changePlayBackMode(PlayMode.ComparePlay);
            }
        });

        // The listeners are attached here; the player itself appears once both textures report as
        // available.
        initMainSurfaceListener();
        initSubSurfaceListener();

        final boolean showAgain = (!AppPreferences.getBooleanPref(getActivity(),
                AppPreferences.PreferenceKey.ShotSelectDontShowAgainFlag, false));
        if (showAgain) {
            showShotSelectDialog();
        }

        // add the sub video to the recently played video list
        RecentlyPlayedVideos recentlyPlayedVideos = new RecentlyPlayedVideos(getActivity());
        // Only the sub video is added to the recently played list, which is saved right away.
        recentlyPlayedVideos.add(subVideo);
        recentlyPlayedVideos.save();

        return view;
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(TAG2, "[onPause] called.");
        super.onPause();

        pausePlayer();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG2, "[onResume] called.");

        PlayerProfile profile = DataAccessManager.getInstance(getActivity()).getProfile();
        // Linked videos take the hand from the stored profile; file videos take the hand read by
        // loadSwingsFromFile.
        if (mainVideo.hasEventData()) {
            // this is a session linked video, use player profile from DB
            mainImpactImage.setDominantArm(profile.getDominantHand());
        } else {
            // this is a session file video, use the dominant hand read from the session file
            mainImpactImage.setDominantArm(mainDominantHand);
        }

        if (subVideo.hasEventData()) {
            // this is a session linked video, use player profile from DB
            subImpactImage.setDominantArm(profile.getDominantHand());
        } else {
            // this is a session file video, use the dominant hand read from the session file
            subImpactImage.setDominantArm(subDominantHand);
        }

        mainVideoView.applyTransform();
        subVideoView.applyTransform();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A rebuilt player starts paused, so compare play must show the play button.
        if (currentMode == PlayMode.ComparePlay) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        preparePlayback();
    }

    /**
     * Its custom layout holds the don't-show-again checkbox that showShotSelectDialog reads on OK.
     */
    public static class ShotSelectInfoDialog extends AlertDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCustomLayout(R.layout.video_compare_shot_select_info_dialog);
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Its custom layout holds the checkbox that showGestureHintDialog reads.
     */
    public static class GestureHintDialog extends AlertDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCustomLayout(R.layout.video_compare_gesture_hint_dialog);
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Its custom layout holds the checkbox that showImpactAdjustDialog reads.
     */
    public static class ImpactAdjustInfoDialog extends AlertDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCustomLayout(R.layout.video_compare_impact_adjust_info_dialog);
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. Seek callbacks and control listeners route their UI updates through it.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgMainSeekBar:
                    // The null checks cover messages that arrive before onCreateView has found the
                    // views.
                    if (mainSeekBar != null && mainClipView != null) {
                        mainSeekBar.setProgress(msg.arg1);
                        mainClipView.setTime(msg.arg1);
                    }
                    break;
                case msgSubSeekBar:
                    if (subSeekBar != null && subClipView != null) {
                        subSeekBar.setProgress(msg.arg1);
                        subClipView.setTime(msg.arg1);
                    }
                    break;
                case msgMainSwingUpdate:
                    updateSelectedMainSwing(msg.arg1);
                    break;
                case msgSubSwingUpdate:
                    updateSelectedSubSwing(msg.arg1);
                    break;
                case msgSyncAdjust:
                    // Applies the adjusted pair as the new offset and window; arg1 is the main
                    // time and arg2 the sub time.
                    setABTimeOffset2(msg.arg1, msg.arg2);
                    break;
                case msgPlayerSeekBar:
                    if (playerSeekBar != null) {
                        playerSeekBar.setProgress(msg.arg1);
                    }
                    break;
                case msgPlay:
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    break;
                case msgPause:
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };
}
