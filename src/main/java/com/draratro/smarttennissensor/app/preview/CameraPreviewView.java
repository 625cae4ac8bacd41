/*
 * Fits a camera preview TextureView so the video keeps its aspect ratio inside the view, and
 * rotates it when the display is in landscape. All of the correction goes into one Matrix pivoted
 * on the view centre and is applied with setTransform.
 */
package com.draratro.smarttennissensor.app.preview;

import android.content.Context;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.TextureView;

import com.draratro.smarttennissensor.camera2.CameraInfo;

public class CameraPreviewView extends TextureView {
    public CameraPreviewView(Context context) {
        super(context);
    }

    /**
     * ビデオの比率を変更する
     * <p>
     *     映像をビューにフィットさせる拡大率をビューの中心を原点として一度のアフィン変換で適用する。
     *     isConfiguration が true で画面が 90°/270° 回転している場合は、映像を回転して縦横の比率も補正する。
     * </p>
     *
     * @param videoResolution 映像の解像度
     * @param viewWidth ビューの幅
     * @param viewHeight ビューの高さ
     * @param displayRotation 画面の回転
     * @param isConfiguration 回転を適用するかどうか
     */
    public void applyVideoTransform(CameraInfo.Resolution videoResolution,
                                    float viewWidth, float viewHeight,
                                    int displayRotation, boolean isConfiguration) {

        // 表示する映像のサイズと原点を決める
        float cx = viewWidth / 2.0f;
        float cy = viewHeight / 2.0f;
        float scaleX;
        float scaleY;

        float videoWidth = videoResolution.getWidth();
        // fitRatio compares the aspect ratios of view and video: a 1920x1080 video in a 1080x1920
        // view gives 1080 × 0.5625 / 1920 ≈ 0.316, so the height is squeezed to 0.316; above 1 the
        // width shrinks instead.
        float fitRatio = videoResolution.getHeight() * (viewWidth / viewHeight) / videoWidth;
        if (fitRatio <= 1.0f) {
            scaleX = 1.0f;
            scaleY = fitRatio;
        } else {
            scaleX = 1.0f / fitRatio;
            scaleY = 1.0f;
        }

        Matrix m = new Matrix();
        if (isConfiguration) {
            if ((Surface.ROTATION_90 == displayRotation) ||
                    (Surface.ROTATION_270 == displayRotation)) {
                // 横向き。ひっくり返っている場合でも適応する
                float xyRatio = viewWidth / viewHeight;
                float yxRatio = viewHeight / viewWidth;
                // ROTATION_90 (value 1) gives -90 degrees and ROTATION_270 (value 3) gives 90;
                // after the turn, the axis ratios swap the view's width and height.
                int degrees = (displayRotation - 2) * 90;
                m.postRotate(degrees, cx, cy);
                scaleX *= xyRatio;
                scaleY *= yxRatio;
            }
        }
        m.postScale(scaleX, scaleY, cx, cy);
        setTransform(m);
        invalidate();
    }
}
