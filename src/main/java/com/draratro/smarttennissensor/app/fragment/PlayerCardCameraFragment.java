/*
 * Builds a screen that shows a square live camera preview under a stats overlay for one day, and
 * turns a captured photo into a square JPEG. onCreate loads that day's shot count, serve value and
 * calories, and onCreateView sizes the square preview area and fills the four overlay templates,
 * of which changeTemplate shows one. onResume opens the camera through configureCamera, which also
 * sets the flash button and the preview height, and onPause releases it. The center button takes
 * one picture. pictureCallback rotates and crops it using the sizes configureCamera stored, saves
 * it, and returns the file path and template type as the activity result before finishing.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.Country.CalorieUnit;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.PlayerCardCameraView;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.BaseLineTextView;
import com.draratro.smarttennissensor.view.parts.PlayerCardTotalShotCounterView;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * プレイヤーカード用の写真を撮影するフラグメント。
 */
public class PlayerCardCameraFragment extends Fragment {

    private static final String LOG_TAG = "PlayerCardCameraFragment";

    /**
     * Date parts are kept as the strings passed in the arguments and are parsed to int wherever a
     * number is needed.
     */
    private String mYear;
    private String mMonth;
    private String mDay;
    /**
     * Index of the visible overlay, 0 to 3; it is written by changeTemplate and sent back in the
     * result intent.
     */
    private int mSelectedTemplateType;
    private int mTotalShotCount;
    private double mServeSpeed;
    private int mCalories;
    /**
     * Localized medium date, built once in onCreate and shared by the total-shots, calorie and
     * summary templates.
     */
    private String mformatedDate;
    private DailySummary mDailyRecord;

    /**
     * -1 means no camera chosen yet; configureCamera then picks the back camera id, and the rotate
     * button switches between the front and back ids.
     */
    private int mCameraId = -1;

    private DisplayHelper mDisplayHelper;

    /**
     * カメラプレビュー画像の描画領域
     */
    private FrameLayout mImageView;
    /**
     * カメラプレビュー画像の幅
     */
    private int mImageViewSize;
    /**
     * カメラビューの高さ
     */
    private int mCameraViewHeight;
    /**
     * ディスプレイのサイズ(縦)
     */
    private int mDispHeight;

    /**
     * Guards against a second capture: it is cleared when the shutter is pressed and set again
     * only in onResume, and the rotate and flash buttons ignore taps while it is false.
     */
    private boolean mEnableTakePicture = true;


    private PlayerCardCameraView mCameraView;
    private ImageView mLeftButton;
    private ImageView mCenterButton;
    private ImageView mRightButton;
    private View mTotalShotViewContainer;
    private View mServeDataContainer;
    private View mCalorieDataContainer;
    private View mSummaryDataContainer;

