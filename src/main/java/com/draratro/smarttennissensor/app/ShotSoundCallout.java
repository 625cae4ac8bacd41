/*
 * Turns sensor-service events into audible feedback: a sound on connect and disconnect, a
 * recognition tone when monitoring stops, a center or side result sound plus a spoken value for
 * each live shot, and a tone when a sync completes. The constructor registers with
 * AriakeApplication, whose onServiceReady call hands over the remote service so the three Stub
 * listeners can be attached. Listener callbacks post numbered messages to messageHandler, which
 * plays preloaded SoundPool effects, speaks through TextToSpeech, or plays queued MediaPlayer
 * clips one after another. The SoundPool and TextToSpeech engine are built when the service
 * reports state 4 or 6 and released when a later state leaves them.
 */
package com.draratro.smarttennissensor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.data.ImpactRawData;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorMonitorListener;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.service.SensorSyncListener;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * ショット音を鳴らすクラス
 */
public class ShotSoundCallout implements AriakeApplication.ServiceListener {

    /**
     * コンテキスト情報
     */
    private Context context;
    /**
     * TTSエンジン
     */
    private TextToSpeech tts;
    /**
     * TTSパラメータ
     */
    private Bundle ttsParams;
    /**
     * 音をならすか否かを表すフラグ
     */
    private boolean soundEnabled = true;

    /**
     * センサーにサービスが接続されたか否を表すフラグ
     */
    private boolean sensorConnected = false;
    /**
     * リモートサービスのインスタンス
     */
    private IAriakeService sensorService;
    /**
     * 直前に遷移したアプリケーションモード
     */
    private int lastMode = 0;

    /**
     * アプリで使用しているサウンドプールクラス
     */
    private SoundPool soundPool = null;
    /**
     * 使用サウンドを格納したリスト
     */
    private List<LoadedSound> soundEntries = null;

    /**
     * 順次再生しなければならないサウンドを扱うためのキュー
     */
    private Queue<ClipPlayer> clipQueue;
    /**
     * 現在再生中の順次再生するサウンド
     */
    private ClipPlayer currentClip;

    private boolean unusedFlag = false;

    /**
     * サーブモードフラグ
     */
    private boolean serveOnlyMode = false;

