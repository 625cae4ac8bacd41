/*
 * Shows video in a TextureView at its own aspect ratio and lets the user pinch-zoom (1x to 4x) and
 * drag it, all through one transform matrix. On the first size change, the view's size is fixed
 * and fit scales are computed from the view and content aspect ratios. That is why setContentSize
 * must come before layout. Touches go to the scale detector first, and to the scroll detector only
 * when no pinch is in progress. Both paths update scale or translation and then call
 * applyTransform to rebuild the matrix.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.util.AppLogger;

/**
 * TextureViewを拡大・縮小可能およびドラッグ・スクロール可能なビューにするクラス
 */
public class ZoomableTextureView extends TextureView {

	private Context context;

	/** タッチ操作でのズーム率 */
	private float scale = 1.0f;

	/** 横方向にフィットさせるためのズーム率 */
	private float fitScaleX = 1.0f;

	/** 縦方向にフィットさせるためのズーム率 */
	private float fitScaleY = 1.0f;

	/** ビューの横幅 */
	private float viewWidth = 0f;

	/** ビューの縦幅 */
	private float viewHeight = 0f;

	/** 映像の横幅 */
	private float contentWidth = 0f;

	/** 映像の縦幅 */
	private float contentHeight = 0f;

	/** ビューの下方にある操作エリアの高さ */
	private float bottomAreaHeight = 0f;

	/** 横方向で微調整するための移動値 */
	private float translateX = 0f;

	/** 縦方向で微調整するための移動値 */
	private float translateY = 0f;

	/** 中心点x座標 */
	private float centerX = 0;

	/** 中心点y座標 */
	private float centerY = 0;

	/** スケールジェスチャー（ズーム・パン） */
	private ScaleGestureDetector scaleDetector;

	/** スクロールジェスチャー */
	private GestureDetector gestureDetector;

	public ZoomableTextureView(Context context) {
		this(context, null);
	}

