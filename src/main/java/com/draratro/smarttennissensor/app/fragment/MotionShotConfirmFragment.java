/*
 * Shows a looping, muted preview of one clip segment and, when the external import app is found,
 * hands that segment to it to produce a still image. If the app is missing, the screen offers a
 * store link instead. The flow runs onResume, then the OK button, then launchMotionShotImport,
 * then onActivityResult with request code 1. On success, MotionShotOverlayTask draws a banner with
 * the matching shot's speeds and spin onto the saved JPEG and opens it in a viewer. Returning from
 * the viewer (request code 2) finishes the activity. The Handler, the player and motionShotEvent
 * are shared state between these steps.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.convert.ShotConverter;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data2.Session;
import com.draratro.smarttennissensor.data2.SessionFileParser;
import com.draratro.smarttennissensor.data2.ShotData2;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MotionShotConfirmFragment extends Fragment {

    /**
     * Outcome of the background overlay step: FAILED is returned for a missing file, an
     * undecodable image or a failed write, and SUCCESS only after the viewer has been launched.
     */
    public enum ImportResult {
        SUCCESS, FAILED
    }

    private static final String LOG_TAG = "MotionShotConfirm";

    /**
     * Created in launchMotionShotImport before the import activity starts and read again in
     * onActivityResult and by the overlay task; handleResult clears it so the same import is not
     * processed twice.
     */
    private MotionShotEvent motionShotEvent = null;

    private IVideoEvent videoEvent = null;

    /**
     * Offset in the clip where the segment begins; it is used with MediaPlayer.seekTo, so it is in
     * milliseconds, and -1 marks a missing intent extra.
     */
    private int startTime = 0;

    private int impactTime = 0;

    /**
     * Length of the preview loop, used as the postDelayed delay before seeking back to startTime,
     * and also passed to the import activity.
     */
    private int importDuration = 0;

    /**
     * True when the video came with event data; only then is the finished image saved through
     * DataAccessManager.
     */
    private boolean remoteVideo = false;

    /**
     * Created in onCreate on the main thread, so the seek loop and the delayed finish both run
     * there; onPause clears every pending message on it.
     */
    private Handler handler = null;

    private MotionShotOverlayTask overlayTask = null;

    private boolean installed = false;

    private View rootView = null;

    private AriakeTextView titleView = null;

    private SurfaceView previewView = null;

    private ImageView exampleImage = null;

    private AriakeTextView messageView = null;

    private RelativeLayout negativeButton = null;

    private RelativeLayout positiveButton = null;

    private AriakeTextView positiveButtonText = null;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; preparePlayer does nothing but
     * log unless this surface is set and valid.
     */
    private Surface previewSurface = null;

    private MediaPlayer mediaPlayer = null;

    private ProgressDialogFragment progressDialog = null;

    /*
     * Surface
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // do nothing

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // onResume calls preparePlayer too, but if the surface is not ready yet that call only
            // logs "invalid state", so playback actually starts here once the surface exists.
            previewSurface = holder.getSurface();
            preparePlayer();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The player draws into this surface, so it is released together with the surface
            // rather than left rendering into a destroyed one.
            previewSurface = null;
            releasePlayer();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Parameters
        Intent intent = getActivity().getIntent();
        // Parameters come from the hosting activity's intent, not from fragment arguments.
        videoEvent = intent.getParcelableExtra("extra.videoevent");
        if (videoEvent == null) {
        	AppLogger.logError(LOG_TAG, "invalid params. IVideoEvent.");
        	getActivity().finish();
        }

        // getIntExtra returns -1 when an extra is absent, so -1 in any of the three values is
        // treated as invalid input below.
        startTime = intent.getIntExtra("extra.starttime", -1);
        impactTime = intent.getIntExtra("extra.impacttime", -1);
        importDuration = intent.getIntExtra("extra.duration", -1);

        // An event-backed video has shot data in the schedule store; a video picked from the
        // library does not, which later changes both where shots are loaded from and whether the
        // result is saved.
        remoteVideo = videoEvent.hasEventData();

        if (startTime == -1 || impactTime == -1 || importDuration == -1) {
            AppLogger.logError(LOG_TAG, "invalid params. start time:" + startTime + " imact time:"
                    + impactTime + " duration:" + importDuration);
            getActivity().finish();
        }

        AppLogger.logDebug(LOG_TAG, "start time:" + startTime + " imact time:" + impactTime
                + " duration:" + importDuration);

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the caller attaches the returned view.
        rootView = inflater.inflate(R.layout.motionshot_confirm, null);

        // Ui
        titleView = (AriakeTextView) rootView.findViewById(R.id.motionshot_confirm_title);
        previewView = (SurfaceView) rootView.findViewById(R.id.motionshot_confirm_preview);
        exampleImage = (ImageView) rootView.findViewById(R.id.motionshot_confirm_example);
        messageView = (AriakeTextView) rootView.findViewById(R.id.motionshot_confirm_message);
        positiveButton = (RelativeLayout) rootView
                .findViewById(R.id.motionshot_confirm_positive_button);
        positiveButtonText = (AriakeTextView) positiveButton
                .findViewById(R.id.motionshot_confirm_positive_button_text);
        negativeButton = (RelativeLayout) rootView
                .findViewById(R.id.motionshot_confirm_newgative_button);
        // Cancel stops the preview and its seek loop before closing the activity.
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                releasePlayer();
                getActivity().finish();

            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing null removes every pending runnable, both the seek loop and the delayed finish
        // posted in onActivityResult.
        handler.removeCallbacksAndMessages(null);

        // Without the callback, a surface created while paused cannot restart playback; onResume
        // adds it back.
        previewView.getHolder().removeCallback(surfaceCallback);

        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from the store after installing switches the
        // screen from the install prompt to the preview.
        installed = isMotionShotInstalled();

        if (installed) {
            // プレビュー表示
            exampleImage.setVisibility(View.GONE);
            previewView.setVisibility(View.VISIBLE);

            // The preview is scaled to fit the display box while keeping the video's aspect ratio:
            // for a 1280x720 video in a 400x300 box, widthRatio is 0.3125 and heightRatio is about
            // 0.417.
            float videoWidth = videoEvent.getWidth();
            float videoHeight = videoEvent.getHeight();
            float displayHeight = getActivity().getResources().getDimension(
                    R.dimen.motionshot_confirm_shot_image_height);
            float displayWidth = getActivity().getResources().getDimension(
                    R.dimen.motionshot_confirm_shot_image_width);
            float widthRatio = displayWidth / videoWidth;
            float heightRatio = displayHeight / videoHeight;
            // The smaller ratio wins so that both sides fit; in the example it is 0.3125, giving a
            // 400x225 preview.
            float fitRatio = (widthRatio > heightRatio) ? heightRatio : widthRatio;

            LayoutParams lp = previewView.getLayoutParams();
            lp.height = (int) (videoHeight * fitRatio);
            lp.width = (int) (videoWidth * fitRatio);

            previewView.setLayoutParams(lp);
            previewView.setBackgroundColor(Color.TRANSPARENT);
            previewView.getHolder().addCallback(surfaceCallback);
            previewView.setBackgroundColor(Color.TRANSPARENT);

            titleView.setText(R.string.video_dialog_motionshot_title);

            // Message build
            String text = getResources().getString(R.string.video_dialog_motionshot_msg) + "\n";
            text += getResources().getString(R.string.video_dialog_motionshot_hint);

            // The message is HTML whose img tags name their icons by source string; this getter
            // supplies the two known icons and returns null for any other source.
            Spanned spanned = Html.fromHtml(text, new ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {

                    Drawable drawable = null;

                    Paint p = new Paint();
                    p.setFilterBitmap(true);

                    if (source.equals("previos_icon")) {
                        drawable = getResources().getDrawable(
                                R.drawable.motionshot_guide_previous_icon);
                        // アイコンのサイズ調整
                        int size = (int) getResources().getDimension(
                                R.dimen.motionshot_confirm_shot_message_size);
                        // The drawable is sized to the message text size; a drawable with empty
                        // bounds would take up no space in the text.
                        drawable.setBounds(0, 0, size, size);

                    } else if (source.equals("next_icon")) {
                        drawable = getResources().getDrawable(R.drawable.motionshot_guide_next_icon);
                        // アイコンのサイズ調整
                        int size = (int) getResources().getDimension(
                                R.dimen.motionshot_confirm_shot_message_size);
                        drawable.setBounds(0, 0, size, size);
                    }
                    return drawable;
                }
            }, null);
            messageView.setText(spanned);

            positiveButtonText.setText(R.string.common_ok);
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview is stopped before handing control to the import activity, and
                    // the screen is hidden while the import and the following result steps run.
                    releasePlayer();
                    launchMotionShotImport();
                    rootView.setVisibility(View.INVISIBLE);
                }
            });

            preparePlayer();

        } else {
            // インストール表示
            previewView.setVisibility(View.GONE);
            exampleImage.setVisibility(View.VISIBLE);

            titleView.setText(R.string.video_dialog_motionshot_title_no_install);
            messageView.setText(R.string.video_dialog_motionshot_firsttime_body);
            positiveButtonText.setText(R.string.video_dialog_motionshot_firsttime_button_install);

            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Store link for the import app; if no activity handles the URI, the failure
                    // is only logged and the screen stays as it is.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("market://details?id=com.draratro.motionshot");
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.logError(LOG_TAG, "no activity for store link.");
                    }
                }
            });
        }
    }

    /**
     * Builds a new muted player on the preview surface and prepares it asynchronously. Once
     * prepared, it seeks to startTime. On seek completion it starts playing and schedules
     * seekRunnable after importDuration, which seeks back and repeats the cycle. With startTime
     * 3000 and importDuration 1500, the clip plays from 3000 to about 4500 ms in a loop.
     */
    private void preparePlayer() {
        if (previewSurface != null && previewSurface.isValid()) {

            mediaPlayer = new MediaPlayer();

            mediaPlayer.reset();
            mediaPlayer.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    AppLogger.logError(LOG_TAG, "MediaPlayer Error. what:" + what + " extra:"
                            + extra);

                    // Only unknown and server-died errors rebuild the player; others are just
                    // logged. Returning false means the error is not reported as handled.
                    switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        releasePlayer();
                        preparePlayer();
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });
            mediaPlayer.setSurface(previewSurface);
            try {
                mediaPlayer.setDataSource(videoEvent.getPath());
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(final MediaPlayer mp) {

                        // Set only after preparation so that the first completed seek, to
                        // startTime, is what starts playback.
                        mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                mp.start();
                                handler.postDelayed(seekRunnable, importDuration);
                            }
                        });

                        mp.seekTo(startTime);
                    }
                });
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            AppLogger.logError(LOG_TAG, "invalid state.");
        }
    }

    /**
     * Closes the playback loop: its seek triggers onSeekComplete, which starts the player and
     * posts this runnable again. releasePlayer removes it before freeing the player.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            mediaPlayer.seekTo(startTime);
        }
    };

    /**
     * Check MotionShot application is installed
     *
     * @return true:installed / false:not installed
     */
    private boolean isMotionShotInstalled() {
        // The import app counts as available when the package manager resolves at least one
        // activity for this explicit component and action; a null or empty list means it is not
        // available.
        boolean isInstalled;

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.draratro.motionshot",
        		"com.draratro.motionshot"
				+ ".video" + ".SportsImportActivity"));
        intent.setAction("com.draratro.motionshot.action.import.TENNIS");
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
            isInstalled = true;
        } else {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Launch MotionShot Import
     *
     * @return true launch success / false launch failed
     */
    private boolean launchMotionShotImport() {

        // The return value is false only when startActivityForResult throws
        // ActivityNotFoundException.
        boolean success = true;

        // Intent実行
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.draratro.motionshot",
        		"com.draratro.motionshot"
				+ ".video" + ".SportsImportActivity"));
        intent.setAction("com.draratro.motionshot.action.import.TENNIS");

        // Intent extra
        intent.putExtra("uri", videoEvent.getPath());

        // The output directory is created if needed; the import app writes the image there under
        // the unique name below.
        File targetPath = new File(AppPaths.getCurrentMotionShotDir(getActivity()));
        targetPath.mkdirs();

        // Only the bare file name is stored in the event, so the overlay task later rebuilds the
        // full path from the same directory.
        String unique = AppPaths.createUniqueFileName(getActivity(),
                targetPath.getAbsolutePath(), ".jpg");

        intent.putExtra("startTime", startTime);
        intent.putExtra("impactTime", impactTime);
        intent.putExtra("importDuration", importDuration);
        intent.putExtra("targetDestination", targetPath.getAbsolutePath());
        intent.putExtra("targetFileName", unique);
        intent.putExtra("maxResolutionWidth", 1024);

        AppLogger.logDebug(LOG_TAG, "startTime:" + startTime);
        AppLogger.logDebug(LOG_TAG, "impactTime:" + impactTime);
        AppLogger.logDebug(LOG_TAG, "importDuration:" + importDuration);
        AppLogger.logDebug(LOG_TAG, "targetDestination:" + targetPath.getAbsolutePath());
        AppLogger.logDebug(LOG_TAG, "targetFileName:" + unique);

        // Scheduleに登録
        motionShotEvent = new MotionShotEvent();
        motionShotEvent.setFilePath(unique);
        motionShotEvent.setStartTime(videoEvent.getStartTime() + startTime + impactTime);
        motionShotEvent.setEndTime(videoEvent.getStartTime() + startTime + impactTime);
        motionShotEvent.setLabel(videoEvent.getMemo());

        ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious(
                "MotionShot", " ");

        try {
            // Request code 1 routes the import result to the first branch of onActivityResult.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            success = false;
        }

        return success;
    }

    /**
     * Can be called any number of times: the seek loop is cancelled first so it cannot run after
     * the player is gone, and the field is nulled so a later preparePlayer starts fresh.
     */
    public synchronized void releasePlayer() {

        if (handler != null) {
            handler.removeCallbacks(seekRunnable);
        }

        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1:
            releasePlayer();
            // Only a successful import with a recorded event starts the overlay. Any other result
            // shows a non-cancelable progress dialog, then dismisses it and finishes the activity
            // after 1000 ms.
            if (resultCode == Activity.RESULT_OK) {
                if (motionShotEvent != null) {
                	overlayTask = new MotionShotOverlayTask();
                	overlayTask.execute(motionShotEvent);
                }
            } else {
            	progressDialog = new ProgressDialogFragment();
            	progressDialog.setMessage(getString(R.string.video_dialog_motionshot_progress));
            	progressDialog.setCancelable(false);
            	progressDialog.setCancelableLegacy(false);
            	progressDialog.showDialog(getActivity().getSupportFragmentManager());

            	handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						releasePlayer();
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						getActivity().finish();
					}
            	}, 1000);
            }
            break;
        // Request code 2 is the image viewer opened at the end of the overlay task; returning from
        // it ends the screen.
        case 2:
            releasePlayer();
            getActivity().finish();
            break;
        }

    }

    /**
     * Motion Shot 静止画像の加工
     *
     */
    public class MotionShotOverlayTask extends AsyncTask<MotionShotEvent, Void, ImportResult> {

        /**
         * Decodes the imported JPEG, draws a translucent band along its bottom holding the app
         * icon and up to three shot values, and writes the result back over the same file. It then
         * opens the file in an image viewer.
         */
        protected ImportResult createOverlayImage(MotionShotEvent... params) {
            ImportResult result = ImportResult.FAILED;
            if (params[0] == null) {
                AppLogger.logError("MotionShotOverrayAsyncTask", "invalid params.");
                return result;
            }

            // 結果画像ファイルのパスを取得
            MotionShotEvent event = params[0];
            File file = new File(AppPaths.getCurrentMotionShotDir(getActivity()),
                    event.getFilePath());
            if (!file.exists()) {
                AppLogger.logError("MotionShotOverrayAsyncTask", "file not exist. path:"
                        + file.getAbsolutePath());
                return result;
            }
            Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (source == null) {
                AppLogger.logError("MotionShotOverrayAsyncTask", "decode failed. path:"
                        + file.getAbsolutePath());
                return result;
            }
            Canvas canvas = new Canvas();
            // Decoded bitmaps are not mutable, so the source is copied onto a new ARGB_8888 bitmap
            // that the canvas can draw on.
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            Paint bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);
            canvas.drawBitmap(source, 0, 0, bitmapPaint);
            // 拡大率を算出
            int resultWidth = source.getWidth();
            int resultHeight = source.getHeight();
            // All overlay sizes are scaled relative to a 1920-pixel-wide image: a 1024-wide image
            // gives a ratio of about 0.533, so a 120-pixel band height becomes 64.
            float imageRatio = ((float) resultWidth) / 1920.0F;
            AppLogger.logDebug("MotionShotOverrayAsyncTask", "target width:" + resultWidth
                    + " height:" + resultHeight + " ratio:" + imageRatio);
            // 背景描画
            int bgHeight = getResources().getDimensionPixelOffset(
                    R.dimen.motionshot_overlay_bg_height);
            bgHeight = (int) (bgHeight * imageRatio);
            Paint fillPaint = new Paint();
            fillPaint.setFilterBitmap(true);
            fillPaint.setColor(getResources().getColor(R.color.black_a80));
            // The band spans the full width and its scaled height at the bottom; its vertical
            // center is later used to center the text.
            Rect bgRect = new Rect(0, resultHeight - bgHeight, resultWidth, resultHeight);
            int bgCenterY = bgRect.centerY();
            canvas.drawRect(bgRect, fillPaint);
            AppLogger.logDebug("MotionShotOverrayAsyncTask", "bg Rect:" + bgRect);
            // アイコン
            int margin = getResources().getDimensionPixelOffset(
                    R.dimen.motionshot_overlay_mergin_side);
            int textSize = getResources().getDimensionPixelOffset(
                    R.dimen.motionshot_overlay_font_size);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With scaling off, the icon keeps its raw resource pixel size, so only imageRatio
            // changes its size.
            options.inScaled = false;
            Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_mdpi,
                    options);
            int backWidth = (int) (back.getWidth() * imageRatio);
            Rect backSrcRect = new Rect(0, 0, back.getWidth(), back.getHeight());
            // The icon sits after the scaled side margin and is centered vertically in the band.
            // With height 576, band 64 and icon 38, its top is 512 + 13 = 525 and its bottom is
            // 563.
            Rect backDstRect = new Rect((int) (imageRatio * margin), resultHeight - bgHeight
                    + (bgHeight - backWidth) / 2, (int) (imageRatio * margin) + backWidth,
                    resultHeight - bgHeight + (bgHeight - backWidth) / 2 + backWidth);
            Paint bkPaint = new Paint();
            bkPaint.setFilterBitmap(true);
            canvas.drawBitmap(back, backSrcRect, backDstRect, bkPaint);
            AppLogger.logDebug("MotionShotOverrayAsyncTask", "icon Rect:" + backDstRect);
            // 文字列描画
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The compound assignment casts back to int, so the scaled size is truncated.
            textSize *= imageRatio;
            textPaint.setTextSize(textSize);
            textPaint.setColor(getResources().getColor(R.color.motionshot_overlay_text_color));
            textPaint.setTypeface(FontUtil.getTypeface(getActivity(), FontUtil.FontFace.ROMAN));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this puts the baseline where the glyphs are vertically
            // centered on the band. With ascent -20 and descent 5, the baseline is 7.5 below the
            // center.
            float textPositionY = bgCenterY - (metrics.ascent + metrics.descent) / 2;
            // Only the first shot found is drawn; if nothing matches, the band holds only the
            // icon.
            List<ShotData> shotDataList = loadShotData(
            		motionShotEvent,
            		videoEvent
            );
            if (!shotDataList.isEmpty()) {
                int valueMargin = getResources().getDimensionPixelOffset(
                        R.dimen.motionshot_overlay_value_mergin);
                ShotData shotData = shotDataList.get(0);
                // ViewShotData作成
                ShotDataUtil.ViewShotData viewShotData = ShotDataUtil.createViewShotData(shotData,
                        getActivity(), (ShotDataUtil.isMphUnit(getActivity())));
                // Ball Speed
                String ballSpeed = getResources()
                        .getString(R.string.common_ball_speed);
                // A null locale applies no localization to the formatted text.
                String text = String.format((Locale) null, "%s:%s", ballSpeed,
                        viewShotData.ballSpeedDisplay);
                int textWidth = (int) textPaint.measureText(text);
                // The ball speed text is right-aligned against the scaled side margin.
                float x = resultWidth - (int) (margin * imageRatio) - textWidth;
                canvas.drawText(text, x, textPositionY, textPaint);
                AppLogger.logDebug("MotionShotOverrayAsyncTask", "ball speed text x:" + x + " y:"
                        + textPositionY);
                // Swing speed
                String swingSpeed = getResources().getString(
                        R.string.common_swing_speed);
                text = String.format((Locale) null, "%s:%s", swingSpeed, viewShotData.speedDisplay);
                textWidth = +(int) textPaint.measureText(text);
                // Each following value is placed to the left of the previous one, separated by the
                // scaled value margin, so the order from right to left is ball speed, swing speed,
                // then spin.
                x -= (int) (valueMargin * imageRatio);
                x -= textWidth;
                canvas.drawText(text, x, textPositionY, textPaint);
                AppLogger.logDebug("MotionShotOverrayAsyncTask", "swing speed text x:" + x + " y:"
                        + textPositionY);
                // Spin
                String ballSpin = getResources().getString(R.string.common_ball_spin);
                text = String.format((Locale) null, "%s:%s", ballSpin, viewShotData.spinText);
                textWidth = +(int) textPaint.measureText(text);
                x -= (int) (valueMargin * imageRatio);
                x -= textWidth;
                canvas.drawText(text, x, textPositionY, textPaint);
                AppLogger.logDebug("MotionShotOverrayAsyncTask", "ball spin text x:" + x + " y:"
                        + textPositionY);
            }
            // 編集結果スクショファイルを置き換える
            FileOutputStream out = null;
            boolean writeError = false;
            try {
                out = new FileOutputStream(file);
                // Quality 100 keeps compression loss to a minimum when the original file is
                // overwritten; a false return counts as a write failure.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) == false) {
                    writeError = true;
                }
            } catch (FileNotFoundException e) {
                AppLogger.logError("MotionShotOverrayAsyncTask", "file write error. path:"
                        + file.getAbsolutePath());
                writeError = true;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (writeError) {
                AppLogger.logError("MotionShotOverrayAsyncTask", "file write error. path:"
                        + file.getAbsolutePath());
                return result;
            }
            // Remoteの場合はScheduleに追加
            if (remoteVideo) {
            	DataAccessManager.getInstance(getActivity())
            		.saveMotionShotEvent(event);
            }
            // 画像を表示
            Intent displayIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From Android N on, exposing a file URI to another app throws an exception, so a
            // FileProvider content URI is used, and the flag grants the viewer read access to it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                        "com.draratro.smarttennissensor.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            displayIntent.setDataAndType(uri, "image/jpeg");
            displayIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 2 makes onActivityResult finish the activity when the viewer returns.
            startActivityForResult(displayIntent, 2);

            result = ImportResult.SUCCESS;

            return result;
        }

        /**
         * Runs on the main thread after the background work: on success it uploads, and on failure
         * it closes the activity, since no viewer was opened.
         */
        protected void handleResult(ImportResult result) {
            super.onPostExecute(result);

            motionShotEvent = null;

            if (result == ImportResult.SUCCESS) {
                // アップロード
                ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious(
                        "MotionshotImage", " ");
            } else {
                getActivity().finish();
            }

        }

        @Override
        protected ImportResult doInBackground(MotionShotEvent... params) {
            // The overlay work, including decoding, drawing and file writes, stays off the main
            // thread.
            return createOverlayImage(params);
        }

        @Override
        protected void onPostExecute(ImportResult result) {
            handleResult(result);
        }
    }

    /*
     * Load Shot Data
     */
    private List<ShotData> loadShotData(MotionShotEvent motionShotEvent, IVideoEvent videoEvent) {

        // In the library branch, the method returns an empty list rather than null when the file
        // is missing, fails to parse or has no matching shots.
        List<ShotData> shotDataList = new ArrayList<ShotData>();

        // Event-backed videos query stored shots by label and time range; library videos are
        // parsed from the video file itself.
        if (videoEvent.hasEventData()) {
            /*
             * スケジュールに登録されてた動画データの場合
             */
            shotDataList = DataAccessManager.getInstance(getActivity()).getShotDataList(
                    motionShotEvent.getLabel2(), motionShotEvent.getStartTime(),
                    motionShotEvent.getEndTime());
        } else {
            /*
             * ライブラリから選択された動画データの場合
             */
            File file = new File(videoEvent.getPath());
            if (file.exists()) {
                SessionFileParser parser = new SessionFileParser();
                // A return value of 0 is treated as a successful parse; any other value leaves the
                // list empty.
                if (parser.parseFile(file) == 0) {
                    Session session = parser.readSession();
                    if (session != null && session.getHeader() != null) {
                        List<ShotData2> shotData2List = session.getShotList().getShots();
                        if (shotData2List != null && !shotData2List.isEmpty()) {
                            List<ShotData> fullDataList = ShotConverter.toShotDataList(shotData2List);
                            for (ShotData shotData : fullDataList) {
                                // Both bounds are inclusive, so with equal start and end times
                                // only a shot whose impact id equals that value is kept.
                                if (shotData.getImpactId() >= motionShotEvent.getStartTime()
                                        && shotData.getImpactId() <= motionShotEvent.getEndTime()) {
                                    shotDataList.add(shotData);
                                }
                            }
                        }
                    }
                }
            }
        }

        return shotDataList;
    }

}
