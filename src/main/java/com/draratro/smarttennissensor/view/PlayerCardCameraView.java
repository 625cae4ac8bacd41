/*
 * Wraps the legacy android.hardware.Camera in a SurfaceView that shows its preview. The
 * constructors record the back and front camera ids and their sensor orientations. startPreview2
 * releases any open camera, then opens the requested one onto the surface. It picks a size offered
 * both for preview and for pictures that fits the display values given to setImageViewWidth,
 * setDispHeight and setActionBarHeight, then applies focus, flash and display rotation. Those
 * setters and setDefaultRotationAngle must be called before the preview starts. takePicture2,
 * setFlashMode and getSuportedFlashMode need an opened camera.
 */
package com.draratro.smarttennissensor.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.IOException;
import java.util.List;

public class PlayerCardCameraView extends SurfaceView implements SurfaceHolder.Callback{
	private Camera camera;
	private int cameraId =-1;
	private int backCameraId = -1;
	private int frontCameraId = -1;
	private boolean previewing = false;
	/**
	 * Maps a camera id to its sensor orientation in degrees. SparseIntArray.get returns 0 for an
	 * id that was never stored.
	 */
	private SparseIntArray cameraOrientations = new SparseIntArray();
	/**
	 * Held in degrees, since setDefaultRotationAngle multiplies its argument by 90.
	 */
	private int defaultRotation = 0;

	private String flashMode;
	private int previewWidth;
	private int previewHeight;
	private int pictureWidth;

	/**
	 * Display measurements in pixels used only for choosing the preview size; they stay 0 until
	 * their setters are called.
	 */
	double displayHeight;
	double displayWidth;
	double actionBarHeight;

	private static final String TAG = "PlayerCardCameraView";

	private PlayerCardCameraView(Context context) {
		super(context);
		initCameras();
	}