    /**
     * Only these three flash modes are offered or cycled; getSupportedFlashModes filters the
     * camera's list down to them.
     */
    private static final String FLASH_MODE_AUTO = Camera.Parameters.FLASH_MODE_AUTO;
    private static final String FLASH_MODE_ON = Camera.Parameters.FLASH_MODE_ON;
    private static final String FLASH_MODE_OFF = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Shutter handler. It disables both the flag and the pressed view before starting capture, so
     * repeated taps cannot queue a second takePicture2 while the first is still running.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mEnableTakePicture) {
                mEnableTakePicture = false;
                view.setEnabled(false);
                mCameraView.takePicture2(pictureCallback);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(LOG_TAG, "called onCreate().");
        super.onCreate(savedInstanceState);

        // Year, Month and Day must be numeric strings: each one is passed to Integer.parseInt
        // below, which throws on null or non-numeric text.
        Bundle args = getArguments();
        mYear = args.getString("Year");
        mMonth = args.getString("Month");
        mDay = args.getString("Day");
        mSelectedTemplateType = args.getInt("KEY_TEMPLATE_TYPE");

        AppLogger.logDebug(LOG_TAG, "mYear:" + mYear);
        AppLogger.logDebug(LOG_TAG, "mMonth:" + mMonth);
        AppLogger.logDebug(LOG_TAG, "mDay:" + mDay);
        AppLogger.logDebug(LOG_TAG, "mSelectedTemplateType:" + mSelectedTemplateType);

        // All three stats are computed once here, before any view exists, so the overlay text
        // never changes while the screen is open.
        DataAccessManager dataManager = DataAccessManager.getInstance(getActivity());
        mDailyRecord = dataManager.getDailySummary(Integer.parseInt(mYear), Integer.parseInt(mMonth), Integer
                .parseInt(mDay));
        int totalShotCount = mDailyRecord.getShotCount(getActivity());

        mTotalShotCount = totalShotCount;

        double serveSpeed = dataManager.getAccumulatedValue(mYear, mMonth, mDay);
        mServeSpeed = serveSpeed;

        PlayerProfile profile = dataManager.getProfile();
        long duration = mDailyRecord.getPlayTime(getActivity());
        // Calories come from the profile weight and the day's play time, and the int cast drops
        // the fraction.
        int calories = (int) UnitConverter.calcCalories(
                profile.getWeight(), duration);
        mCalories = calories;


        AppLogger.logDebug(LOG_TAG, "mTotalShotCount:" + mTotalShotCount);
        AppLogger.logDebug(LOG_TAG, "mServeSpeed:" + mServeSpeed);
        AppLogger.logDebug(LOG_TAG, "mCalories:" + mCalories);
        mformatedDate = DateFormatter.formatMediumDate(getActivity(), Integer.parseInt(mYear),
                Integer.parseInt(mMonth),
                Integer.parseInt(mDay));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logDebug(LOG_TAG, "called onCreateView().");

        mDisplayHelper = new DisplayHelper(getActivity());

        // ディスプレイサイズの取得
        int dispWidth = mDisplayHelper.getDisplaySize().x;
        mDispHeight = mDisplayHelper.getDisplaySize().y;
        AppLogger.logDebug(LOG_TAG, "dispWidth:" + dispWidth);
        AppLogger.logDebug(LOG_TAG, "dispHeight:" + mDispHeight);


        // The preview square must fit below the action bar with room left for the control strip.
        // For example, a 1080x1920 display with a 168 px bar and a 400 px control height gives
        // 1920-168-400 = 1352, so the side is min(1080, 1352) = 1080.
        int actionBarHeight = getArguments().getInt("KEY_ACTIONBAR_HEIGHT", 0);
        AppLogger.logDebug(LOG_TAG, "getActionBarHeight() : " + actionBarHeight);
        int maxCameraViewHeight = mDispHeight - actionBarHeight
                - getResources().getDimensionPixelSize(R.dimen.playercard_control_min_height);

        AppLogger.logDebug(LOG_TAG, "maxCameraViewHeight : " + maxCameraViewHeight);
        mImageViewSize = Math.min(dispWidth, maxCameraViewHeight);
        AppLogger.logDebug(LOG_TAG, "ImageViewSize : " + mImageViewSize);

        View rootView = inflater.inflate(R.layout.playercard, null);

        // FrameLayoutのサイズを設定
        mImageView = (FrameLayout) rootView.findViewById(R.id.playercard_preview_conteiner);
        // The container is forced square; later crop math assumes the visible preview area is
        // mImageViewSize on each side.
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
        layoutParams.width = mImageViewSize;
        layoutParams.height = mImageViewSize;
        mImageView.setLayoutParams(layoutParams);

        View totalShotsContainer = rootView.findViewById(R.id.playercard_template_totalshots_container);
        mTotalShotViewContainer = totalShotsContainer;
        // Every template is filled now, even hidden ones, so changeTemplate only has to toggle
        // visibility.
        showTotalShots();

        View serveDataContainer = rootView.findViewById(R.id.playercard_template_serve_container);
        mServeDataContainer = serveDataContainer;
        showServeData();

        View caloryDataContainer = rootView.findViewById(R.id.playercard_template_calory_container);
        mCalorieDataContainer = caloryDataContainer;
        showCalories();

        View summaryDataContainer = rootView.findViewById(R.id.playercard_template_summary_container);
        mSummaryDataContainer = summaryDataContainer;
        showSummary();

        // The camera view is told the square width, display height, action bar height and current
        // rotation before any preview starts in onResume.
        mCameraView = (PlayerCardCameraView) rootView.findViewById(R.id.playercard_camera_view);
        mCameraView.setVisibility(View.VISIBLE);
        mCameraView.setImageViewWidth(mImageViewSize);
        mCameraView.setDispHeight(mDispHeight);
        mCameraView.setActionBarHeight(actionBarHeight);
        mCameraView.setDefaultRotationAngle(mDisplayHelper.getRotation());

        mLeftButton = (ImageView) rootView.findViewById(R.id.playercard_control_left_button);
        mLeftButton.setImageResource(R.drawable.playercard_camera_rotate_selector);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mEnableTakePicture) {
                    view.setEnabled(false);

                    AppLogger.logInfo(LOG_TAG, "rotation : " + getActivity().getWindowManager()
                            .getDefaultDisplay().getRotation());
                    // カメラを切り替える
                    mCameraId = (mCameraView.isBackCamera2(mCameraId)) ? mCameraView.getFrontCameraId()
                            : mCameraView.getBackCameraId();

                    // カメラの開始
                    configureCamera();

                    view.setEnabled(true);
                }
            }
        });

        mRightButton = (ImageView) rootView.findViewById(R.id.playercard_control_right_button);
        mRightButton.setImageResource(R.drawable.playercard_photo_flash_auto_selector);
        mRightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mEnableTakePicture) {
                    view.setEnabled(false);
                    // Moves to the next mode in the auto, on, off cycle, skipping modes the camera
                    // lacks, then applies it and updates the icon.
                    String flashMode = nextFlashMode(currentFlashMode());
                    applyFlashMode(flashMode);
                    view.setEnabled(true);
                }
            }
        });

        mCenterButton = (ImageView) rootView.findViewById(R.id.playercard_control_center_button);
        mCenterButton.setImageResource(R.drawable.playercard_photo_share_button_take_selector);
        mCenterButton.setOnClickListener(mOnClickListener);

        // Applies the template type from the arguments; this must come after all four containers
        // have been looked up above.
        changeTemplate(mSelectedTemplateType);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logDebug(LOG_TAG, "called onPause()");
        // The camera is released on every pause and reopened in onResume, so the preview state
        // never outlives the visible fragment.
        mCameraView.releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug(LOG_TAG, "called onResume()");

        // Reopens the camera, keeping the camera chosen before the pause, and allows capture
        // again.
        configureCamera();

        mEnableTakePicture = true;
    }

    /**
     * 指定されたテンプレートを表示する。
     *
     * @param type テンプレート種別
     */
    public void changeTemplate(int type) {
        AppLogger.logDebug(LOG_TAG, "[changeTemplate] called. templateType:" + type);

        // All four containers are hidden first so that exactly one is visible; a type outside 0 to
        // 3 leaves every template hidden.
        mSelectedTemplateType = type;

        mTotalShotViewContainer.setVisibility(View.GONE);
        mServeDataContainer.setVisibility(View.GONE);
        mCalorieDataContainer.setVisibility(View.GONE);
        mSummaryDataContainer.setVisibility(View.GONE);

        switch (type) {
        case 0:
            mTotalShotViewContainer.setVisibility(View.VISIBLE);
            break;

        case 1:
            mServeDataContainer.setVisibility(View.VISIBLE);
            break;

        case 2:
            mCalorieDataContainer.setVisibility(View.VISIBLE);
            break;

        case 3:
            mSummaryDataContainer.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }

    }

    /**
     * 画像をJPEGで保存し、保存先のパスを返す。保存に失敗した場合はnullを返す。
     */
    private String saveBitmap(Bitmap bitmap) {
        // The photo goes into a folder named after the app inside the shared public Pictures
        // directory. The folder is created on first use, and a failed mkdirs surfaces later as
        // FileNotFoundException.
        String pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name))
                .getAbsolutePath();
        File dir = new File(pictureDirectory);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        String saveFileName = AppPaths.createUniqueFileName(getActivity().getApplicationContext(),
                dir.getAbsolutePath(), ".jpg");

        File file = new File(dir, saveFileName);
        String saveFileFullPath = null;
        boolean isWriteSuccess = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Quality 100 keeps the maximum JPEG quality; compress returns false on failure, which
            // is handled the same way as a failure to open the file.
            isWriteSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        } catch (FileNotFoundException e) {
            AppLogger.logError(LOG_TAG, "FileNotFoundException. path:"
                    + file.getAbsolutePath());

        } finally {
            // The stream is closed on every path, including after compress fails; a close error is
            // only printed and does not change the result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!isWriteSuccess) {
            AppLogger.logError(LOG_TAG, "file write error. path:"
                    + file.getAbsolutePath());

        } else {
            // Scanning registers the new file so that gallery apps can list it; it is done only
            // when the write succeeded.
            MediaScannerConnection.scanFile(
                    getActivity().getApplicationContext(),
                    new String[] {
                            file.getAbsolutePath()
                    },
                    new String[] {
                            null
                    },
                    null);

            saveFileFullPath = file.getAbsolutePath();
        }

        // Null means the save failed; the caller still puts this value into the result intent.
        return saveFileFullPath;
    }

    /**
     * Turns the raw JPEG into a square, upright image that matches what the square preview showed,
     * then ends the activity with the result.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            AppLogger.logDebug(LOG_TAG, "called onPictureTaken().");

            // 画像の回転角度
            int prevAngle = mCameraView.getPreviewCorrectionAngle2(mCameraId);

            Matrix matrix = new Matrix();
            matrix.postRotate(prevAngle);

            if (!mCameraView.isBackCamera2(mCameraId)) {
                // フロントカメラの場合は左右反転し、
                // 角度を180度ずらす
                matrix.preScale(-1, 1);
                // The matrix already holds the original angle; only the crop choice uses this
                // shifted angle. For example, a front-camera correction of 270 rotates by 270 with
                // a mirror, but prevAngle becomes 90, so the crop starts at the origin.
                prevAngle = (prevAngle + 180) % 360;
            }

            AppLogger.logDebug(LOG_TAG, "prevAngle :" + prevAngle);

            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            AppLogger.logDebug(LOG_TAG, "bmp Width :" + bmp.getWidth());
            AppLogger.logDebug(LOG_TAG, "bmp Height:" + bmp.getHeight());

            // 切り出す正方形のサイズ
            int bmpEffectiveSize = 0;
            // At 90 or 270 the sensor image is turned sideways, so its height becomes the
            // on-screen width and gives the side of the square.
            boolean isOrientationEquals = prevAngle % 180 == 90;
            if (isOrientationEquals) { // 90度・270度回転の場合は縦横が入れ替わる
                bmpEffectiveSize = bmp.getHeight();

            } else {
                bmpEffectiveSize = bmp.getWidth();
            }

            AppLogger.logDebug(LOG_TAG, "imageSize :" + bmpEffectiveSize);


            // 画像のスケール
            double rate = (double) bmpEffectiveSize / mImageViewSize;

            AppLogger.logDebug(LOG_TAG, "imageScale :" + rate);

            AppLogger.logDebug(LOG_TAG, "ImageViewSize :" + mImageViewSize);
            AppLogger.logDebug(LOG_TAG, "mCameraViewHeight :" + mCameraViewHeight);

            int startX = 0;
            int startY = 0;


            // バック・前 共通
            switch (prevAngle) {
            // 回転なし
            case 0:
                break;
            // 時計回り90度回転
            case 90:
                break;
            // 時計回り180度回転
            case 180:
                startY = (int) ((mCameraViewHeight - mImageViewSize) * rate);
                break;
            // 時計回り270度回転
            case 270:
                startX = (int) ((mCameraViewHeight - mImageViewSize) * rate);
                break;

            default:
                break;
            }

            AppLogger.logDebug(LOG_TAG, "x : " + startX);
            AppLogger.logDebug(LOG_TAG, "y : " + startY);

            // Crops the square in unrotated picture coordinates and then applies the rotation and
            // mirror in the same call, with filtering enabled.
            Bitmap transformedImage = Bitmap.createBitmap(bmp, startX, startY,
                    bmpEffectiveSize, bmpEffectiveSize, matrix, true);

            // The full-size decoded image is no longer needed once the crop exists and is freed
            // right away.
            bmp.recycle();

            Intent intent = new Intent();
            intent.putExtra("KEY_TEMPLATE_TYPE", mSelectedTemplateType);

            String filePath = saveBitmap(transformedImage);
            intent.putExtra("KEY_CAMERA_IMAGE_PATH", filePath);
            // RESULT_OK is set even if saving failed; the caller then gets a null
            // KEY_CAMERA_IMAGE_PATH.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();

        }
    };

    /**
     * フラッシュモードを適用する。
     *
     * @param modeStr 適用するフラッシュモード
     */
    private void applyFlashMode(String modeStr) {
        // Starts from the auto icon, so a mode string that is not one of the three below is
        // treated as auto with the auto icon.
        int resId = R.drawable.playercard_photo_flash_auto_selector;
        List<String> suppoertedFlashModes = getSupportedFlashModes();
        if (suppoertedFlashModes == null) {
            AppLogger.logDebug(LOG_TAG, "suppoertedFlashModes == null");
        } else {
            AppLogger.logDebug(LOG_TAG, "suppoertedFlashModes : " + suppoertedFlashModes.toString());
        }


        // With no usable modes the flash button is hidden entirely and the camera's flash setting
        // is left untouched.
        if (suppoertedFlashModes == null || suppoertedFlashModes.isEmpty()) {
            mRightButton.setVisibility(View.GONE);
            return;
        }

        if (FLASH_MODE_AUTO.equals(modeStr)) {
            resId = R.drawable.playercard_photo_flash_auto_selector;

        } else if (FLASH_MODE_ON.equals(modeStr)) {
            resId = R.drawable.playercard_photo_flash_on_selector;

        } else if (FLASH_MODE_OFF.equals(modeStr)) {
            resId = R.drawable.playercard_photo_flash_off_selector;

        } else {
            modeStr = FLASH_MODE_AUTO;
        }

        // The mode is sent to the camera and shown on the button only if the camera supports it;
        // otherwise the button is hidden.
        if (suppoertedFlashModes.contains(modeStr)) {
            mCameraView.setFlashMode(modeStr);
            mRightButton.setImageResource(resId);
            mRightButton.setVisibility(View.VISIBLE);

        } else {
            mRightButton.setVisibility(View.GONE);
        }
    }


    /**
     * auto -> on -> off -> auto の順に次のフラッシュモードを返す。
     *
     * @param mode 現在のフラッシュモード
     * @return 次のフラッシュモード
     */
    private String nextFlashMode(String mode) {
        // Null or unknown input falls through to on.
        String nextMode = FLASH_MODE_ON;

        if (FLASH_MODE_AUTO.equals(mode)) {
            nextMode = FLASH_MODE_ON;

        } else if (FLASH_MODE_ON.equals(mode)) {
            nextMode = FLASH_MODE_OFF;

        } else if (FLASH_MODE_OFF.equals(mode)) {
            nextMode = FLASH_MODE_AUTO;

        }

        List<String> suppotedFlashModes = getSupportedFlashModes();
        // An empty list means nothing can be checked, so the computed mode is returned as is.
        // Otherwise unsupported modes are skipped by recursion. Because the list holds only auto,
        // on or off, a non-empty list is reached within three steps: with only off supported, auto
        // goes to on and then to off.
        if (suppotedFlashModes.isEmpty() || suppotedFlashModes.contains(nextMode)) {
            return nextMode;
        }

        return nextFlashMode(nextMode);
    }

    /**
     * カメラの設定。
     */
    private void configureCamera() {

        // The back camera is the default for the first start; later calls keep whatever the rotate
        // button chose.
        if (mCameraId == -1) {
            mCameraId = mCameraView.getBackCameraId();
        }

        // If the preview cannot start, the dialog ends the screen. The flash and layout setup
        // below is skipped, and mCameraViewHeight keeps its earlier value.
        if (!mCameraView.startPreview2(mCameraId)) {
            showNoCameraDialog();
            return;
        }

        // ボタンの設定
        updateRotateButton();

        // A camera reporting no flash mode is treated as auto.
        String flashMode = currentFlashMode();
        if (null == flashMode) {
            flashMode = FLASH_MODE_AUTO;
        }
        applyFlashMode(flashMode);

        // プレビューサイズを取得
        int width = mCameraView.getPreviewWidth();
        int height = mCameraView.getPreviewHeight();

        AppLogger.logDebug(LOG_TAG, "cameraSettingWidth: " + width);
        AppLogger.logDebug(LOG_TAG, "cameraSettingHeight: " + height);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCameraView.getLayoutParams();

        AppLogger.logDebug(LOG_TAG, "cameraViewWidth : " + mImageViewSize);

        params.width = mImageViewSize;

        // The view width is fixed to the square side and its height follows the preview aspect,
        // width over height. For example, a 1920x1080 preview on a 1080 px square gives 1920 px,
        // so the extra 840 px lies outside the visible square and is what the crop offset in
        // pictureCallback accounts for.
        double scale = (double) width / height;
        mCameraViewHeight = (int) (scale * mImageViewSize);

        AppLogger.logDebug(LOG_TAG, "cameraViewHeight : " + mCameraViewHeight);

        params.height = mCameraViewHeight;

        // カメラビューのサイズを設定
        mCameraView.setLayoutParams(params);

    }


    /**
     * カメラがなかった場合にダイアログを表示する。
     */
    private void showNoCameraDialog() {

        // Back cannot dismiss the dialog, so OK is the only exit, and it finishes the activity.
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(getResources().getString(R.string.video_not_use_camera));
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setBackCancelable(false);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onCancelled() {
                // do nothing.
            }

            @Override
            public void onNegativeClick() {
                // do nothing.
            }

            @Override
            public void onPositiveClick() {
                getActivity().finish();
            }
        });

        dialog.showDialog(getActivity().getSupportFragmentManager());
    }

    /**
     * Reads the mode directly from the camera view, so the value reflects the camera actually open
     * at the time.
     */
    private String currentFlashMode() {
        return mCameraView.getFlashMode();
    }

    /**
     * Never returns null: the result is the reported modes narrowed to auto, on and off in that
     * fixed order, or an empty list when the camera reports none.
     */
    private List<String> getSupportedFlashModes() {

        AppLogger.logDebug(LOG_TAG, "called getSuportedFlashModes()");

        List<String> modes = new ArrayList<String>();
        List<String> suportedFlashModes = mCameraView.getSuportedFlashMode();
        if (suportedFlashModes != null) {
            if (suportedFlashModes.contains(FLASH_MODE_AUTO)) {
                modes.add(FLASH_MODE_AUTO);
            }
            if (suportedFlashModes.contains(FLASH_MODE_ON)) {
                modes.add(FLASH_MODE_ON);
            }
            if (suportedFlashModes.contains(FLASH_MODE_OFF)) {
                modes.add(FLASH_MODE_OFF);
            }
        }
        return modes;
    }

    private void updateRotateButton() {
        // The rotate button is shown only when hasBackCamera is true, and this is checked again
        // after each camera switch.
        int visibility = mCameraView.hasBackCamera() ? View.VISIBLE : View.GONE;
        mLeftButton.setVisibility(visibility);
    }

    /**
     * トータルショット数の表示を変更する。
     */
    private void showTotalShots() {
        ((AriakeTextView) mTotalShotViewContainer.findViewById(R.id.playercard_totalshots_date_text)).setText(mformatedDate);

        String totalShotCount = String.valueOf(mTotalShotCount);

        // The cases fall through on purpose, so an N-digit count fills every counter from the Nth
        // digit down to the ones digit. For example, 1234 has length 4 and sets thousand=1,
        // hundred=2, ten=3, one=4. Counts with more than five digits hit default and set no
        // counter.
        switch (String.valueOf(mTotalShotCount).length()) {

        case 5:
            PlayerCardTotalShotCounterView maxUnitText = (PlayerCardTotalShotCounterView) mTotalShotViewContainer
                    .findViewById(R.id.playercard_totalshots_counter_ten_thousand_digit);
            maxUnitText.setVisibility(View.VISIBLE);
            maxUnitText.setCount(totalShotCount.charAt(totalShotCount.length() - 5));

        case 4:
            PlayerCardTotalShotCounterView upTenThousandUnitText = (PlayerCardTotalShotCounterView) mTotalShotViewContainer
                    .findViewById(R.id.playercard_totalshots_counter_thousand_digit);
            upTenThousandUnitText.setVisibility(View.VISIBLE);
            upTenThousandUnitText.setCount(totalShotCount.charAt(totalShotCount.length() - 4));

        case 3:
            PlayerCardTotalShotCounterView upThousandUnitText = (PlayerCardTotalShotCounterView) mTotalShotViewContainer
                    .findViewById(R.id.playercard_totalshots_counter_hundred_digit);
            upThousandUnitText.setVisibility(View.VISIBLE);
            upThousandUnitText.setCount(totalShotCount.charAt(totalShotCount.length() - 3));

        case 2:
            PlayerCardTotalShotCounterView upHundredUnitText = (PlayerCardTotalShotCounterView) mTotalShotViewContainer
                    .findViewById(R.id.playercard_totalshots_counter_tenth_digit);
            upHundredUnitText.setVisibility(View.VISIBLE);
            upHundredUnitText.setCount(totalShotCount.charAt(totalShotCount.length() - 2));

        case 1:
            PlayerCardTotalShotCounterView upTenUnitText = (PlayerCardTotalShotCounterView) mTotalShotViewContainer
                    .findViewById(R.id.playercard_totalshots_counter_one_digit);
            // The ones counter gets its digit but no visibility change here, unlike the higher
            // counters.
            upTenUnitText.setCount(totalShotCount.charAt(totalShotCount.length() - 1));
            break;

        default:
            break;
        }
    }

    /**
     * サーブ情報の表示を変更する。
     */
    private void showServeData() {

        String year = String.valueOf(mYear);
        // The month is shown as a localized name, while the day and year are shown as their raw
        // argument strings.
        String month = DateFormatter.getMonthName(getActivity(), Integer.parseInt(mMonth));
        String day = mDay;

        ((AriakeTextView) mServeDataContainer.findViewById(R.id.playercard_serve_date_month_text)).setText(month);
        ((AriakeTextView) mServeDataContainer.findViewById(R.id.playercard_serve_date_day_text)).setText(day);
        ((AriakeTextView) mServeDataContainer.findViewById(R.id.playercard_serve_date_year_text)).setText(year);

        // 単位
        String speedUnit = ShotDataUtil.getSpeedUnitLabel(getActivity());
        ((AriakeTextView) mServeDataContainer.findViewById(R.id.playercard_serve_data_unit_text)).setText(speedUnit);

        // アキュムレイトバリュー
        double serveSpeed = ShotDataUtil.isMphUnit(getActivity())
                ? ShotDataUtil.kmToMiles(mServeSpeed) : mServeSpeed;
        ((AriakeTextView) mServeDataContainer.findViewById(R.id.playercard_serve_data_text))
                .setText(String.format("%1.0f", serveSpeed));

        ((RelativeLayout) mServeDataContainer.findViewById(R.id.playercard_serve_data_container))
                .setRotation(270);
    }

    /**
     * カロリー情報の表示を変更する。
     */
    private void showCalories() {
        ((AriakeTextView) mCalorieDataContainer.findViewById(R.id.playercard_calory_date_text)).setText(mformatedDate);
        ((BaseLineTextView) mCalorieDataContainer.findViewById(R.id.playercard_calory_data_text))
                .setText(String.valueOf(mCalories));

        BaseLineTextView valueUnitText = (BaseLineTextView) mCalorieDataContainer
                .findViewById(R.id.playercard_calory_unit_text);

        // When no calorie unit has been saved, the preference defaults to K_CAL; the K_CAL setting
        // maps to common_cal_unit and any other setting maps to common_large_cal_unit.
        if (CalorieUnit.K_CAL.name().equals(
                AppPreferences.getStringPref(
                        getActivity(),
                        PreferenceKey.PreferencesUnitOfCalorie,
                        CalorieUnit.K_CAL.name()))) {
            valueUnitText.setText(R.string.common_cal_unit);

        } else {
            valueUnitText.setText(R.string.common_large_cal_unit);
        }
    }

    /**
     * サマリー表示を更新する。
     */
    private void showSummary() {
        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_date_text)).setText(mformatedDate);

        // The summary repeats the three values from the other templates and uses the same unit
        // rules, with a leading space before each unit label.
        String totalParamValue = String.valueOf(mTotalShotCount);
        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_total_param))
                .setText(totalParamValue);

        double serveSpeed = ShotDataUtil.isMphUnit(getActivity())
                ? ShotDataUtil.kmToMiles(mServeSpeed) : mServeSpeed;
        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_serve_param))
                .setText(String.format("%1.0f", serveSpeed));
        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_serve_param_unit))
                .setText(" " + ShotDataUtil.getSpeedUnitLabel(getActivity()));

        String serveUnitValueString = String.valueOf(mCalories);
        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_calorie_param))
                .setText(serveUnitValueString);

        // Starts with a space so the unit stays apart from the number when it is shown next to the
        // value.
        String caloriesParamUnit = " ";
        if (CalorieUnit.K_CAL.name().equals(
                AppPreferences.getStringPref(
                        getActivity(),
                        PreferenceKey.PreferencesUnitOfCalorie,
                        CalorieUnit.K_CAL.name()))) {
            caloriesParamUnit += getString(R.string.common_cal_unit);

        } else {
            caloriesParamUnit += getString(R.string.common_large_cal_unit);
        }

        ((AriakeTextView) mSummaryDataContainer.findViewById(R.id.playercard_summary_calorie_param_unit))
                .setText(caloriesParamUnit);
    }
}
