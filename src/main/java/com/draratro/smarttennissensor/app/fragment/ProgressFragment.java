/*
 * Shows a per-day trend of one shot measure, either speed or spin, as a list of min-max bars with
 * an average line, plus a draggable target slider. onCreateView reads the arguments, picks the
 * slider range and units, restores the saved target from ProgressActivity and starts
 * LoadProgressTask, which reads totals and daily rows through DataAccessManager and hands the rows
 * to ProgressAdapter. Moving the slider relabels the target, slides its marker and recolours the
 * visible rows by whether each average reaches the target. onPause cancels an unfinished load and
 * writes the target back to the activity under progressMapKey, and onResume restarts a cancelled
 * load.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.DayTopDetailDataActivity;
import com.draratro.smarttennissensor.app.ProgressActivity;
import com.draratro.smarttennissensor.app.ProgressActivity.ProgressShotType;
import com.draratro.smarttennissensor.data.DailyStats;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.parts.ProgressGraphView;
import com.draratro.smarttennissensor.view.util.DisplayHelper;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 項目ごとの推移を表示する Fragment
 */
public class ProgressFragment extends Fragment {

    /**
     * スピン（符号付きの値）を表示するかどうか
     */
    private boolean isSpin = false;
    /**
     * MAXとMINを入れ替えて符号を反転するフラグ
     */
    private boolean isInverted = false;

    /**
     * ProgressActivity のマップに使うキー
     */
    private String progressMapKey;

    /**
     * 目標値の表示
     */
    private LinearLayout targetContainer;
    /**
     * つまみを操作中に表示する目標値
     */
    private LinearLayout targetContainerLarge;
    /**
     * 目標を示すパラメータ
     */
    private AriakeTextView targetParam;
    /**
     * 目標を示すパラメータ（大きい表示）
     * 指でつまんだ時に拡大表示されるもの
     */
    private AriakeTextView targetParamLarge;

    /**
     * 表示パラメータの単位
     */
    private String unitSuffix;
    /**
     * 種別の色 LEGEND_AVG の色
     */
    private int legendColor;
    /**
     * 目標パラメータ用のSeekBar
     */
    private SeekBar seekBar;
    /**
     * SeekBar の Max - Min の値
     */
    private int seekMax;
    /**
     * 目標値の算出に使うオフセット
     */
    private int dispSeekMin;

    /**
     * TOTALのラベルと値 AVG
     */
    private AriakeTextView totalAvgParam;
    /**
     * TOTALのラベルと値 MAX（最大）
     */
    private AriakeTextView totalMaxParam;

    /**
     * グラフ領域の幅
     */
    private float graphWidth;
    /**
     * グラフ領域の左マージン
     */
    private float graphLeftMargin;

    /**
     * 日ごとのリスト
     */
    private ListView listView;
    /**
     * Per-day rows, shared with ProgressActivity under progressMapKey; null until the activity
     * supplies a cached list or LoadProgressTask reads one, and indexed by list position in
     * setItemBackgroundColor2.
     */
    private List<DailyStats> items;
    private ProgressAdapter adapter;

    /**
     * 目標値の位置を目標値を含むコンテナを移動させて表現する。
     */
    private FrameLayout targetContainerWrapper;
    /**
     * FrameLayoutの幅
     */
    private float targetWrapperWidth;

    /**
     * 平均値を示す線の幅
     */
    private float lineWidth;

    /**
     * データを読み込むためのAsyncTask
     */
    private LoadProgressTask loadTask;
    /**
     * 読み込み中のプログレスバー
     */
    private ProgressBar progressBar;
    /**
     * 速度を mph で表示するかどうか
     */
    private boolean isTablet;
    /**
     * 表示する種別
     */
    private ProgressShotType progressType;
    /**
     * 画面幅
     */
    private int screenWidth;

    /**
     * SeekBar の上限（表示値）
     */
    private int rangeMax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logDebug("ProgressFragment", "called onCreateView().");

