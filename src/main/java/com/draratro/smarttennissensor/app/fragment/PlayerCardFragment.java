/*
 * Shows a shareable player card for one chosen day and saves it as a JPEG. onCreate reads the
 * Year, Month and Day arguments and loads that day's shot count, serve speed and calories.
 * onCreateView then sizes a square preview area and fills four template containers from those
 * fields, so onCreate must run first. Callers pick one visible template with selectTemplate and
 * can swap the background via setPreviewImage or showDefaultImage. The share button snapshots the
 * square container to a JPEG, has the media scanner index it and passes its URI to the attached
 * activity. The public methods all touch views, so they need onCreateView to have run.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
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
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.Country.CalorieUnit;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.BaseLineTextView;
import com.draratro.smarttennissensor.view.parts.PlayerCardTotalShotCounterView;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Player card fragment class.
 * 
 */
public class PlayerCardFragment extends Fragment {

    /** Tag. */
    private static final String TAG = "PlayerCardFragment";

    /** Listener for PlayerCard. */
    private PlayerCardListener listener;

    /** Interface for PlayerCard. */
    public interface PlayerCardListener {
        /**
         * Called when the left button is clicked.
         */
        void onLeftButtonClick();

        /**
         * Called when the right button is clicked.
         */
        void onRightButtonClick();

        /**
         * Called when the photo is saved.
         * 
         * @param url URI of the saved photo.
         */
        void onPhotoSaved(Uri url);
    }

    /**
     * Guards the share button against repeated saves. The first click clears it, and only onResume
     * sets it again, so a single resume allows one capture.
     */
    private boolean photoClickEnabled = true;

    /* 選択した年 */
    private String year;

    /* 選択した月 */
    private String month;

    /* 選択した日 */
    private String day;

    /** フレームレイアウト */
    private FrameLayout previewContainer; // プレビュー帯

    /** Image view. */
    private ImageView previewImage; // プレビュー

    /** Left button. */
    private ImageView leftButton;

    /** Right button. */
    private ImageView rightButton;

    /** Center button. */
    private ImageView centerButton;

    /** トータルショット数 テンプレートコンテナ */
    private View totalShotsContainer;

    /** サーブ速度 テンプレートコンテナ */
    private View serveContainer;

    /** 消費カロリー テンプレートコンテナ */
    private View calorieContainer;

    /** サマリー テンプレートコンテナ */
    private View summaryContainer;

    /* 選択した年/月/日 文字列 */
    private String dateText;

    /* トータルショット数 */
    private int totalShotCount;

    /* サーブ速度 */
    private double serveSpeed;

    /** Calory. */
    private int calories;

    // record of the selected day
    private DailySummary playerSession;

    /** Display height. */
    private int displayHeight;

    /** Display helper. */
    private DisplayHelper screenHelper;

    /** イメージサイズ */
    private int imageSize;