    /**
     * イベント発生時メッセージを受け取るハンドラ
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        // The Handler is created during field initialisation, so this runs on the looper of the
        // thread that constructed the object. The service listener callbacks post here rather than
        // playing sounds themselves.
        @Override
        public boolean handleMessage(Message message) {

            // Codes 1, 2 and 6 go through the clip queue, so each one stops the clip in progress.
            // Codes 3 to 5 use the preloaded SoundPool, which can play alongside other sounds.
            switch (message.what) {
                case 1: // センサーが接続されたことを通知します
                    enqueueSound(R.raw.snd_bt_connected);
                    break;
                case 2: // センサーが切断されたことを通知します
                    enqueueSound(R.raw.snd_bt_linkloss);
                    break;
                case 3: // 認識音を鳴らします
                    playSoundResource(R.raw.sndtest_recognize05);
                    break;
                case 4: // センターコールを行います
                    playSoundResource(R.raw.sndtest_resultsound_center);
                    // The text comes from onShotData and is empty when no callout value is
                    // selected; speakText then says nothing, though the result sound still plays.
                    String text1 = (String) message.obj;
                    speakText(text1);
                    break;
                case 5: // サイドコールを行います
                    playSoundResource(R.raw.sndtest_resultsound_side);
                    String text2 = (String) message.obj;
                    speakText(text2);
                    break;
                case 6:// データ送信を通知します
                    enqueueSound(R.raw.snd_senddata);
                    break;
                case 8:
                    // 順序再生型サウンドを流す
                    synchronized (clipQueue) {
                        // Polls and starts the head of the queue under the same lock that
                        // enqueueSound holds; an empty queue makes this message a no-op.
                        if (clipQueue.size() > 0) {
                            // currentClip now owns the polled player, so the next enqueueSound can
                            // stop and release it.
                            currentClip = clipQueue.poll();
                            currentClip.play();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * リモートサービス状態を管理するリスナ
     */
    private SensorStateListener stateListener = new SensorStateListener.Stub() {

        @Override
        public void onStateChanged(int state) {
            // アプリがフォアグラウンドで稼働しているかどうかを確認
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = null;
            // procList stays null when the ActivityManager is missing or reports no running
            // processes. The app then counts as not in the foreground, so no connection sound is
            // posted.
            if (am != null) {
                procList = am.getRunningAppProcesses();
            }
            boolean inForeground = false;
            if (procList != null) {
                for (ActivityManager.RunningAppProcessInfo ai : procList) {
                    // Matches this app's process by package name and stops at the first match. The
                    // app counts as foreground only if that process has IMPORTANCE_FOREGROUND.
                    if (ai.processName.equals(context.getPackageName())) {
                        if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == ai.importance) {
                            inForeground = true;
                        }
                        break;
                    }
                }
            }

            // サウンドリソースの初期化
            if (4 == state || 6 == state) {
                // サウンドを再生する場合、あらかじめサウンドリソースをロードする
                if (soundPool != null) {
                    // Any previous pool is released before a new one is built, so repeated state 4
                    // or 6 reports do not keep old pools alive.
                    soundPool.release();
                }
                // Allows at most three simultaneous streams on the music stream.
                soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

                // Maps each raw resource id to the id returned by load. playSoundResource searches
                // this list by resource id, so only these three resources can play through
                // SoundPool.
                soundEntries = new ArrayList<ShotSoundCallout.LoadedSound>();
                LoadedSound i;
                i = new LoadedSound();
                i.resourceId = R.raw.sndtest_resultsound_center;
                // load finishes asynchronously. A play request made before loading completes may
                // produce no sound.
                i.streamId = soundPool.load(context, R.raw.sndtest_resultsound_center, 1);
                soundEntries.add(i);
                i = new LoadedSound();
                i.resourceId = R.raw.sndtest_resultsound_side;
                i.streamId = soundPool.load(context, R.raw.sndtest_resultsound_side, 1);
                soundEntries.add(i);
                i = new LoadedSound();
                i.resourceId = R.raw.sndtest_recognize05;
                i.streamId = soundPool.load(context, R.raw.sndtest_recognize05, 1);
                soundEntries.add(i);

                // TTSの初期化
                if (tts != null) {
                    // The earlier engine is shut down first, so only one TextToSpeech engine is
                    // kept at a time.
                    tts.shutdown();
                    tts = null;
                }
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            // Speech runs at 1.2 times the normal rate. The parameters route it to
                            // the music stream, the same stream as the SoundPool, so both follow
                            // the media volume.
                            tts.setSpeechRate(1.2f);
                            //メディアの音
                            ttsParams = new Bundle();
                            ttsParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                        }
                    }
                });
            } else if (4 == lastMode || 6 == lastMode) {
                // サウンドリソースの解放
                if (soundPool != null) {
                    soundPool.release();
                }
                // With both fields null, playSoundResource skips playback.
                soundPool = null;
                soundEntries = null;
                if (tts != null) {
                    // With tts null, speakText does nothing until the next state 4 or 6 rebuilds
                    // the engine.
                    tts.shutdown();
                    tts = null;
                }
                if (ttsParams != null) {
                    ttsParams = null;
                }
            }

            // Updated only after the branch above, because that branch compares against the
            // previous state to decide whether to release resources.
            lastMode = state;

            // The stored flag is compared and then refreshed, so a sound is posted only when the
            // connection status actually changes between state callbacks. A change seen in the
            // background is recorded silently and is not announced later.
            if (isSensorConnected() != sensorConnected) {
                sensorConnected = isSensorConnected();
                // 接続されていれば1、それ以外なら2
                int msgId = (sensorConnected) ? 1 : 2;
                // フォアグラウンドで稼働している場合のみ鳴らす
                if (inForeground) {
                    // Both messages play their clip through the sequential clip queue.
                    messageHandler.obtainMessage(msgId).sendToTarget();
                }
            }
        }

        @Override
        public void onSensorInfoUpdated(SensorInfo info) {
        }

        @Override
        public void onStatusChanged(int status) {
        }
    };

    /**
     * Returns false when there is no service yet or the remote call throws.
     */
    private boolean isSensorConnected() {
        boolean isActive = false;
        if (sensorService != null) {
            try {
                isActive = sensorService.isActive();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return isActive;
    }

    /**
     * ライブ視聴時のデータを受け取るリスナ
     */
    private SensorMonitorListener shotListener = new SensorMonitorListener.Stub() {

        @Override
        public void onMonitorStarted() {
        }

        @Override
        public void onMonitorStatusChanged(int state) {
        }

        @Override
        public void onImpactData(ImpactRawData data) {
        }

        // Display data is built twice: once without a unit flag for the swing type and rating
        // checks, and once with the mph flag for the spoken values.
        @Override
        public void onShotData(ShotData shotData) {
            // ライブ中のストローク音を鳴らす
            final ShotDataUtil.ViewShotData shotDataSet = ShotDataUtil.createViewShotData(shotData, ShotSoundCallout.this.context);

            // 打球種別がノーショットの場合なにもしない
            if (shotDataSet.swingType == ShotDataUtil.SwingCategory.TypeNotSwing) {
                return;
            }

            // サーブのみ使用の場合
            if (serveOnlyMode) {

                // サーブ以外は処理しない
                if ((shotDataSet.swingTypeDetail == ShotDataUtil.SwingType.TypeOverhandServe) || (shotDataSet.swingTypeDetail == ShotDataUtil.SwingType.TypeOverhandSmash)) {
                    // In serve-only mode only overhand serves and smashes post a message (code 7);
                    // other swings post nothing.
                    messageHandler.obtainMessage(7).sendToTarget();
                }
            } else {

                // mph→km/h変換フラグ
                boolean isMphUnit = ShotDataUtil.isMphUnit(ShotSoundCallout.this.context);
                // パラメータセットの作成
                ShotDataUtil.ViewShotData shotData2 = ShotDataUtil.createViewShotData(shotData, ShotSoundCallout.this.context, isMphUnit);

                // 設定よりコールする内容を分岐させる
                int calloutSelect = AppPreferences.getIntPref(context,
                        PreferenceKey.PreferencesCallout, 0);
                // Starts empty, so a callout setting of 0 or any value outside 1 to 3 speaks
                // nothing. For example, a setting of 2 speaks ballSpeedText.
                String text1 = new String();
                switch (calloutSelect) {
                    case 1:
                        text1 = shotData2.speedText;
                        break;
                    case 2:
                        text1 = shotData2.ballSpeedText;
                        break;
                    case 3:
                        text1 = shotData2.spinText;
                        break;

                    default:
                        break;
                }

                // Perfect and nice shots get the center sound (message 4); every other rating gets
                // the side sound (message 5).
                if (shotDataSet.rating == ShotDataUtil.ShotDetail.ShotRating.TypeNiceShot || shotDataSet.rating == ShotDataUtil.ShotDetail.ShotRating.TypePerfect) {
                    // パーフェクト、ナイスショット
                    messageHandler.obtainMessage(4, text1).sendToTarget();
                } else {
                    // それ以外
                    messageHandler.obtainMessage(5, text1).sendToTarget();
                }
            }

        }

        @Override
        public void onMonitorStopped() {
            // Outside serve-only mode, the end of monitoring plays the recognition tone through
            // SoundPool.
            if (!serveOnlyMode) {
                messageHandler.obtainMessage(3).sendToTarget();
            }
        }

        @Override
        public void onMonitorReset() {
        }

    };

    /**
     * 送信データを受け取るリスナ
     */
    private SensorSyncListener impactListener = new SensorSyncListener.Stub() {

        // Only completion is announced; start, progress, failure and cancellation leave no sound.
        @Override
        public void onSyncStarted(int eventId) {
        }

        @Override
        public void onSyncProgress(int eventId, int progress) {
        }

        @Override
        public void onSyncCompleted(int eventId) {
            // ハンドラで通知します
            messageHandler.obtainMessage(6).sendToTarget();
        }

        @Override
        public void onSyncFailed(int eventId) {
        }

        @Override
        public void onSyncCancelled(int eventId) {
        }

    };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ShotSoundCallout(Context context) {
        // The application context must be an AriakeApplication, or the cast below throws
        // ClassCastException.
        this.context = context;
        // The handler and enqueueSound lock on this queue, so it is created before registering for
        // service callbacks.
        clipQueue = new LinkedList<ClipPlayer>();

        ((AriakeApplication) this.context.getApplicationContext()).addServiceListener(this);
    }

    /**
     * TTSで使用できる言語コード
     */
    private static final String[] LANGUAGE_CODES = new String[]{
            Locale.ENGLISH.getLanguage(),
            Locale.JAPANESE.getLanguage(),
            Locale.FRENCH.getLanguage(),
            Locale.GERMAN.getLanguage(),
            new Locale("es").getLanguage(), // Spanish
            Locale.ITALIAN.getLanguage(),
    };

    /**
     * 現在の言語設定から使用するTTSロケールを引き当てる
     */
    private String resolveTtsLanguage(Locale locale) {
        // Only the language part of the locale is compared. For example, a Japanese device yields
        // "ja" if the engine reports it available, while a language outside the list falls back to
        // "en".
        String lc = locale.getLanguage();
        for (String code : LANGUAGE_CODES) {
            // A negative isLanguageAvailable result means missing or unsupported, so such a
            // language also falls through to English.
            if (lc.equals(code) && tts != null && tts.isLanguageAvailable(new Locale(lc)) >= 0) {
                return code;
            }
        }
        // 当てはまるロケールがない場合はデフォルト言語(英語)を利用する
        return Locale.ENGLISH.getLanguage();
    }

    private void speakText(String text) {
        if (soundEnabled && tts != null) {
            // The language is resolved and set on every call, so a change of device language
            // applies to the next callout.
            String targetLocale = resolveTtsLanguage(context.getResources().getConfiguration().locale);
            tts.setLanguage(new Locale(targetLocale));

            // マイナス+プラスの呼び方変換
            String text2 = text.replace(
                    "-", context.getString(R.string.common_minus_tts));
            // Spaces are removed after the substitutions, so spaces inside the localized minus and
            // plus words are removed too. For example, "- 4" becomes the minus word directly
            // followed by "4".
            text2 = text2.replace(
                    "+", context.getString(R.string.common_plus_tts));
            // スペースを消す
            text2 = text2.replace(" ", "");
            // Empty text skips speaking. QUEUE_FLUSH drops anything still being spoken, so only
            // the latest shot is read out.
            if (0 < text2.length()) {
                // Before API 21 the HashMap-based speak is used and the music-stream parameters
                // are not passed. On later versions ttsParams is passed with utterance id "1".
                if (Build.VERSION.SDK_INT < 21) {
                    tts.speak(text2, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    tts.speak(text2, TextToSpeech.QUEUE_FLUSH, ttsParams, "1");
                }
            }
        }

    }

    private void playSoundResource(int resId) {
        // The sound setting is stored as a string, and only the value "0" allows playback. "0" is
        // also the default when the key is unset.
        String callout = AppPreferences.getStringPref(context,
                PreferenceKey.PreferencesSound, "0");
        // サウンドコールがtrueかつサウンドが鳴らす設定の場合
        if (soundEnabled && "0".equals(callout)) {
            if (soundPool != null && soundEntries != null) {
                // リストから該当するものを探す
                for (LoadedSound sound : soundEntries) {
                    // Plays the first matching entry at full volume on both channels, at normal
                    // rate, without looping. An unmatched id plays nothing.
                    if (sound.resourceId == resId) {
                        soundPool.play(sound.streamId, 1, 1, /* priority = */0, /* loop = */0, 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * キューにサウンドを追加する
     *
     * @param resId サウンドのリソースID
     */
    public void enqueueSound(int resId) {
        // The setting is read here, but the current clip is stopped below whether or not the new
        // clip is allowed to play.
        String callout = AppPreferences.getStringPref(context, PreferenceKey.PreferencesSound, "0");

        //一旦Playingなクリップは止めてしまう
        if (currentClip != null) {
            // Releasing the current clip frees its MediaPlayer. Clips still waiting in the queue
            // stay and play before the new one, since each message 8 takes the head.
            currentClip.stop();
            currentClip.release();
            currentClip = null;
        }

        if (soundEnabled && "0".equals(callout)) {
            // MediaPlayer.create can return null for a resource it cannot open. ClipPlayer then
            // ignores play, stop and release, and no completion arrives from that clip.
            ClipPlayer newClip = new ClipPlayer(context, resId);
            newClip.setCompletionCallback(completionListener);
            synchronized (clipQueue) {
                // The offer and the post happen under the lock the handler takes, so each enqueued
                // clip is matched by one message 8.
                clipQueue.offer(newClip);
                messageHandler.obtainMessage(8).sendToTarget();
            }
        }
    }

    /**
     * Called through ClipPlayer when a clip ends on its own. A stopped or released clip does not
     * reach this, so the queue then advances only through messages posted by enqueueSound.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            //現クリップが完了時点でキューが残っていたら次のクリップを再生する
            if (clipQueue.size() > 0) {
                messageHandler.obtainMessage(8).sendToTarget();
            }
        }

    };

    @Override
    public void onServiceReady(IAriakeService service) {
        // The service is stored before the status read so that isSensorConnected queries it. The
        // initial value keeps the connection already present at startup from producing a sound.
        sensorService = service;
        // 初期ステータスの取得
        sensorConnected = isSensorConnected();
        // A RemoteException ends registration at the failing call, so the listeners after it in
        // this sequence are not added.
        try {
            // ステータス変化リスナの登録
            sensorService.addStatusListener(stateListener);
            // リモート関係のリスナも登録
            sensorService.addDataListener(shotListener);
            sensorService.addEventListener(impactListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * サウンド有無設定
     *
     * @param flag 変更値
     */
    public void setSoundEnabled(boolean flag) {
        // Checked at play time by speakText, playSoundResource and enqueueSound; clips already
        // queued still play.
        soundEnabled = flag;
    }

    /**
     * 保持しているサウンドのリソースID
     */
    private class LoadedSound {
        int resourceId;
        /**
         * Holds the id returned by SoundPool.load, which play takes as its first argument.
         */
        int streamId;
    }

    /**
     * Wraps one MediaPlayer created from a raw resource and relays its completion to a callback
     * that is set after construction.
     */
    private class ClipPlayer implements MediaPlayer.OnCompletionListener {
        private MediaPlayer player = null;
        private MediaPlayer.OnCompletionListener completionCallback;

        public ClipPlayer(Context context, int resId) {
            player = MediaPlayer.create(context, resId);
            if (player != null) {
                // The wrapper registers itself so that it can forward completion to
                // completionCallback.
                player.setOnCompletionListener(this);
            }
        }

        public void play() {
            if (player != null) {
                // Rewinds before starting so a replay begins from the start.
                player.seekTo(0);
                player.start();
            }
        }

        public void setCompletionCallback(MediaPlayer.OnCompletionListener listener) {
            completionCallback = listener;
        }

        public void stop() {
            if (player != null && player.isPlaying()) {
                player.stop();
            }
        }

        /**
         * Stops the player if it is playing, frees it and nulls it, so later calls on this wrapper
         * do nothing.
         */
        public void release() {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // completionCallback must be set before the clip ends; enqueueSound sets it right
            // after construction.
            completionCallback.onCompletion(mp);
        }
    }
}