	public PlayerCardCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCameras();
	}

	public PlayerCardCameraView(Context context, AttributeSet attrs,
			int defStyleAttr){
		super(context, attrs, defStyleAttr);
		initCameras();
	}

	/**
	 * カメラの各種設定を行う。プレビューサイズの調整、フォーカスの調整など。
	 * @param cameraId カメラID
	 */
	private void initCameraParams2(int cameraId) {
		AppLogger.logDebug(TAG, "called initCameraParams(), cameraId : " + cameraId);
		final Camera.Parameters params = camera.getParameters();
		Camera.Size previewSize = null;

		// プレビューサイズと写真フルサイズを合わせるため、サイズを算出
		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
		// Only sizes present in both lists are considered. A later match replaces the current
		// choice only if it is strictly wider, so the widest size passing the height checks wins.
		for (Camera.Size preview : previewSizes) {
			for (Camera.Size picture : pictureSizes) {
				if (preview.width != picture.width || preview.height != picture.height) {
					continue;
				}

				if (previewSize != null && previewSize.width >= preview.width) {
					continue;
				}

				// The height the preview would take if scaled to displayWidth, with the size's
				// width lying along the screen's height. For 1280x720 and displayWidth 1080, this
				// is 1.78*1080 = 1920. It must be at least displayWidth plus actionBarHeight (1248
				// with a 168 bar) and no more than displayHeight.
				int previewScreenHeightLayout = (int) ((double)preview.width / preview.height * displayWidth);
				if(previewScreenHeightLayout  < displayWidth + actionBarHeight) {
					continue;
				}

				if(previewScreenHeightLayout > displayHeight) {
					continue;
				}

				previewWidth = preview.width;
				previewHeight = preview.height;
				// The picture width reported to callers is the shorter side of the chosen size,
				// for example 720 for 1280x720.
				pictureWidth = Math.min(preview.width, preview.height);
				previewSize = preview;
			}
		}
		// When no size passes, the camera keeps its own default sizes, and the preview and picture
		// fields keep their earlier values, 0 at first.
		if (previewSize != null) {
			AppLogger.logDebug(TAG, "previewSize.width : " + previewSize.width);
			AppLogger.logDebug(TAG, "previewSize.height : " + previewSize.height);
			params.setPictureSize(previewSize.width, previewSize.height);
			params.setPreviewSize(previewSize.width, previewSize.height);
		}

		// ContinuousPicture設定
		List<String> supportedFocusModes = params.getSupportedFocusModes();
		if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// フラッシュモードの設定(指定なければデフォルト設定)
		List<String> supportedFlashModes = params.getSupportedFlashModes();
		// A flash mode is applied only if one was set earlier through setFlashMode and this camera
		// supports it.
		if(flashMode != null && supportedFlashModes != null && supportedFlashModes.contains(flashMode)) {
			params.setFlashMode(flashMode);
		}
		camera.setParameters(params);
		camera.setDisplayOrientation(getPreviewCorrectionAngle2(cameraId));
	}

	public void initCameras(){
		AppLogger.logDebug(TAG, "called init()");

		getHolder().addCallback(this);

		int numberOfCameras = Camera.getNumberOfCameras();

		// If there are several cameras facing the same way, the last id seen for that facing is
		// kept. Cameras facing any other way are not recorded.
		for(int i=0; i< numberOfCameras; i++){
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, camInfo);
			int orientation = camInfo.orientation;
			AppLogger.logDebug(TAG, "cameraId : " + i + ", orientation : " + orientation);
			switch(camInfo.facing) {
			case Camera.CameraInfo.CAMERA_FACING_BACK:
				AppLogger.logDebug(TAG, "BACK Camera ID:" + i);
				backCameraId = i;
				cameraOrientations.put(i, orientation);

				break;
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				AppLogger.logDebug(TAG, "Front Camera ID:" + i);
				frontCameraId = i;
				cameraOrientations.put(i, orientation);
				break;
			}

		}
	}
	/**
	 *  シャッター開放を行う。
	 */
	public void takePicture2(Camera.PictureCallback pictureCallback) {
		AppLogger.logDebug(TAG, "called takePicture()");
		Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
			}
		};
		// The JPEG data goes to pictureCallback; the raw-data callback is left null.
		camera.takePicture(shutterCallback, null, pictureCallback);
	}

	/**
	 * 指定したカメラIDから背面カメラかどうか判定する。
	 * @param cameraId カメラID
	 * @return 背面カメラの場合true
	 */
	public boolean isBackCamera2(int cameraId) {
		AppLogger.logDebug(TAG, "called isBackCamera(), cameraId : " + cameraId);
		boolean isBackCamera = cameraId == backCameraId;
		AppLogger.logDebug(TAG, "isBackCamera : " + isBackCamera);
		return isBackCamera;
	}

	/**
	 * 背面カメラが存在するかどうか判定する。
	 * @return 背面カメラが存在する場合true
	 */
	public boolean hasBackCamera() {
		AppLogger.logDebug(TAG, "called existFrontCamera()");
		// -1 is the value that remains when the scan in initCameras found no back camera.
		return backCameraId != -1;
	}

	/**
	 * カメラのプレビューを起動する。
	 * @param cameraId カメラID
	 * @return プレビュー起動に成功した場合はtrue,失敗した場合はfalse
	 */
	public boolean startPreview2(int cameraId) {
		AppLogger.logDebug(TAG, "called startPreview(), cameraId : " + cameraId);
		// The previous camera is released first, so only one device is held at a time.
		releaseCamera();

		// Stored before opening, so a later surfaceCreated reopens this same camera.
		this.cameraId = cameraId;

		try{
			camera = Camera.open(cameraId);
			// The preview display is attached before the parameters are set and the preview is
			// started.
			camera.setPreviewDisplay(getHolder());
			initCameraParams2(cameraId);
			camera.startPreview();
			previewing = true;
			return true;
		}catch(RuntimeException e){
			e.printStackTrace();
			AppLogger.logError(TAG, "failed open camera :" + e);
		}catch(IOException e){
			e.printStackTrace();
			AppLogger.logError(TAG, "startPreview Error:" + e);
		}
		return false;
	}

	/**
	 * プレビュー画像を補正するための傾きを取得
	 *
	 * @param cameraId カメラID
	 * @return 補正角度（底面方向を0度とし、プラス方向）
	 */
	public int getPreviewCorrectionAngle2(int cameraId) {
		AppLogger.logDebug(TAG, "called getPreviewCorrectionAngle(), cameraId : " + cameraId);
		final int displayOrientation = cameraOrientations.get(cameraId);
		final int previewCorrectionAngle;
		if (isBackCamera2(cameraId)) {
			// For a back camera the angle is (sensor - rotation) mod 360: sensor 90 gives 90 at
			// rotation 0 and 0 at rotation 90. For a front camera the sum is mirrored: sensor 270
			// at rotation 0 gives (360-270) % 360 = 90.
			previewCorrectionAngle = (displayOrientation - defaultRotation + 360) % 360;
		} else {
			previewCorrectionAngle = (360 - (displayOrientation + defaultRotation) % 360) % 360;
		}

		AppLogger.logDebug(TAG, "previewCorrectionAngle : " + previewCorrectionAngle);

		return previewCorrectionAngle;
	}

	/**
	 * プレビューを終了する。
	 */
	public void stopPreview() {
		// The flag makes repeated calls harmless, and releaseCamera relies on this.
		if(previewing && camera !=null){
			camera.stopPreview();
		}
		previewing = false;
	}

	/**
	 * カメラを解放する。
	 */
	public void releaseCamera(){
		stopPreview();
		if(camera != null){
			camera.release();
			camera = null;
		}
	}

	/**
	 * 背面カメラIDを取得する。
	 * @return 背面カメラID
	 */
	public int getBackCameraId() {
		AppLogger.logDebug(TAG, "called getBackCameraId()");
		return backCameraId;
	}

	/**
	 * フラッシュモード文字列を取得する。
	 * @return フラッシュモード
	 */
	public String getFlashMode() {
		return flashMode;
	}

	/**
	 * 前面カメラIDを取得する。
	 * @return 前面カメラID
	 */
	public int getFrontCameraId() {
		AppLogger.logDebug(TAG, "called getFrontCameraId()");
		return frontCameraId;
	}

	/**
	 * 写真サイズを取得する
	 * @return 写真サイズ
	 */
	public int getPictureWidth() {
		return pictureWidth;
	}

	/**
	 * プレビューサイズ（高さ）を取得する
	 * @return プレビューサイズ（高さ）
	 */
	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * プレビューサイズ（幅）を取得する
	 * @return プレビューサイズ（幅）
	 */
	public int getPreviewWidth() {
		return previewWidth;
	}

	/**
	 * サポート対象のフラッシュモードを取得する。
	 * @return サポート対象フラッシュモード
	 */
	public List<String> getSuportedFlashMode(){
		AppLogger.logDebug(TAG, "called getSuportedFlashMode()");
		return camera.getParameters().getSupportedFlashModes();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		AppLogger.logDebug(TAG, "called onLayout()");
	}

	public void setActionBarHeight(int height) {
		AppLogger.logInfo(TAG, "called setDispHeight() :" + height);
		this.actionBarHeight = height;
	}

	/**
	 * カメラデフォルト向きを置き換える。
	 * @param defaultRotation カメラデフォルト向き
	 */
	public void setDefaultRotationAngle(int defaultRotation) {
		AppLogger.logDebug(TAG, "called setDefaultRotationAngle(), defaultRotation : " + defaultRotation);
		// The argument is counted in quarter turns; for example, 2 becomes 180 degrees.
		this.defaultRotation = defaultRotation * 90;
	}

	public void setDispHeight(int height) {
		AppLogger.logInfo(TAG, "called setDispHeight() :" + height);
		this.displayHeight = height;
	}

	/**
	 * フラッシュモードを指定する。
	 * @param flashMode フラッシュモード
	 */
	public void setFlashMode(String flashMode) {
		AppLogger.logDebug(TAG, "called setFlashMode() : " + flashMode);
		// Changes the open camera at once and also stores the mode, so initCameraParams2 applies
		// it again on the next preview start.
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(flashMode);
		camera.setParameters(params);
		this.flashMode = flashMode;
	}

	public void setImageViewWidth(int width) {
		AppLogger.logInfo(TAG, "called setDispWidth :" + width);
		this.displayWidth = width;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		AppLogger.logDebug(TAG, "called surfaceChanged()");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLogger.logDebug(TAG, "called surfaceCreated()");
		// The preview starts automatically once the surface exists, using the id last given to
		// startPreview2.
		startPreview2(cameraId);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLogger.logDebug(TAG, "called surfaceDestroyed()");
	}
}
