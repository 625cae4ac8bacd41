/*
 * Shows a celebration screen for the day with the most shots. onCreateView reads the shot count
 * from the hosting activity's intent, sizes the text and prepares a count-up animation, then waits
 * for the first layout pass to fade in the count at once and the congratulation views 700 ms
 * later. The fragment is also the SurfaceHolder callback, so a looping video starts when the
 * surface is created and is released when it is destroyed. Tapping the button area opens the
 * total-shot screen when a total is supplied, then finishes the activity.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.TotalShotOverThreshActivity;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 一日に最も多くの打数を打ったことを祝うメッセージを出力するためのフラグメント.
 * 
 */
public class MostActiveDayFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener {

    /** トータル打数が取得できなかった場合の値. */
    final private int VIEW_ID_NOT_FOUND = -1;

    /** ロゴ表示のフェードインアニメーション時間. */
    private final long LOGO_FADE_IN_TIME = 300;

    /** 打数表示のフェードインアニメーション時間. */
    private final long SHOT_FADE_IN_TIME = 735;

    /** 打数表示のカウントアップアニメーション時間. */
    private final long SHOT_COUNT_UP_TIME = 735;

    /** Mediaplayerのインスタンス. */
    private MediaPlayer mediaPlayer = null;

    /** 動画を表示するためのSurfaceView. */
    private SurfaceView movieView = null;
    /** SurfaceViewを保持するholderのインスタンス. */
    private SurfaceHolder surfaceHolder = null;

    /** トータル打数結果を表示する画面へ遷移するためのボタン. */
    private AriakeTextView btnArea = null;

    /** 打数表示用テキスト */
    private AriakeTextView shotText = null;

    /** 打数単位表示用テキスト */
    private AriakeTextView shotUnitText = null;

    /** おめでとう表示用View */
    private View congratulationView = null;

    /** メッセージ表示用View */
    private AriakeTextView msgText = null;

    /** Fragmentの root view. */
    private View rootView = null;
    /** 打数表示アニメーション用ValueAnimator */
    private ValueAnimator countAnimator;
    /** アニメーション開始までの遅延実行用ハンドラ */
    private Handler handler;

    /** ラケット表示エリア */
    private RelativeLayout raketArea = null;

    /**
     * Cover laid over the video area; it stays visible until onPrepared hides it, which here
     * happens synchronously inside surfaceCreated.
     */
    private View movieCover;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLogger.logDebug("MostActiveDay", "onCreateView");

        rootView = inflater.inflate(R.layout.most_active_day, null);

        movieView = (SurfaceView) rootView.findViewById(R.id.most_active_day_movie);
        surfaceHolder = movieView.getHolder();
        // Registering this fragment as the callback is what drives playback: surfaceCreated starts
        // the video and surfaceDestroyed releases it.
        surfaceHolder.addCallback(this);
        // SurfaceViewを透過させるための設定
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        movieView.setBackgroundColor(0); // 0: 透明色
        // Placing the surface on top of the window, together with the translucent format and
        // transparent background, lets the video be drawn over the fragment's other views instead
        // of behind them.
        movieView.setZOrderOnTop(true);
        movieView.setZOrderMediaOverlay(true);

        movieCover = rootView.findViewById(R.id.most_active_day_movie_cover);

        btnArea = (AriakeTextView) rootView.findViewById(R.id.most_active_day_btn_area);

        shotText = (AriakeTextView) rootView.findViewById(R.id.most_active_day_shot);
        shotUnitText = (AriakeTextView) rootView.findViewById(R.id.most_active_day_shot_unit);

        congratulationView = rootView.findViewById(R.id.most_active_day_congratulation);

        msgText = (AriakeTextView) rootView.findViewById(R.id.most_active_day_msg);

        raketArea = (RelativeLayout) rootView.findViewById(R.id.most_active_day_raket_area);

        // 各表示オブジェクトの初期表示を不可視に設定
        shotText.setVisibility(View.INVISIBLE);
        shotUnitText.setVisibility(View.INVISIBLE);
        congratulationView.setVisibility(View.INVISIBLE);
        msgText.setVisibility(View.INVISIBLE);
        // The button starts hidden with the other views and only becomes visible once
        // fadeInInitialViews runs.
        btnArea.setVisibility(View.INVISIBLE);

        btnArea.setOnClickListener(this);

        Intent intent = getActivity().getIntent();
        // Extras are read without a null check, so the launching intent must carry them; a missing
        // ShotNum key yields 0 from getInt.
        Bundle bundle = intent.getExtras();

        // 最も多く打った日の打数を取得する
        int shotNum = bundle.getInt("MostActiveDayActivity.ShotNum");