    /**
     * Registers the activity as listener if it implements {@link PlayerCardListener}.
     * 
     * @param activity {@link Activity}
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement PlayerCardListener leaves listener null, and every
        // callback site checks for null before calling it.
        if (activity instanceof PlayerCardListener) {
            listener = (PlayerCardListener)activity;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "called onCreate().");
        super.onCreate(savedInstanceState);

        // The arguments must be present and hold Year, Month and Day as decimal strings, because
        // each is passed to Integer.parseInt, which throws NumberFormatException on null or
        // non-numeric text.
        Bundle args = getArguments();
        this.year = args.getString("Year");
        this.month = args.getString("Month");
        this.day = args.getString("Day");
        AppLogger.logDebug(TAG, "mYear:" + this.year);
        AppLogger.logDebug(TAG, "mMonth:" + this.month);
        AppLogger.logDebug(TAG, "mDay:" + this.day);

        // トータルショット数、サーブ速度平均を取得
        DataAccessManager dam = DataAccessManager.getInstance(getActivity());

        // 選択日の記録を取得
        playerSession = dam.getDailySummary(Integer
                .parseInt(this.year), Integer.parseInt(this.month), Integer
                .parseInt(this.day));

        // Uses playerSession without a null check, so getDailySummary must return a record for the
        // chosen date.
        this.totalShotCount = this.playerSession.getShotCount(getActivity());

        // This value is stored as km/h. The display methods convert it with kmToMiles only when
        // the mph unit is selected.
        this.serveSpeed = dam.getAccumulatedValue(this.year, this.month, this.day);

        // プロファイルを取得
        PlayerProfile profile = dam.getProfile();

        // プレイ時間を取得
        long playDuration = playerSession.getPlayTime(getActivity());

        // The int cast truncates toward zero, so 245.9 calories are shown as 245.
        this.calories = (int)UnitConverter.calcCalories(profile.getWeight(), playDuration);

        AppLogger.logDebug(TAG, "mTotalShotCount:" + this.totalShotCount);
        AppLogger.logDebug(TAG, "mServeSpeed:" + this.serveSpeed);
        AppLogger.logDebug(TAG, "mCalories:" + this.calories);

        // 表示文言を組み立て
        this.dateText = DateFormatter.formatMediumDate(getActivity(), Integer.parseInt(this.year),
                Integer.parseInt(this.month), Integer.parseInt(this.day));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "called onCreateView().");

        this.screenHelper = new DisplayHelper(getActivity());
        // ディスプレイサイズ
        int dispWidth = this.screenHelper.getDisplaySize().x;
        this.displayHeight = this.screenHelper.getDisplaySize().y;
        AppLogger.logDebug(TAG, "dispWidth:" + dispWidth);
        AppLogger.logDebug(TAG, "dispHeight:" + this.displayHeight);

        // アクションバーの高さを取得
        Bundle args = getArguments();
        // When the caller passes no action-bar height it defaults to 0, so the full display height
        // minus the controls is available to the preview.
        int myActionBarHeight = args.getInt(
                "KEY_ACTIONBAR_HEIGHT", 0);
        AppLogger.logDebug(TAG, "getActionBarHeight() : " + myActionBarHeight);

        // カメラ画面の最大高さを計算
        int innerControlsHeight = getResources()
                .getDimensionPixelSize(R.dimen.playercard_control_min_height);

        // Worked example: a 1080x1920 display with a 168 px action bar and 400 px of controls
        // gives 1920-168-400 = 1352. The square image size is then min(1080, 1352) = 1080.
        int maxCameraViewHeight = displayHeight - myActionBarHeight
                - innerControlsHeight;
        AppLogger.logDebug(TAG, "maxCameraViewHeight : " + maxCameraViewHeight);

        // イメージサイズ決定
        imageSize = Math.min(dispWidth, maxCameraViewHeight);
        AppLogger.logDebug(TAG, "ImageViewSize : " + imageSize);

        FrameLayout rootView = (FrameLayout) inflater.inflate(
                R.layout.playercard, null);

        // プレビュー画像
        this.previewImage = (ImageView) rootView
                .findViewById(R.id.playercard_prev_image_view);

        // FIT_XY stretches any picture to fill the square, whatever its aspect ratio.
        this.previewImage.setScaleType(ImageView.ScaleType.FIT_XY); 

        // デフォルトイメージを表示
        showDefaultImage();

        // showDefaultImage must run after previewImage is looked up just above, since it writes to
        // that view.
        this.previewImage.setVisibility(View.VISIBLE);
        
        // フレームレイアウトをイメージに合わせる
        this.previewContainer = (FrameLayout) rootView.findViewById(R.id.playercard_preview_conteiner);
        ViewGroup.LayoutParams params = this.previewContainer.getLayoutParams();
        // The container is forced to imageSize by imageSize. The share capture snapshots this
        // container, so the saved JPEG is that same square.
        params.width = imageSize;
        params.height = imageSize;
        this.previewContainer.setLayoutParams(params);

        // トータルショット数 テンプレートコンテナ
        this.totalShotsContainer = rootView.findViewById(R.id.playercard_template_totalshots_container);

        // 選択日、トータルショット数を表示
        updateTotalShots();

        // サーブ速度 テンプレートコンテナ
        this.serveContainer = rootView.findViewById(R.id.playercard_template_serve_container);

        // サーブ速度を表示
        updateServe();

        // 消費カロリー テンプレートコンテナ
        this.calorieContainer = rootView.findViewById(R.id.playercard_template_calory_container);

        // 消費カロリーを表示
        updateCalorie();

        // サマリー テンプレートコンテナ
        this.summaryContainer = rootView.findViewById(R.id.playercard_template_summary_container);

        // サマリーを表示
        updateSummary();

        // 左ボタン（フォトモード）
        this.leftButton = (ImageView) rootView
                .findViewById(R.id.playercard_control_left_button);

        this.leftButton.setImageResource(R.drawable.photo_mode_selector);

        this.leftButton.setVisibility(View.VISIBLE);

        this.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onLeftButtonClick();
                }
            }
        });

        // 右ボタン（アルバムモード）
        this.rightButton = (ImageView) rootView
                .findViewById(R.id.playercard_control_right_button);

        this.rightButton.setImageResource(R.drawable.album_mode_selector);

        this.rightButton.setVisibility(View.VISIBLE);

        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onRightButtonClick();
                }
            }
        });

        // Share button.
        this.centerButton = (ImageView) rootView
                .findViewById(R.id.playercard_control_center_button);
        this.centerButton
                .setImageResource(R.drawable.playercard_photo_share_button_share_selector);
        // photoClickListener is a field initialised when the fragment is constructed, so it is
        // already non-null here.
        this.centerButton.setOnClickListener(this.photoClickListener);

        return rootView;
    }

    /**
     * Releases the listener.
     */
    @Override
    public void onDetach() {

        super.onDetach();
        // Clearing the listener means a late click or save after detaching does not call into the
        // old activity.
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logDebug(TAG, "called onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "called onResume()");
        // Re-arms the share button each time the fragment returns to the foreground.
        this.photoClickEnabled = true;
    }

    /**
     * Called when the Photo button is selected.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            AppLogger.logDebug(TAG, "[mPhotoListener#onClick] called.");
            if (photoClickEnabled) {
                photoClickEnabled = false;
                // Destroying the cache and toggling it off and on forces getDrawingCache to render
                // the container's current contents, not a bitmap cached on an earlier click.
                previewContainer.destroyDrawingCache(); // 描画キャッシュを作り直す
                previewContainer.setDrawingCacheEnabled(false);
                previewContainer.setDrawingCacheEnabled(true);
                Bitmap bitmap = previewContainer.getDrawingCache();

                // On a null bitmap nothing is saved, and photoClickEnabled stays false until the
                // next onResume.
                if (bitmap == null) {
                    AppLogger.logError(TAG, "bitmap == null");
                } else {

                    // ファイルに保存
                    String uri = saveBitmap(bitmap);
                    // saveBitmap returns null when writing fails, and in that case the listener is
                    // not told about any photo.
                    if (uri != null && listener != null) {
                        listener.onPhotoSaved(Uri.parse(uri));
                    }
                    AppLogger.logDebug(TAG, uri);
                }
            }

        }
    };

    /**
     * ビットマップをファイルに保存します。
     * 
     * @param capturedIntent 保存ビットマップ
     * 
     * @return 保存パス、保存できなかった場合nullを返します。
     */
    private String saveBitmap(final Bitmap capturedIntent) {
        String savePath = null;

        // The directory path is joined to the file name by plain string concatenation below, so it
        // must already end with a path separator.
        String dirPath = AppPaths.getPlayerCardDir(getActivity().getApplicationContext());

        // 保存ファイルパスを構成、ディレクトリはない場合自動作成
        File dir = new File(dirPath);
        if (dir.exists() == false) {
            // The result of mkdirs is not checked. If the directory cannot be made, the failure
            // shows up when the output stream is opened.
            dir.mkdirs();
        }

        // ファイル名は、既存ファイル名と重複しないように設定
        String fileName = dirPath + AppPaths.createUniqueFileName(getActivity().getApplicationContext(), dirPath, ".jpg");
        File imgFile = new File(fileName);

        try {
            // A createNewFile failure is only printed, and the method goes on to try opening the
            // stream anyway.
            imgFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean result = false;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imgFile);

            // Quality 100 is the highest JPEG setting. compress returns false when encoding or
            // writing fails, and that is what marks the save as failed.
            result =
                    capturedIntent.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        } catch (FileNotFoundException e) {

            result = false;
            AppLogger.logError(TAG, "FileNotFoundException. path:" + fileName);

        } finally {
            // The stream is closed in finally, whether compress succeeded or threw.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 保存に成功した場合スキャン
        if (result == false) {
            AppLogger.logError(TAG, "file write error. path:" + fileName);
        } else {
            String scanPath[] = {
                fileName
            };
            // A null MIME type entry makes the media scanner infer the type from the .jpg
            // extension. The null callback means the scan runs without the caller being told when
            // it finishes.
            String mimeType[] = {
                null
            };
            MediaScannerConnection.scanFile(
                    getActivity().getApplicationContext(), scanPath, mimeType,
                    null);
            Uri contentUri = Uri
                    .fromFile(new File(fileName));
            savePath = Uri.decode(contentUri.toString());
        }

        return savePath;
    }

    /**
     * トータル ショット数の表示を更新
     */
    private void updateTotalShots() {
        // 年月日
        AriakeTextView mTotalShotsDateText =
                (AriakeTextView) this.totalShotsContainer
                        .findViewById(R.id.playercard_totalshots_date_text);
        mTotalShotsDateText.setText(this.dateText);

        // トータルショット数
        String strTotalShot = String.valueOf(this.totalShotCount);

        // The number of digits picks the entry case, and each case falls through to the lower
        // places. For 1234 (4 digits), the thousands digit gets '1' from charAt(0), then the
        // hundreds gets '2', the tens '3' and the ones '4'. Digit views above the count are not
        // touched. Counts of six or more digits hit default and set no digit.
        switch (String.valueOf(this.totalShotCount).length()) {
        case 5:
            PlayerCardTotalShotCounterView pcTenThousandDigit =
                    (PlayerCardTotalShotCounterView) this.totalShotsContainer
                            .findViewById(R.id.playercard_totalshots_counter_ten_thousand_digit);
            pcTenThousandDigit.setVisibility(View.VISIBLE);
            pcTenThousandDigit.setCount(strTotalShot.charAt(strTotalShot
                    .length() - 5));
            //$FALL-THROUGH$
        case 4:
            PlayerCardTotalShotCounterView pcThousandDigit =
                    (PlayerCardTotalShotCounterView) this.totalShotsContainer
                            .findViewById(R.id.playercard_totalshots_counter_thousand_digit);
            pcThousandDigit.setVisibility(View.VISIBLE);
            pcThousandDigit.setCount(strTotalShot.charAt(strTotalShot.length()
                    - 4));

            //$FALL-THROUGH$
        case 3:
            PlayerCardTotalShotCounterView pcHundredDigit =
                    (PlayerCardTotalShotCounterView) this.totalShotsContainer
                            .findViewById(R.id.playercard_totalshots_counter_hundred_digit);
            pcHundredDigit.setVisibility(View.VISIBLE);
            pcHundredDigit.setCount(strTotalShot.charAt(strTotalShot.length()
                    - 3));
            //$FALL-THROUGH$
        case 2:
            PlayerCardTotalShotCounterView pcTenthDigit =
                    (PlayerCardTotalShotCounterView) this.totalShotsContainer
                            .findViewById(R.id.playercard_totalshots_counter_tenth_digit);
            pcTenthDigit.setVisibility(View.VISIBLE);
            pcTenthDigit.setCount(strTotalShot.charAt(strTotalShot.length()
                    - 2));
            //$FALL-THROUGH$
        case 1:
            PlayerCardTotalShotCounterView pcOneDigit =
                    (PlayerCardTotalShotCounterView) this.totalShotsContainer
                            .findViewById(R.id.playercard_totalshots_counter_one_digit);
            // The ones digit's visibility is never changed here, so it keeps whatever the layout
            // gives it.
            pcOneDigit.setCount(strTotalShot.charAt(strTotalShot.length() - 1));
            break;
        default:
            break;
        }
    }

    /**
     * サーブ平均速度の表示を更新
     */
    private void updateServe() {

        String mServeDateYearText = String.valueOf(this.year);
        // The month name comes from the parsed month number, while the day below is shown exactly
        // as the argument string, so "05" stays "05".
        String monthName = DateFormatter.getMonthName(getActivity(), Integer.parseInt(this.month));

        // 年月日
        AriakeTextView playercardServeDateMonthText =
                (AriakeTextView) this.serveContainer.findViewById(R.id.playercard_serve_date_month_text);
        playercardServeDateMonthText.setText(monthName);

        AriakeTextView playercardServeDateDayText =
                (AriakeTextView) this.serveContainer.findViewById(R.id.playercard_serve_date_day_text);
        playercardServeDateDayText.setText(this.day);

        AriakeTextView playercardServeDateYearText =
                (AriakeTextView) this.serveContainer.findViewById(R.id.playercard_serve_date_year_text);
        playercardServeDateYearText.setText(mServeDateYearText);

        // サーブ平均速度
        String unitName = ShotDataUtil.getSpeedUnitLabel(getActivity());
        AriakeTextView playercardServeUnitText =
                (AriakeTextView) this.serveContainer.findViewById(R.id.playercard_serve_data_unit_text);

        playercardServeUnitText.setText(unitName);

        double sokudo = this.serveSpeed;
        if (ShotDataUtil.isMphUnit(getActivity())) {
            sokudo = ShotDataUtil.kmToMiles(sokudo);
        }

        AriakeTextView playercardServeDataText =
                (AriakeTextView) this.serveContainer.findViewById(R.id.playercard_serve_data_text);

        // "%1.0f" rounds to a whole number using the default locale, so 123.6 is shown as "124".
        playercardServeDataText.setText(String.format("%1.0f", sokudo));

        RelativeLayout playercardServeDataContainer =
                (RelativeLayout) this.serveContainer.findViewById(R.id.playercard_serve_data_container);

        // A 270-degree rotation turns the speed block to read from bottom to top.
        playercardServeDataContainer.setRotation(270);
    }

    /**
     * 消費カロリーの表示を更新
     */
    private void updateCalorie() {

        // 年月日
        AriakeTextView mCaloryDateText =
                (AriakeTextView) this.calorieContainer
                        .findViewById(R.id.playercard_calory_date_text);
        mCaloryDateText.setText(this.dateText);

        // カロリー数
        BaseLineTextView mCaloryDataText =
                (BaseLineTextView) this.calorieContainer
                        .findViewById(R.id.playercard_calory_data_text);
        mCaloryDataText.setText(String.valueOf(this.calories));

        // 単位
        BaseLineTextView mCaloryUnitText =
                (BaseLineTextView) this.calorieContainer
                        .findViewById(R.id.playercard_calory_unit_text);

        // K_CAL is the default when no preference is stored. Any stored value other than the K_CAL
        // name selects the large-calorie label.
        String calorieUnit = AppPreferences.getStringPref(getActivity(),
                PreferenceKey.PreferencesUnitOfCalorie,
                CalorieUnit.K_CAL.name());

        // カロリー単位
        if (CalorieUnit.K_CAL.name().equals(calorieUnit)) {
            mCaloryUnitText.setText(com.draratro.smarttennissensor.R.string.common_cal_unit);
        } else {
            mCaloryUnitText.setText(com.draratro.smarttennissensor.R.string.common_large_cal_unit);
        }
    }

    /**
     * サマリーの表示を更新
     */
    private void updateSummary() {
        
        // 年月日
        AriakeTextView mSummaryDateText =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_date_text);
        mSummaryDateText.setText(this.dateText);

        // トータルショット数
        AriakeTextView mSummaryTotalShotParam =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_total_param);
        mSummaryTotalShotParam.setText(String.valueOf(this.totalShotCount));
        