        // Arguments から各種パラメータを取得する。
        Bundle args = getArguments();
        // Both argument keys must be present; progressType drives the colours, the shot kind
        // passed to the detail screen and the slice/volley sign handling below.
        progressType = ProgressShotType.findByType(args.getInt("key_progressTypeValue"));
        progressMapKey = args.getString("key_progressMapKey");
        // When true, speeds are shown in mph and the slider uses the mph range chosen below.
        isTablet = ShotDataUtil.isMphUnit(getActivity());

        legendColor = progressType.getColor2(getActivity());

        //画面幅を取得
        screenWidth = (new DisplayHelper(this.getActivity())).getDisplaySize().x;
        graphLeftMargin = getResources().getDimension(R.dimen.progress_graph_area_left_margin);
        float graphRightMargin = getResources().getDimension(R.dimen.progress_graph_area_right_margin);
        // Horizontal pixels available to the bars; drawGraph2 and setLinePosition2 both scale a
        // value over seekMax onto this width and add graphLeftMargin, so the bars and the target
        // marker share one scale.
        graphWidth = screenWidth - graphLeftMargin - graphRightMargin;

        LinearLayout progressLayout = (LinearLayout) inflater.inflate(R.layout.progress, null);

        progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar_in_progress);

        targetContainerWrapper = (FrameLayout) progressLayout.findViewById(R.id.progress_target_container_wrapper);
        targetWrapperWidth = getResources().getDimension(R.dimen.progress_target_container_wrapper_width);

        targetContainer = (LinearLayout) progressLayout.findViewById(R.id.progress_target_container);
        targetContainerLarge = (LinearLayout) progressLayout.findViewById(R.id.progress_target_container_large);

        targetParam = (AriakeTextView) progressLayout.findViewById(R.id.progress_target_param);
        targetParamLarge = (AriakeTextView) progressLayout.findViewById(R.id.progress_target_param_large);
        AriakeTextView targetUnitLarge = (AriakeTextView) progressLayout.findViewById(R.id.progress_target_unit_large);

        AriakeTextView legend_avg = (AriakeTextView) progressLayout.findViewById(R.id.progress_legend_avg);
        legend_avg.setTextColor(legendColor);

        RelativeLayout progressTotalArea = (RelativeLayout) progressLayout.findViewById(R.id.progress_total_area);
        progressTotalArea.setBackgroundColor(legendColor);

        //単位の表示非表示切替のための Text もここで読み込んでおく
        AriakeTextView totalAvgUnit = (AriakeTextView) progressLayout.findViewById(R.id.progress_total_avg_unit);
        AriakeTextView totalMaxUnit = (AriakeTextView) progressLayout.findViewById(R.id.progress_total_max_unit);

        // The fragment tag decides the mode: only the tag hitball_spin selects spin, and the same
        // tag is passed to the data queries.
        isSpin = getTag().equals("hitball_spin");
        // For slice and volley spin, drawGraph2, getView and the totals swap min and max and
        // drawGraph2 negates them, so bars run left to right over positive magnitudes.
        isInverted = isSpin && progressType.isSliceOrVolley();

        // Speed/Spin でseekbarのレンジやMIN/MAXの数値を変える。
        if (isSpin) {
            // The spin slider runs 0..100 with no offset and is read as tenths, covering 0.0 to
            // 10.0; unitSuffix stays null, which later hides the row units.
            rangeMax = 100;
            dispSeekMin = 0;
            targetUnitLarge.setVisibility(View.GONE);
            totalAvgUnit.setVisibility(View.GONE);
            totalMaxUnit.setVisibility(View.GONE);
        } else {
            // The speed slider spans dispSeekMin..rangeMax in display units, 19..124 for mph and
            // 30..200 otherwise, so the SeekBar itself runs 0..105 or 0..170.
            rangeMax = (isTablet) ? 124 : 200;
            dispSeekMin = isTablet ? 19 : 30;
            unitSuffix = ShotDataUtil.getSpeedUnitLabel(getActivity());
            unitSuffix = " " + unitSuffix;
            targetUnitLarge.setText(unitSuffix);
            targetUnitLarge.forceLayout();
            totalAvgUnit.setText(unitSuffix);
            totalMaxUnit.setText(unitSuffix);
        }

        //値の読み込み
        double defaultValue = getCurrentAverage();
        //目標値を割り出し表示
        int targetDisp = (isTablet && !isSpin) ?
                (int) Math.round(ShotDataUtil.kmToMiles(defaultValue + 30)) : (int) Math.round(defaultValue + dispSeekMin);
        //SeekBarの初期値を算出
        int targetInit = targetDisp - dispSeekMin;
        //スピン以外は SeekBar の範囲内に収める
        if (!isSpin) {
            // targetInit turns the stored target into a slider position. Example without mph:
            // stored 70 gives 70 + 30 = 100 shown, so the position is 70; with mph the stored
            // value plus 30 goes through kmToMiles and is rounded before 19 is taken off. Speed
            // positions are clamped into 0..seekMax so an out-of-range target still yields a valid
            // position; spin is left unclamped.
            if (targetInit < 0) {
                targetInit = 0;
            }
            if (targetInit > rangeMax - dispSeekMin) {
                targetInit = rangeMax - dispSeekMin;
            }
        }

        // Both labels start from the same position; formatSeekProgress turns it back into the
        // display value.
        targetParam.setText(formatSeekProgress(targetInit));
        targetParamLarge.setText(formatSeekProgress(targetInit));

        totalAvgParam = (AriakeTextView) progressLayout.findViewById(R.id.progress_total_avg_param);
        totalMaxParam = (AriakeTextView) progressLayout.findViewById(R.id.progress_total_max_param);

        //初期値設定
        totalAvgParam.setText(formatValue(0.0));
        // The totals read zero until LoadProgressTask fills them in onPostExecute.
        totalMaxParam.setText(formatValue(0.0));

        //平均線の幅を dimen から取得する。
        lineWidth = getResources().getDimension(R.dimen.progress_list_item_line_width);

        seekBar = (SeekBar) progressLayout.findViewById(R.id.progress_seekbar);
        // The SeekBar is fully transparent but still takes touches; the visible marker is
        // targetContainerWrapper, moved by setLinePosition2.
        seekBar.setAlpha(0f);
        // seekMax is the SeekBar's span: 170 or 105 for speed, 100 for spin. The SeekBar's
        // progress is the only place the current target is kept.
        seekMax = rangeMax - dispSeekMin;
        seekBar.setMax(seekMax);
        seekBar.setProgress(targetInit);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change relabels the target, moves the
                // marker and recolours the rows.
                targetParam.setText(formatSeekProgress(progress));
                targetParamLarge.setText(formatSeekProgress(progress));

                AppLogger.logDebug("ProgressFragment", "width :" + ProgressFragment.this.seekBar.getWidth());
                AppLogger.logDebug("ProgressFragment", "mSeekBar.getMax() :" + ProgressFragment.this.seekBar.getMax());
                AppLogger.logDebug("ProgressFragment", "progress :" + progress);

                //目標値の表示をつまみの位置に移動する。
                setLinePosition2(progress);
                //位置が変わるたびにリストの背景を変える。
                setItemBackgroundColor2(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is held the small label is hidden and the enlarged one shown;
                // onStopTrackingTouch reverses this.
                targetContainer.setVisibility(View.INVISIBLE);
                targetContainerLarge.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                targetContainerLarge.setVisibility(View.INVISIBLE);
                targetContainer.setVisibility(View.VISIBLE);
            }

        });

        listView = (ListView) progressLayout.findViewById(R.id.progress_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * クリックされた日の詳細画面を開く
             */
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // The adapter holds the same DailyStats objects as items, so the clicked row maps
                // directly to its day.
                DailyStats item = (DailyStats) listView.getItemAtPosition(position);
                openDetail(item);
            }
        });
        //Activity が保持しているリストを取得する
        items = ((ProgressActivity) getActivity()).getShotData(progressMapKey);

        // The load runs off the UI thread; if the activity already had a cached list, items is
        // non-null here and the task only reads the totals.
        loadTask = new LoadProgressTask();
        loadTask.execute();
        return progressLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.logDebug("ProgressFragment", "called onPause()");
        // A running load is cancelled and dropped so onResume starts a fresh one; a cancelled
        // AsyncTask does not run onPostExecute, so its result never reaches the views.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // The target is stored with the inverse of the conversion in onCreateView. Example without
        // mph: position 70 gives 70 + 30 = 100, then 100 - 30 = 70 is stored, which onCreateView
        // turns back into position 70. With mph the display value position + 19 goes through
        // milesToKm and 30 is taken off.
        int progress = seekBar.getProgress() + dispSeekMin;
        //スピン以外で mph 表示の場合は変換して保存する
        double targetValue = (isTablet && !isSpin) ? ShotDataUtil.milesToKm(progress) - 30 : progress - dispSeekMin;
        ProgressActivity activity = (ProgressActivity) getActivity();
        activity.setTargetValue(progressMapKey, targetValue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadTask is null only after onPause cancelled it, so the data is reloaded. Right after
        // onCreateView the task is usually still running and nothing is done; a finished task only
        // needs the marker re-placed.
        if (loadTask == null) {
            loadTask = new LoadProgressTask();
            loadTask.execute();
        } else {
            if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                //SeekBarの値の位置に目標値の表示を移動する。
                setLinePosition2(seekBar.getProgress());
                targetContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Activity に保持されている目標値を取得する
     *
     * @return 目標値
     */
    private double getCurrentAverage() {
        // The value is the slider-relative target written by onPause for this key.
        ProgressActivity activity = (ProgressActivity) getActivity();
        return activity.getCurrentDefaultValue2(progressMapKey);
    }

    /**
     * SeekBarの値に応じて指定したタイプの色に対応した Drawableを取得するメソッド
     */
    @SuppressWarnings("deprecation")
    private Drawable getBackgroundDrawable2(double value) {
        AppLogger.logDebug("ProgressFragment", "called getBackgroundDrawable(), avg : " + value);
        // The comparison is made in display units: slider progress, divided by 10 for spin, plus
        // the speed offset, against the magnitude of the day's average.
        double progress = seekBar.getProgress();
        // スピンは SeekBar 上で10倍の値になっている
        if (isSpin) {
            progress = progress / 10;
        }
        AppLogger.logDebug("ProgressFragment", "getBackgroundDrawable(), progress : " + progress);
        AppLogger.logDebug("ProgressFragment", "getBackgroundDrawable(), mDispSeekMin : " + dispSeekMin);
        // Rows whose average magnitude reaches the target get the type's highlight drawable;
        // others get the plain selector. Example without mph: 70 + 30 = 100, so an average of 105
        // is highlighted and 95 is not. For spin, progress 35 means 3.5, which an average of -4.0
        // meets through Math.abs.
        if (progress + dispSeekMin <= Math.abs(value)) {
            return progressType.getDrawable2(getActivity());
        } else {
            return getActivity().getResources().getDrawable(R.drawable.progress_selector);
        }
    }

    /**
     * 詳細画面に遷移するメソッド
     */
    private void openDetail(DailyStats item) {
        // The extras carry a QuickView flag, the day's UTC millisecond range and the shot kind
        // name.
        Intent intent = new Intent(getActivity(), DayTopDetailDataActivity.class);

        intent.putExtra("QuickView", true);

        //アイテムの日付の開始時刻と終了時刻を算出し渡す
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields so start is exactly midnight UTC of the item's day; the
        // month is passed unchanged, the same value getView shows as getMonth() + 1 in the
        // Japanese format.
        cal.clear();
        cal.set(item.getYear(), item.getMonth(), item.getDay());
        long start = cal.getTimeInMillis();
        // Adding one day rolls over month and year ends, and subtracting 1 ms makes EndTime the
        // last millisecond of the same day, so the range covers exactly that day.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long end = cal.getTimeInMillis() - 1;
        intent.putExtra("StartTime", start);
        intent.putExtra("EndTime", end);
        // The shot kind is passed as the enum constant's name.
        intent.putExtra("ShotKind", progressType.getShotType().name());
        startActivity(intent);
    }

    /**
     * 最小〜最大のグラフと平均線を描画するメソッド
     */
    private void drawGraph2(ProgressGraphView graph, View line, DailyStats item) {
        AppLogger.logDebug("ProgressFragment", "called drawGraph()");
        float widthParam1, widthParam2, avgParam;
        // The bar runs from widthParam2 on the left to widthParam1 on the right. When inverted,
        // the negated min becomes the right end and the negated max the left end: min -4.0 and max
        // -1.0 give a bar from 1.0 to 4.0.
        if (isInverted) {
            widthParam1 = (float) (item.getMin() * -1.0);
        } else {
            widthParam1 = (float) item.getMax();
        }
        if (isInverted) {
            widthParam2 = (float) (item.getMax() * -1.0);
        } else {
            widthParam2 = (float) item.getMin();
        }
        if (isInverted) {
            avgParam = (float) (item.getAverage() * -1.0);
        } else {
            avgParam = (float) item.getAverage();
        }

        ViewGroup.LayoutParams params = graph.getLayoutParams();
        float maxValue;
        // Spin values are in real units while seekMax counts tenths, so the scale is divided by 10
        // to match.
        if (isSpin) {
            maxValue = seekMax / 10f;
        } else {
            maxValue = seekMax;
        }
        // Example without mph on a 1000 px graph: min 80 and max 120 give a bar 1000 * 40 / 170 =
        // 235 px wide, shifted 1000 * (80 - 30) / 170 = 294 px past the left margin.
        int graphLength = (int) (graphWidth * (widthParam1 - widthParam2) / maxValue);
        params.width = graphLength;
        graph.setLayoutParams(params);

        float translationL = graphWidth * (widthParam2 - dispSeekMin) / maxValue;
        graph.setTranslationX(graphLeftMargin + translationL);
        graph.setVisibility(View.VISIBLE);

        // The average line uses the same scale as the bar and is centred on its value by
        // subtracting half its width.
        float avgLeft = (graphWidth * (avgParam - dispSeekMin) / maxValue) + graphLeftMargin - (lineWidth / 2);

        line.setTranslationX(avgLeft);
        line.setVisibility(View.VISIBLE);
    }

    private String formatValue(double value) {
        // Speed is a whole number padded to three characters; spin gets one decimal and a forced
        // sign, except magnitudes under 0.05, which drop the forced plus. String.format uses the
        // default locale, so the decimal separator follows it.
        String formatString = isSpin ?
                ((Math.abs(value) < 0.05f) ? "%1.1f" : "%+1.1f") :
                "%3.0f";
        return String.format(formatString, value);
    }


    /**
     * 目標値の表示をSeekBarのつまみの位置に移動させるメソッド
     *
     * @param progress 現在地
     */
    private void setLinePosition2(int progress) {
        AppLogger.logDebug("ProgressFragment", "called setLinePosition(), progress : " +
                progress);

        //SeekBarの最大値を取得
        int seekMax = seekBar.getMax();
        AppLogger.logDebug("ProgressFragment", "setLinePosition(), seekMax : " + seekMax);
        // Uses the same scale as drawGraph2, with no offset to remove since progress starts at 0.
        // Example: progress 85 of 170 on a 1000 px graph puts the thumb centre at 500 px plus the
        // left margin; the wrapper is then shifted left by half its width to centre on it.
        float translationX = (graphWidth * progress / seekMax) + graphLeftMargin;
        AppLogger.logDebug("ProgressFragment", "setLinePosition(), translationX : " + translationX);

        //コンテナの位置をつまみの中央に移動させる。
        targetContainerWrapper.setTranslationX(translationX - (targetWrapperWidth / 2));
    }

    private String formatSeekProgress(int progress) {
        double f;
        AppLogger.logDebug("ProgressFragment", "called convertSeekProgressForDisp(), " + progress);
        f = progress;
        // Speed adds the offset back. Slice/volley spin is negated except at zero, because
        // negating 0.0 yields -0.0, which String.format prints with a minus sign.
        if (!isSpin) {
            f += dispSeekMin;
        } else if (progressType.isSliceOrVolley() && f != 0.0) {
            f = f * -1.0;
        }
        // Spin progress counts tenths. Example for slice: progress 35 becomes -35, then -3.5,
        // printed as -3.5.
        if (isSpin) {
            f = f / 10;
        }

        String formatString = isSpin ?
                ((Math.abs(f) < 0.05f) ? "%1.1f" : "%+1.1f") :
                "%3.0f";
        String result = String.format(formatString, f);

        // Left-padding makes every spin label from 0.0 to plus or minus 10.0 five characters long:
        // 0.0 gets two spaces, -3.5 one.
        if (isSpin) {
            //5文字になるよう左を空白で埋める
            int length = result.length();
            StringBuilder sb = new StringBuilder();
            for (int i = length; i < 5; ++i) {
                sb.append(" ");
            }
            sb.append(result);
            result = sb.toString();
        }
        return result;
    }

    /**
     * SeekBarの値に応じて表示中のitemの背景を変えるメソッド
     *
     * @param progress 現在地(Progress値 int)
     */
    void setItemBackgroundColor2(int progress) {

        AppLogger.logDebug("ProgressFragment", "called setItemBackgroundColor(), progress : " +
                progress);

        // Only visible rows have views, so child i shows item i + firstVisiblePosition; rows
        // scrolled in later get their colour from getView.
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        AppLogger.logDebug("ProgressFragment", "VisiblePosition : " + firstVisiblePosition);
        int itemCount = listView.getChildCount();
        AppLogger.logDebug("ProgressFragment", "childCount : " + itemCount);
        for (int i = 0; i < itemCount; i++) {
            //中身が存在する場合のみ処理を行う
            if ((i + firstVisiblePosition) < items.size()) {
                double score = items.get(i + firstVisiblePosition).getAverage();

                View childView = listView.getChildAt(i);
                if (childView != null) {
                    // Each row is compared with the current slider position, which
                    // getBackgroundDrawable2 reads itself.
                    Drawable background = this.getBackgroundDrawable2(score);
                    childView.setBackground(background);
                }
            }
        }
    }

    /**
     * Adapter.
     */
    public class ProgressAdapter extends ArrayAdapter<DailyStats> {

        /**
         * LayoutInflater.
         */
        private LayoutInflater inflater;

        /**
         * constructor.
         *
         * @param context  Context.
         * @param resource Resource.
         */
        public ProgressAdapter(Context context, int resource) {
            super(context, resource);
            // The inflater is fetched once here and reused by getView.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * ViewHolder.
         */
        public class ViewHolder {
            AriakeTextView yearText;
            AriakeTextView dateText;
            AriakeTextView avgText;
            AriakeTextView avgUnitText;
            AriakeTextView minText;
            AriakeTextView maxText;
            AriakeTextView hyphenText;
            AriakeTextView minMaxUnitText;
            ProgressGraphView graph;
            View line;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppLogger.logDebug("ProgressFragment", "called getView(). , position:" + position);

            ViewHolder holder;
            // New row views are inflated once with their fixed colours and hyphen; recycled views
            // reuse the holder stored in their tag, so every per-item value must be set again
            // below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.progress_item, null);
                holder = new ViewHolder();
                holder.yearText = (AriakeTextView) convertView.findViewById(R.id.progress_item_year_text);
                holder.dateText = (AriakeTextView) convertView.findViewById(R.id.progress_item_date_text);
                holder.avgText = (AriakeTextView) convertView.findViewById(R.id.progress_item_avg_text);
                holder.avgText.setTextColor(legendColor);
                holder.avgUnitText = (AriakeTextView) convertView.findViewById(R.id.progress_item_avg_unit_text);
                holder.avgUnitText.setTextColor(legendColor);
                holder.minText = (AriakeTextView) convertView.findViewById(R.id.progress_item_min_text);
                holder.maxText = (AriakeTextView) convertView.findViewById(R.id.progress_item_max_text);
                holder.hyphenText = (AriakeTextView) convertView.findViewById(R.id.progress_item_hyphen);
                holder.hyphenText.setText(" - ");
                holder.minMaxUnitText = (AriakeTextView) convertView.findViewById(R.id.progress_item_min_max_unit_text);
                holder.graph = (ProgressGraphView) convertView.findViewById(R.id.progress_item_graph);
                holder.line = convertView.findViewById(R.id.progress_item_line);
                holder.line.setBackgroundColor(legendColor);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DailyStats item = getItem(position);
            AppLogger.logDebug("ProgressFragment", "item : " + "position = " + position + " " + item.toString());

            holder.yearText.setText(String.valueOf(item.getYear()));

            String date;
            //日本語ロケールの場合は専用の書式で表示する。
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                date = getString(R.string.progress_date_format,
                        item.getMonth() + 1, item.getDay());
            } else {
                date = DateFormatter.formatMonthDay(getContext(), item.getYear(), item.getMonth(), item.getDay());
            }
            holder.dateText.setText(date);
            holder.avgText.setText(formatValue(item.getAverage()));

            double max, min;
            // Inverted spin swaps the labels so the min column shows the day's max and the max
            // column its min, matching the bar ends in drawGraph2.
            if (isInverted) {
                max = item.getMin();
            } else {
                max = item.getMax();
            }
            if (isInverted) {
                min = item.getMax();
            } else {
                min = item.getMin();
            }
            holder.minText.setText(formatValue(min));
            holder.maxText.setText(formatValue(max));
            //単位の表示非表示
            if (unitSuffix == null) {
                holder.avgUnitText.setVisibility(View.GONE);
                holder.minMaxUnitText.setVisibility(View.GONE);
            } else {
                holder.avgUnitText.setText(unitSuffix);
                holder.avgUnitText.setVisibility(View.VISIBLE);
                holder.minMaxUnitText.setText(unitSuffix);
                holder.minMaxUnitText.setVisibility(View.VISIBLE);
            }
            // Background and bar are set on every bind, since a recycled view keeps the previous
            // row's state.
            Drawable background = getBackgroundDrawable2(item.getAverage());
            convertView.setBackground(background);
            drawGraph2(holder.graph, holder.line, item);
            return convertView;
        }
    }

    /**
     * Reads the totals and, if needed, the daily list in the background, then binds them on the UI
     * thread.
     */
    class LoadProgressTask extends AsyncTask<Void, Void, DailyStats> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * DBからデータを読み込むメソッド
         * 集計値を返し、日ごとのリストが未取得ならそれも読み込む。
         */
        @Override
        protected DailyStats doInBackground(Void... params) {

            DataAccessManager manager = DataAccessManager.getInstance(getActivity());
            DailyStats aggregationData;

            List<DailyStats> tempItems = new ArrayList<DailyStats>();
            // The call with true returns the aggregate, and its first entry is taken as the
            // totals, so the query must return at least one element.
            tempItems = manager.getFilteredRecords(tempItems, progressType, getTag(), true, isTablet);
            aggregationData = tempItems.get(0);

            // The daily list is read only when the activity had no cached list for this key; it is
            // handed to the activity in onPostExecute.
            if (items == null) {
                items = new ArrayList<DailyStats>();
                items = manager.getFilteredRecords(items, progressType, getTag(), false, isTablet);
            }
            return aggregationData;
        }

        /**
         * 読み込んだデータを表示する
         */
        @Override
        protected void onPostExecute(DailyStats aggregationData) {
            FragmentActivity activity = getActivity();
            // The views are filled only while still attached to a ProgressActivity; once detached
            // getActivity returns null and nothing is touched.
            if (activity != null && activity instanceof ProgressActivity) {
                //非同期で読み込んだデータを Activity にセットする。
                ((ProgressActivity) activity).setShotData(progressMapKey, items);
                //平均値と最大値を表示する。
                totalAvgParam.setText(formatValue(aggregationData.getAverage()));

                double max;
                // For inverted spin the total max label shows the min value, consistent with the
                // swapped row labels.
                if (isInverted) {
                    max = aggregationData.getMin();
                } else {
                    max = aggregationData.getMax();
                }
                totalMaxParam.setText(formatValue(max));

                // A new adapter is built on each load; the list then creates rows through getView.
                adapter = new ProgressAdapter(getActivity(), R.layout.progress_item);
                adapter.addAll(items);
                listView.setAdapter(adapter);
                //スライダの位置へコンテナを移動する。
                setLinePosition2(seekBar.getProgress());
                targetContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