        // Picks the text size by the count's digits: 123456 fails the 1000000 test and passes the
        // 100000 one, so the 6-digit dimension is used, while any count under 10000 keeps the
        // 4-digit size.
        float fontSize = getResources().getDimension(R.dimen.most_active_day_shots_text_size_4digit);
        if (shotNum >= 1000000) {
            fontSize = getResources().getDimension(R.dimen.most_active_day_shots_text_size_7digit);
        } else if (shotNum >= 100000) {
            fontSize = getResources().getDimension(R.dimen.most_active_day_shots_text_size_6digit);
        } else if (shotNum >= 10000) {
            fontSize = getResources().getDimension(R.dimen.most_active_day_shots_text_size_5digit);
        }
        // COMPLEX_UNIT_PX is required because getDimension already returns pixels; passing the
        // value as sp would scale it a second time.
        shotText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // 打数表示用アニメーション設定
        long countTime = SHOT_COUNT_UP_TIME;
        // アニメーションスタートする値を設定。shotNum - 40＜0の時はstartを0にする
        int start = (shotNum > 40) ? shotNum - 40 : 0;
        // Only the last 40 values are counted: 1200 animates from 1160 to 1200 over 735 ms, while
        // 25 animates from 0 to 25.
        countAnimator = ValueAnimator.ofInt(start, shotNum);
        countAnimator.setDuration(countTime);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int n = (Integer) valueAnimator.getAnimatedValue();
                // Each frame is formatted with grouping, so 1234 becomes 1,234 in a locale that
                // uses a comma separator; a new DecimalFormat is built for every frame.
                String str = new DecimalFormat("#,###").format(n);
                shotText.setText(str);
                AppLogger.logDebug("MostActiveDay", "animation:" + str);
            }
        });

        // モデル名を取得する
        DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
        String modelName = manager.getLatestTag().getModelName();
        // nullの場合は空文字を設定する
        if (modelName == null) {
            // Substituting an empty string keeps the message from showing the text null in place
            // of the model name.
            modelName = "";
        }

        // The model name fills the format argument of the message string.
        msgText.setText(getString(R.string.sensor_dialog_most_active_day, modelName));

        // Created on the thread running onCreateView, so the delayed runnable runs on that
        // thread's looper, the UI thread.
        handler = new Handler();

        // 初期表示のタイミングを変更するためのViewTreeObserver
        shotText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so the animations start once,
                // after the first layout pass has measured shotText.
                ViewTreeObserver observer = shotText.getViewTreeObserver();

                // レイアウト終了のコールバックを終了
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists only from API 16; older versions have
                    // only the deprecated removeGlobalOnLayoutListener.
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }

                // ロゴ系のアニメーションは遅らせて表示
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeInInitialViews();
                    }
                }, 700L);

                // 打数アニメーションは最初に表示
                fadeInShotViews();
                // The shot views fade in and count up immediately, while the runnable above fades
                // in the logo views 700 ms later, so with their 300 ms fade they finish about 1000
                // ms after layout.
                countAnimator.start(); // start counting up animation
            }
        });

        return rootView;
    }

    /**
     * 指定したViewをフェードインさせる
     * 
     * @param view フェードインさせるView
     * @param time アニメーションの時間(ミリ秒)
     */
    private void fadeInView(View view, long time) {
        // Animates alpha from 0 to 1; setFillAfter keeps full opacity after it ends, and
        // setVisibility is needed because the views start INVISIBLE.
        final AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(time);
        anim.setFillAfter(true);
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * ロゴ画像や文字列の初期フェードイン処理
     */
    private void fadeInInitialViews() {
        // All three share the 300 ms duration, so the congratulation image, message and button
        // appear together.
        fadeInView(congratulationView, LOGO_FADE_IN_TIME);
        fadeInView(msgText, LOGO_FADE_IN_TIME);
        fadeInView(btnArea, LOGO_FADE_IN_TIME);
    }

    /**
     * 打数関連のフェードイン処理
     */
    private void fadeInShotViews() {
        fadeInView(shotText, SHOT_FADE_IN_TIME);
        fadeInView(shotUnitText, SHOT_FADE_IN_TIME);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.logDebug("MostActiveDay", "onPrepared");
        // Removing the cover reveals the video surface; GONE also frees the cover's layout space.
        movieCover.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With looping enabled the player repeats instead of completing, so this only logs.
        AppLogger.logDebug("MostActiveDay", "onCompletion");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.logDebug("MostActiveDay", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.logDebug("MostActiveDay", "surfaceCreated start");

        // A new player is created each time the surface is created, and surfaceDestroyed releases
        // it, so one player exists per surface lifetime.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.explosion);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        // MediaPlayer.create has already prepared the player, so the listener is not called back.
        onPrepared(mediaPlayer);
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mediaPlayer.setScreenOnWhilePlaying(true); // スクリーンロックしない
        // Video output goes to the surface passed in, the one owned by movieView.
        mediaPlayer.setDisplay(holder);

        try {
            // Exceptions from prepare are only printed, and control still reaches start().
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.logDebug("MostActiveDay", "surfaceCreated. width:" + mediaPlayer.getVideoWidth() + " height:"
                + mediaPlayer.getVideoHeight());

        mediaPlayer.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.logDebug("MostActiveDay", "surfaceDestroyed start");
        // Nulling the field after release lets a later surfaceCreated build a fresh player and
        // keeps a second destroy call from touching a released one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("MostActiveDay", "onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.logDebug("MostActiveDay", "onDestroyView");
    }

    @Override
    public void onClick(View view) {
        // Only the button area registers this listener, so the default branch does nothing.
        switch (view.getId()) {
        case R.id.most_active_day_btn_area: {
            // 画面遷移
            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();

            // トータル打数を取得する
            int totalShotNum = bundle.getInt("MostActiveDayActivity.TotalShotNum");
            // トータル打数が取得できた場合のみ遷移する
            if (totalShotNum == VIEW_ID_NOT_FOUND) {

            } else {
                // getInt returns 0, not -1, when the key is missing, so only an explicit -1 skips
                // this; the total is forwarded under the same key name.
                Intent newActivityIntent = new Intent(getActivity(), TotalShotOverThreshActivity.class);
                // SINGLE_TOP reuses the target activity if it is already at the top of the task
                // instead of stacking a second copy.
                newActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newActivityIntent.putExtra("MostActiveDayActivity.TotalShotNum", totalShotNum);
                startActivity(newActivityIntent);
            }

            // Activityを終了する
            getActivity().finish();
        }
            break;
        default:
            break;

        }
    }

}