        // サーブ速度
        double sokudo = this.serveSpeed;
        if (ShotDataUtil.isMphUnit(getActivity())) {
            sokudo = ShotDataUtil.kmToMiles(sokudo);
        }

        AriakeTextView mSummaryServeParam =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_serve_param);
        mSummaryServeParam.setText(String.format("%1.0f", sokudo));
        
        // サーブ速度単位
        AriakeTextView mSummaryServeParamUnit =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_serve_param_unit);
        mSummaryServeParamUnit.setText(" " + ShotDataUtil.getSpeedUnitLabel(getActivity()));
        
        // カロリー数
        AriakeTextView mSummaryCaloryParam =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_calorie_param);
        mSummaryCaloryParam.setText(String.valueOf(this.calories));
        
        // カロリー単位
        AriakeTextView mSummaryCaloryParamUnit =
        (AriakeTextView) this.summaryContainer.findViewById(R.id.playercard_summary_calorie_param_unit);
        // Same unit rule as updateCalorie. The leading space separates the unit from the number in
        // this single-line summary.
        String calorieUnit = AppPreferences.getStringPref(getActivity(),
                PreferenceKey.PreferencesUnitOfCalorie,
                CalorieUnit.K_CAL.name());
        String unitName = "";
        if (CalorieUnit.K_CAL.name().equals(calorieUnit)) {
            unitName = getString(com.draratro.smarttennissensor.R.string.common_cal_unit);
        } else {
            unitName = getString(com.draratro.smarttennissensor.R.string.common_large_cal_unit);
        }
        mSummaryCaloryParamUnit.setText(" " + unitName);
    }

    /**
     * データを持たない状態で取得または、コンテンツ選択画面からの戻りでデフォルトイメージを設定する
     */
    public void showDefaultImage() {
        this.previewImage.setImageDrawable(getResources().getDrawable(
                R.drawable.share_default));
    }

    /**
     * テンプレートを選択して表示する
     * 
     * @param type テンプレートタイプ
     */
    public void selectTemplate(final int type) {

        // All four templates are hidden first, so at most one is visible afterwards. A type
        // outside 0 to 3 leaves all four hidden.
        int visible = View.GONE;

        this.totalShotsContainer.setVisibility(visible);
        this.serveContainer.setVisibility(visible);
        this.calorieContainer.setVisibility(visible);
        this.summaryContainer.setVisibility(visible);

        visible = View.VISIBLE;

        switch (type) {
        case 0:
            this.totalShotsContainer.setVisibility(visible);
            break;
        case 1:
            this.serveContainer.setVisibility(visible);
            break;
        case 2:
            this.calorieContainer.setVisibility(visible);
            break;
        case 3:
            this.summaryContainer.setVisibility(visible);
            break;
        default:
            break;
        }
    }

    /**
     * プレビューイメージセット
     * 
     * @param path 画像パス
     */
    public void setPreviewImage(final String path) {

        AppLogger.logDebug(TAG, "[setImage] path:" + path);

        // 選択された画像を帯に設定
        this.previewImage.setImageBitmap(BitmapFactory.decodeFile(path));

    }

    /**
     * ボタン無効化
     */
    public void disableButtons() {
        // The three buttons are looked up in onCreateView, so this and enableButtons need the view
        // to have been created.
        centerButton.setEnabled(false);
        rightButton.setEnabled(false);
        leftButton.setEnabled(false);
    }

    /**
     * ボタン有効化
     */
    public void enableButtons() {
        centerButton.setEnabled(true);
        rightButton.setEnabled(true);
        leftButton.setEnabled(true);
    }

}
