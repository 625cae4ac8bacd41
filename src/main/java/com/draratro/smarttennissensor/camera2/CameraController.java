/*
 * Abstract base for the camera recording controllers. It holds the state shared by implementations
 * (output path, camera info, preview texture and size, zoom values and the current CameraState)
 * and the listener that reports opening, preview start, frame capture, zoom, record start and
 * stop, and errors. Subclasses supply openCamera, startPreview, startRecording, stopRecording,
 * applyZoom, requestBitmapCapture and release, while zoom() checks a level before passing it to
 * applyZoom. getMovieDuration reads a finished file's length from its metadata.
 */
package com.draratro.smarttennissensor.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;

import com.draratro.smarttennissensor.camera.Yuv2Bitmap;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.IOException;

/**
 * Camera制御インターフェイス
 */
public abstract class CameraController {

    /**
     * States follow the order of the comments below, from opening through preview to recording;
     * the base class only stores the value and does not enforce any transition.
     */
    public enum CameraState {
        Uninitialized,				// 初期状態（何もなし）
        CameraOpenWait,			    // カメラOpenが完了していない状態
        CameraOpened,				// カメラがOpenできた状態
        StartPreview,			    // プレビュー開始中
        Preview,	              	// Preview中
        StartRecord,				// (録画開始シーケンス中）
        Recording,                  // 録画中
        EndRecord,                  // 録画終了中
    }

    /**
     * エラー種別。
     */
    public enum CameraErrorType {
        CameraError(false),			// カメラのエラーの意味
        FailedStartPreview(false),	// プレビュー失敗
        FailedStartRec(true),       // 録画失敗
        FailedRec(true),            // 録画中に失敗
        FailedStopRec(true),        // 録画の停止に失敗
        FailedZoom(false),	        // ズームの変更に失敗
        OtherError(false),			// 上記以外のエラーの場合
        ;

        /**
         * Only FailedStartRec, FailedRec and FailedStopRec are fatal; preview, zoom and general
         * camera errors are not.
         */
        boolean fatal;
        CameraErrorType(boolean fatal) {
            this.fatal = fatal;
        }
        public boolean isFatal() { return fatal; }
    }

    /**
     * Cameraからのイベント受け取りインタフェース
     */
    public interface CameraListener {
        void onCameraOpened();

        void onBitmapCaptured(Bitmap frame);

        void onZoomChanged(int zoom, int maxZoom);

        /**
         * 録画完了後の処理を行ってください。
         *
         * @param filePath ファイルパス
         * @param startTimeMs 録画開始時のTime(millis)
         * @param durationMs  録画の長さ(millis)
         * @param width  動画の幅
         * @param height 動画の高さ
         *
         */
        void onStopRecord(String filePath, long startTimeMs, long durationMs, int width, int height);

        void onStartRecord();

        void onPreviewStarted();

        void onCamcorderError(CameraErrorType errorType);
    }

    protected String outputPath;

    protected CameraInfo cameraInfo;

    protected SurfaceTexture surfaceTexture;

    protected int previewWidth;

    protected int previewHeight;

    protected CameraListener listener;

    /**
     * Starts as Uninitialized and is changed by subclasses through setState.
     */
    protected CameraState state = CameraState.Uninitialized;

    /**
     * Upper bound for the levels accepted by zoom(); starts at 9.
     */
    protected int maxZoom = 9;

    protected int zoomLevel = 0;

    /**
     * zoom() does nothing while this stays at or below zero, so an implementation has to set a
     * positive value before any level is applied.
     */
    protected float zoom = 0;

    protected Context context;

    protected Yuv2Bitmap yuvConverter;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    CameraController(Context context) {
        this.context = context;
        // Creating the converter initialises Yuv2Bitmap, which loads its native library the first
        // time; if the library is missing, constructing the controller fails here.
        this.yuvConverter = new Yuv2Bitmap();
    }

    /**
     * 録画されたファイルのlengthを取得する
     *
     * @param filePath ファイルパス
     * @return 録画されたファイルの長さ
     */
    protected long getMovieDuration(String filePath) {
        // Stays 0 when the file has no duration metadata; exceptions from setDataSource or
        // parseLong propagate, but the retriever is still released in the finally block.
        long duration = 0;
        {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (time != null) {
                    duration = Long.parseLong(time);
                }
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        AppLogger.logError("Camcorder", "[getMovieDuration] failed release.");
                    }
                }
            }
        }
        AppLogger.logDebug("Camcorder", "[getMovieDuration] duration:" + duration);
        return duration;
    }

    /**
     * カメラリスナーを設定
     *
     * @param listener カメラリスナー
     */
    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * カメラステータスを設定
     *
     * @param state カメラステータス
     */
    protected void setState(CameraState state) {
        this.state = state;
    }

    /**
     * プレビューを開始します
     *
     * @param width  フレーム幅
     * @param height フレーム高さ
     * @param fps    フレームレート
     */
    public abstract void startPreview(SurfaceTexture texture, int width, int height, int fps);

    /**
     * プレビューフレームを1枚取得し、onBitmapCapturedで通知します
     */
    public abstract void requestBitmapCapture();

    /**
     * 録画中に対して、Zoomレベルによるズームを行います
     *
     * @param zoomLevel ズームレベル
     */
    public void zoom(int zoomLevel) {
        AppLogger.logDebug("Camcorder", "[zoom] called zoomLevel=" + zoomLevel);
        // Out-of-range levels are ignored without any callback: with maxZoom 9, a level of 10 or
        // -1 returns here, and levels 0..9 reach applyZoom only when zoom is positive.
        if ((zoom <= 0) || ((zoomLevel < 0) || (zoomLevel > maxZoom))) {
            return;
        }
        applyZoom(zoomLevel);
    }

    /**
     * カメラを開きます
     *
     * @param info カメラ情報
     */
    public abstract void openCamera(CameraInfo info);

    /**
     * 録画を開始します
     *
     * @param savePath     保存先パス
     * @param rotation     画面の回転
     * @param bitsPerPixel 1ピクセルあたりのビット数
     * @param iFrameInterval Iフレーム間隔
     * @param fps          フレームレート
     */
    public abstract void startRecording(String savePath, int rotation, float bitsPerPixel, int iFrameInterval, float fps);

    /**
     * 録画を停止します
     */
    public abstract void stopRecording();

    /**
     * ズームレベルによるズームを適用します
     *
     * @param zoomLevel ズームレベル
     */
    protected abstract void applyZoom(int zoomLevel);

    /**
     * カメラを解放します
     */
    public abstract void release();

    /**
     * ズームレベルをリセットします
     */
    public void resetZoom() {
        // Only resets the stored level; no zoom is applied to the camera here.
        this.zoomLevel = 0;
    }

    /**
     * ズームレベルを取得します
     *
     * @return ズームレベル
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * カメラステータスを取得します
     *
     * @return カメラステータス
     */
    public CameraState getState() {
        return state;
    }

    /**
     * 録画時にサーフェステクスチャーを使う場合に指定します
     *
     * @param texture サーフェテクスチャ
     */
    public void setSurfaceTexture(SurfaceTexture texture) {
    }
}
