/*
 * Adds pinch detection to the camera preview and reports only the direction of each scale step to
 * a ZoomListener, never an amount. Touches feed a ScaleGestureDetector. Its onScale calls
 * onZoom(true) for factors above 1 and onZoom(false) below 1. It then stops forwarding touches for
 * 100 ms, which limits how often steps are reported during one pinch.
 */
package com.draratro.smarttennissensor.app.preview;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.draratro.smarttennissensor.util.AppLogger;

public class PinchZoomTextureView extends CameraPreviewView {
    public PinchZoomTextureView(Context context) {
        super(context);
        // Creating the detector in the constructor means onTouchEvent always has one to call.
        setupScaleDetector(context);
    }

    public interface ZoomListener {
        void onZoom(boolean zoomIn);
    }

    private ScaleGestureDetector mScaleDetector;
    /**
     * May be null; gestures are then still detected but not reported.
     */
    private ZoomListener listener;

    /**
     * スケールリスナーを設定する
     *
     * @param context コンテキスト
     */
    private void setupScaleDetector(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                AppLogger.logDebug("VideoRecView", "[onScale] called.");
                // The pause starts before the listener check, so it applies even when no listener
                // is set.
                blockTouchBriefly();
                if (listener != null) {
                    float scaleFactor = detector.getScaleFactor();
                    AppLogger.logDebug("VideoRecView", "[onScale] scaleFactor:" + scaleFactor);
                    // A factor of exactly 1 means no change, so nothing is sent.
                    if (scaleFactor != 1.0f) {
                        boolean isZoomIn = false;
                        if (scaleFactor > 1.0f) {
                            isZoomIn = true;
                        }
                        listener.onZoom(isZoomIn);
                    }
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
    }

    // スケールを検出した後、100ミリ秒の間タッチを無効にする
    private boolean touchEnabled = true;

    private void blockTouchBriefly() {
        touchEnabled = false;
        // The Handler posts to the looper of the thread running onScale, and touches are forwarded
        // again after 100 ms; no new onScale can arrive during the pause, because the detector
        // receives no events.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
            }
        }, 100);
    }

    /**
     * タッチイベント
     *
     * @param event タッチイベント
     * @return 常に true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        // Returning true even during the pause consumes every touch, so none fall through to
        // parent handlers.
        return true;
    }

    public void setOnScaleListener(ZoomListener listener) {
        this.listener = listener;
    }
}