	public ZoomableTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		initGestureDetector();
		initScaleDetector();
	}

	/**
	 * スクロールした際に移動位置を補正し、移動をセットする。
	 *
	 * @param distanceX スクロールしたx方向の移動距離
	 * @param distanceY スクロールしたy方向の移動距離
	 */
	private void setMovePoint(float distanceX, float distanceY) {
		AppLogger.logDebug("ZoomableTextureView", "[setMovePoint] called. distanceX:" + distanceX + ", distanceY:" + distanceY);
		// The scroll distances are the previous position minus the current one, so they are
		// subtracted to make the content follow the finger.
		float newTranslateX = translateX - distanceX;
		float newTranslateY = translateY - distanceY;

		float scaleWidth = viewWidth * fitScaleX * scale;
		float scaleHeight = viewHeight * fitScaleY * scale;

		// A negative margin means the scaled content is larger than the view, spilling over both
		// sides of it.
		float marginLeft = (viewWidth - scaleWidth) / 2;
		float marginTop = (viewHeight - scaleHeight) / 2;
		// 画面端にきた際に中央にスクロールしすぎないようにするため拡大・縮小比率に応じてスクロールする幅を拡大・縮小する
		if (newTranslateX < viewWidth * 0.25f - scaleWidth - marginLeft) translateX = viewWidth * 0.25f - scaleWidth - marginLeft;
		else if (newTranslateX > viewWidth * 0.75f - marginLeft) translateX = viewWidth * 0.75f - marginLeft;
		else translateX = newTranslateX;

		// These bounds keep the content's far edge at or beyond a quarter of the view and its near
		// edge at or before three quarters. With width 1000, fit 1 and scale 2, the scaled width
		// is 2000 and the margin is -500, so translateX stays within -1250 to 1250.
		if (newTranslateY < viewHeight * 0.25f - scaleHeight - marginTop) translateY = viewHeight * 0.25f - scaleHeight - marginTop;
		else if (newTranslateY > viewHeight * 0.75f - marginTop) translateY = viewHeight * 0.75f - marginTop;
		else translateY = newTranslateY;
	}

	// スクロールを検知
	protected void initGestureDetector() {
		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				AppLogger.logDebug("ZoomableTextureView", "[onDown] called.");
				// Returning true from onDown is what lets GestureDetector go on to report scroll
				// events for this touch.
				return true;
			}

			@Override
			public void onShowPress(MotionEvent arg0) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				setMovePoint(distanceX, distanceY);
				applyTransform();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				AppLogger.logDebug("ZoomableTextureView", "[onFling] called. velocityX:" + velocityX + ", velocityY:" + velocityY);
				// Flings are ignored, so panning has no momentum.
				return false;
			}
		});
	}

	/**
	 * 映像サイズを設定する。
	 * @param contentWidth 映像の幅
	 * @param contentHeight 映像の高さ
	 */
	public void setContentSize(int contentWidth, int contentHeight) {
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
	}

	// ピンチイン・ピンチアウトを検知
	protected void initScaleDetector() {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				AppLogger.logDebug("ZoomableTextureView", "[onScale] called.");
				float newScale = scale * detector.getScaleFactor();

				if (newScale < 1.0f) newScale = 1.0f;
				else if (newScale > 4.0f) newScale = 4.0f;
				scale = newScale;

				// Applying a zero move clamps the current translation again against the new scaled
				// size.
				setMovePoint(0, 0);
				applyTransform();
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		});
	}

	/**
	 * ScaleDetector / GestureDetectorと連動して、実際にTextureView上で動かす
	 */
	public void applyTransform() {
		AppLogger.logDebug("ZoomableTextureView", "mCenterPointX:" + centerX + ", mCenterPointY:" + centerY);
		Matrix matrix = new Matrix();
		// 横幅にフィットさせるための補正
		matrix.postScale(fitScaleX * scale, fitScaleY * scale, centerX, centerY);
		// 横スクロールなどの補正
		matrix.postTranslate(translateX, translateY);

		setTransform(matrix);
		invalidate();
	}

	// 初回で各種準備
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		AppLogger.logDebug("ZoomableTextureView", "[onSizeChanged] called. w:" + w + ", h:" + h + ", oldw:" + oldw + ", oldh:" + oldh );

		// Runs only while both stored sizes are 0, so later size changes keep the first
		// measurements.
		if (viewWidth == 0 && viewHeight == 0) {
			viewWidth = w;
			viewHeight = h;

			// 画像のアスペクト比を維持しつつユーザー画像表示エリアを画面一杯にするため、vertical / horizontalより大きい方でScale
			float shotAreaHeight = getResources().getDimension(R.dimen.playback_compare_shot_area_height);
			float seekAreaHeight = getResources().getDimension(R.dimen.playback_compare_seek_area_height);
			AppLogger.logDebug("ZoomableTextureView", "[onSizeChanged] called. shotAreaHeight:" + shotAreaHeight + ", seekAreaHeight:" + seekAreaHeight);
			bottomAreaHeight = shotAreaHeight + seekAreaHeight;

			centerX = viewWidth / 2;
			centerY = viewHeight / 2;

			// 下方にある操作エリアの分、縦方向を中央にするため補正
			translateY -= bottomAreaHeight / 2;

			// TextureView自体のアスペクト比と、映像自体のアスペクト比の差分を計算
			float viewToContentScale = (viewWidth / viewHeight) * contentHeight / contentWidth;
			if (viewToContentScale <= 1.0) {
				fitScaleX = 1.0f;
				fitScaleY = viewToContentScale;
			} else{
				fitScaleX = 1 / viewToContentScale;
				fitScaleY = 1.0f;
			}

			applyTransform();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		AppLogger.logDebug("ZoomableTextureView", "[onTouchEvent] called. mScaleDetector.isInProgress()=" + scaleDetector.isInProgress());
		// Scrolling is skipped during a pinch, so moving two fingers does not also pan the
		// content.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}

		// Every touch is consumed, so parent views never receive it.
		return true;
	}


}
