/*
 * Shows a celebration screen for a large total shot count. The count comes from the activity's
 * intent extras and is rounded down to whole tens of thousands. Its digit count picks the text
 * size, and an animator counts up through the last 40 while the other texts fade in. Both
 * animations start only after the first layout pass, through a one-shot global-layout listener. A
 * looping video plays on a translucent SurfaceView drawn above the window: the player is built
 * when the surface is created and released when it is destroyed, and a cover view hides the
 * surface until onPrepared. Tapping the button area finishes the hosting activity.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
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
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 総スイング回数表示画面
 *
 */
public class TotalShotOverThreshFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Built in onCreateView but started only from the layout listener, so the count does not run
     * before the number view has been measured.
     */
    private ValueAnimator countAnimator;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView movieView = null;
    private SurfaceHolder movieHolder = null;
    private AriakeTextView btnAreaView = null;
    private AriakeTextView shotView = null;
    private AriakeTextView shotUnitView = null;
    private View congratulationView = null;
    private AriakeTextView messageView = null;
    private View rootView = null;
    private RelativeLayout racketAreaView = null;
    private View coverView;

    /**
     * All five views share one duration, so they finish fading in together, roughly one second
     * after the 765 ms count-up ends.
     */
    private void startIntroAnimations() {
        fadeInView(congratulationView, 1765L);
        fadeInView(messageView, 1765L);
        fadeInView(btnAreaView, 1765L);
        fadeInView(shotView, 1765L);
        fadeInView(shotUnitView, 1765L);
    }

    private void fadeInView(View root, long defautltAnimationDuration) {
        // Goes from fully transparent to opaque, and setFillAfter keeps the final opaque state
        // once the animation ends.
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(defautltAnimationDuration);
        animation.setFillAfter(true);
        root.startAnimation(animation);
        // The views are set INVISIBLE in onCreateView, so they must be made visible here or the
        // finished animation would still not show.
        root.setVisibility(View.VISIBLE);
    }


    /*  { Fragment Methods */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logDebug("TotalShotOverThresh", "onCreateView");
        // Inflating with a null parent means the layout params of the layout's root element are
        // ignored.
        rootView = inflater.inflate(R.layout.total_shot_over_thresh, null);
        movieView = (SurfaceView) rootView.findViewById(R.id.total_shot_over_thresh_movie);
        movieHolder = movieView.getHolder();
        movieHolder.addCallback(this);
        // The translucent pixel format, transparent background and on-top Z-order let the video
        // draw above the window while its transparent areas still show the layout beneath.
        movieHolder.setFormat(PixelFormat.TRANSLUCENT);
        movieView.setBackgroundColor(Color.TRANSPARENT);
        movieView.setZOrderOnTop(true);
        movieView.setZOrderMediaOverlay(true);

        coverView = rootView.findViewById(R.id.total_shot_over_thresh_movie_cover);
        btnAreaView = (AriakeTextView) rootView.findViewById(R.id.total_shot_over_thresh_btn_area);
        shotView = (AriakeTextView) rootView.findViewById(R.id.total_shot_over_thresh_shot);
        shotUnitView = (AriakeTextView) rootView.findViewById(R.id.total_shot_over_thresh_shot_unit);
        congratulationView = rootView.findViewById(R.id.total_shot_over_thresh_congratulation);
        messageView = (AriakeTextView) rootView.findViewById(R.id.total_shot_over_thresh_msg);
        racketAreaView = (RelativeLayout) rootView.findViewById(R.id.total_shot_over_thresh_raket_area);

        // These views stay hidden until fadeInView reveals them. Without this they would flash
        // fully drawn before the fade starts.
        shotView.setVisibility(View.INVISIBLE);
        shotUnitView.setVisibility(View.INVISIBLE);
        congratulationView.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        btnAreaView.setVisibility(View.INVISIBLE);

        btnAreaView.setOnClickListener(this);

        Bundle extras = getActivity().getIntent().getExtras();
        // A missing key yields 0.
        int totalShotNum = extras.getInt("MostActiveDayActivity.TotalShotNum");
        // Integer division drops everything below ten thousand. For example, 1,234,567 / 10000 =
        // 123, and 123 * 10000 = 1,230,000. Any count under 10,000 becomes 0.
        totalShotNum = totalShotNum / 10000 * 10000;    //万以下は切り捨て
        float textSize = getResources().getDimension(R.dimen.total_shot_over_thresh_shots_text_size_4digit);
        // The size is chosen from the rounded value. 1,230,000 takes the 7-digit size and 120,000
        // the 6-digit size, while 0 keeps the 4-digit default.
        if(totalShotNum >= 1000000) {
            textSize = getResources().getDimension(R.dimen.total_shot_over_thresh_shots_text_size_7digit);
        }
        else if(totalShotNum >= 100000) {
            textSize = getResources().getDimension(R.dimen.total_shot_over_thresh_shots_text_size_6digit);
        }
        else if(totalShotNum >= 10000) {
            textSize = getResources().getDimension(R.dimen.total_shot_over_thresh_shots_text_size_5digit);
        }

        shotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Because the rounded total is a multiple of 10,000, it is either 0 or far above 40. So
        // 120,000 animates from 119,960 to 120,000, and 0 stays at 0.
        int countStart = (totalShotNum > 40) ? totalShotNum - 40 : 0;   //XX万回までカウント
        countAnimator = ValueAnimator.ofInt(countStart, totalShotNum);
        countAnimator.setDuration(765L);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animationValue = (Integer) valueAnimator.getAnimatedValue();
                // Formats each step with thousands grouping in the default locale, so 119960 is
                // shown as "119,960" in an English locale.
                String displayText = new DecimalFormat("#,###").format(animationValue);
                shotView.setText(displayText);
            }
        });

        DataAccessManager dataAccessManager =
                DataAccessManager.getInstance(getActivity().getApplicationContext());
        String userName = dataAccessManager.getProfile().getLastName();
        // Substituting an empty string keeps the word "null" out of the formatted message.
        if(userName == null) { userName = ""; }
        // The message resource receives the name and the rounded total as its format arguments.
        messageView.setText(getString(R.string.total_shot_over_thresh_message, userName, totalShotNum));

        //レイアウト完了後にアニメーションを開始する
        ViewTreeObserver observer = shotView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A global layout callback fires on every layout pass, so the listener removes
                // itself first and the intro animations run only once. The pre-Jelly Bean branch
                // uses the older method name for the same removal.
                ViewTreeObserver observer = shotView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }

                startIntroAnimations();
                countAnimator.start();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("TotalShotOverThresh", "onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.logDebug("TotalShotOverThresh", "onDestroyView");
    }
    /*  } */


    /*  { OnClickListener Methods */
    @Override
    public void onClick(View v) {
        // Only the button area is registered with this listener, so it is the only case handled.
        switch (v.getId()) {
            case R.id.total_shot_over_thresh_btn_area :
                getActivity().finish();
                break;
        }
    }
    /* } */


    /* { MediaPlayer.OnCompletionListener Methods */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Because the player is set to loop, the completion listener is not expected to be called
        // while it plays.
        AppLogger.logDebug("TotalShotOverThresh", "onCompletion");
    }
    /* } */


    /* { MediaPlayer.OnPreparedListener Methods */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.logDebug("TotalShotOverThresh", "onPrepared");
        // Removes the cover that hides the video surface.
        coverView.setVisibility(View.GONE);
    }
    /* } */


    /* { SurfaceHolder.Callback Methods */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.logDebug("TotalShotOverThresh", "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.logDebug("TotalShotOverThresh", "surfaceCreated start");
        // The player is created here rather than in onCreateView because setDisplay needs a
        // surface that already exists.
        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.hanabi);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDisplay(holder);
        try {
            // Exceptions are only printed, and execution continues to start() whatever prepare
            // did.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppLogger.logDebug("TotalShotOverThresh", "surfaceCreated. width:" + mediaPlayer.getVideoWidth() + " height:" + mediaPlayer.getVideoHeight());
        mediaPlayer.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.logDebug("TotalShotOverThresh", "surfaceDestroyed start");
        // The null check covers a destroy with no matching successful create. Nulling the field
        // lets a later surfaceCreated build a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /*  } */
}
