/*
 * Shows one day's date and its shot time range in a header, with previous/next buttons that ask
 * the hosting activity to switch days. onCreateView reads the day from the fragment arguments,
 * loads the shared TimelineDataManager and calls setDate. setDate starts StartEndTimesGetTask to
 * fetch the range off the UI thread, and onPostExecute passes the result to updateTimeDisplay. A
 * button click goes through navigateDay, which only notifies the listener set in onAttach. The
 * fragment's own date stays unchanged until setDate is called again.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineDataManager;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DayOverViewDayTime extends Fragment implements View.OnClickListener {
    FrameLayout rootView = null;

    /**
     * The defaults are replaced by the arguments in onCreateView and by setDate; these three
     * values are what every TimelineDataManager lookup here receives.
     */
    int year = 1970;
    int month = 0;
    int day = 1;

    // タイムライン検索するデータ
    TimelineDataManager overviewStore = null;

    // 前日/翌日ボタン
    Button previousButton = null;
    Button nextButton = null;

    // 撮影時間開始
    long startMillis = 0;
    // 撮影時間終了
    long endMillis = 0;

    TextView dateText = null;
    TextView timeText = null;
    DataAccessManager database = null;
    /**
     * Assigned in onAttach from the host activity and cleared in onDetach, so it holds a listener
     * only while the fragment is attached.
     */
    OnDateChangeListener listener;

    /**
     * 表示する日の変更を通知するリスナ
     */
    public interface OnDateChangeListener {
        void onDateSelected(int year, int month, int day);
    }

    /*
     * 表示日を指定するファクトリ
     */
    public static DayOverViewDayTime newInstance(int year, int month, int day) {
        // The keys must match the ones onCreateView reads back from getArguments.
        DayOverViewDayTime instance = new DayOverViewDayTime();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        instance.setArguments(args);
        return instance;
    }

    /**
     * 表示する日付と時刻の範囲を表示する
     *
     * @param shotTime 撮影時間範囲
     */
    private void updateTimeDisplay(final long[] shotTime) {

        startMillis = 0;
        endMillis = 0;

        // shotTime needs at least two elements, start at index 0 and end at index 1, as filled by
        // getDayRange in the task.
        startMillis = shotTime[0];
        endMillis = shotTime[1];

        // 日付
        final String dateStr;
        // The Japanese locale gets the long date format; every other locale gets the medium one.
        if (getResources().getConfiguration().locale.equals(Locale.JAPAN)) {
            dateStr = DateFormatter.formatLongDate(getActivity(), year, month, day);
        } else {
            dateStr = DateFormatter.formatMediumDate(getActivity(), year, month, day);
        }

        // 時刻 (UTCとして整形する)
        final String startTime;
        final String endTime;
        // Formatting in UTC shows the stored millis without a local offset: a start of 32,400,000
        // ms prints as 09:00 whatever the device time zone is.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        final String FORMAT_24HOURS = "kk:mm";
        cal.setTimeInMillis(startMillis);
        startTime = (String) DateFormat.format(FORMAT_24HOURS, cal);

        // Reusing one Calendar works because startTime is already formatted before its time is
        // overwritten.
        cal.setTimeInMillis(endMillis);
        endTime = (String) DateFormat.format(FORMAT_24HOURS, cal);

        dateText.setText(dateStr);
        timeText.setText(startTime + " - " + endTime);

        // 前日/翌日のデータの有無でボタンを有効にする
        final int[] adjacentDay = {0, 0, 0};
        // Direction 1 asks for the previous day with data and 2 for the next, as in navigateDay;
        // only the returned flag is used here, so adjacentDay is just scratch output.
        boolean dateExist = overviewStore.getDateParts(year, month, day, 1, adjacentDay);
        previousButton.setEnabled(dateExist);
        dateExist = overviewStore.getDateParts(year, month, day, 2, adjacentDay);
        nextButton.setEnabled(dateExist);
    }

    @Override
    public void onClick(View v) {
        // The back button maps to direction 1 and the forward button to 2; clicks on other views
        // do nothing.
        int id = v.getId();
        switch (id) {
            case R.id.daydetailed_header_back:
                navigateDay(1);
                break;
            case R.id.daydetailed_header_forward:
                navigateDay(2);
                break;
            default:
                break;
        }
    }

    /*
     * データ管理クラスを取得し、データがなければ初期化する
     */
    protected void loadData() {
        database = DataAccessManager.getInstance(getActivity());
        overviewStore = TimelineDataManager.getInstance();

        // タイムライン用のリスト
        List<DailySummary> slist = overviewStore.getShotList();
        // The shared store is initialised only when its shot list is null or empty, so a list that
        // is already loaded is reused as is.
        if (slist == null || slist.size() <= 0) {
            overviewStore.init(getActivity());
        }
    }

    /**
     * 前/次の日の表示を行う
     *
     * @param direction 前(1)/次(2)
     */
    public void navigateDay(int direction) {
        // 隣接する日付を設定する
        final int[] adjacentDay = {0, 0, 0};
        // On success getDateParts writes the adjacent day's year, month and day into adjacentDay
        // in that order, which is the order passed to the listener.
        boolean dateExist = overviewStore.getDateParts(year, month, day, direction, adjacentDay);
        if (dateExist) {
            // アクティビティへ通知する
            listener.onDateSelected(adjacentDay[0], adjacentDay[1], adjacentDay[2]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.day_over_view_day_time, null);
        previousButton = (Button) rootView.findViewById(R.id.daydetailed_header_back);
        nextButton = (Button) rootView.findViewById(R.id.daydetailed_header_forward);
        dateText = (TextView) rootView.findViewById(R.id.day_overview_date_text);
        timeText = (TextView) rootView.findViewById(R.id.day_overview_time_text);

        Intent intent = getActivity().getIntent();
        Bundle args = getArguments();
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");

        // The initial button states come from the activity's intent extras; updateTimeDisplay
        // later replaces them with what the store reports once the time range arrives.
        boolean hasPrevDate = intent.getBooleanExtra("Previos", false);
        previousButton.setEnabled(hasPrevDate);
        boolean hasNextDate = intent.getBooleanExtra("Next", false);
        nextButton.setEnabled(hasNextDate);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // This has to run before setDate, because the task and updateTimeDisplay both use
        // overviewStore.
        loadData();

        setDate(year, month, day);
        return rootView;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /*
     * 表示する日を設定し、時間範囲の取得を開始する
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;

        // Each call starts a new task; doInBackground does not read the Integer argument.
        new StartEndTimesGetTask().execute(0);
    }

    /**
     * アクティビティ通知リスナ設定
     *
     * @param activity アクティビティ通知 (リスナ)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // activityにOnDateChangeListenerを実装しているか確認（必須)
        listener = (OnDateChangeListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // activityのOnDateChangeListener実装を解除
        listener = null;
    }

    /**
     * 表示日の開始・終了時刻を取得するタスク
     * <p>
     * キャンセルされた場合やフラグメントが追加されていない場合は表示しない。
     * </p>
     */
    public class StartEndTimesGetTask extends AsyncTask<Integer, Object, long[]> {
        final String tag = "StartEndTimesGetTask";

        @Override
        protected void onPreExecute() {
        }

        // doInBackgroundの中で表示データを取得して返す
        @Override
        protected long[] doInBackground(Integer... params) {
            long[] times;
            // Cancellation is checked once before querying; a cancel after this point still lets
            // getDayRange run, and onPostExecute then drops the result.
            if (isCancelled()) {
                // キャンセル時は null を返す
                AppLogger.logDebug(tag, "doInBackground -end => null <= cancel");
                times = null;
            } else {
                // 時間範囲を取得する
                times = new long[]{0, 0};
                // getDayRange fills the array in place with the start and end millis for the
                // current year, month and day fields.
                overviewStore.getDayRange(year, month, day, times);
            }
            return times;
        }

        @Override
        protected void onPostExecute(long[] times) {
            // 画面表示
            if (!isCancelled() && isAdded()) {
                // isAdded keeps a result that arrives after the fragment is removed from reaching
                // updateTimeDisplay, which needs getResources and getActivity.
                updateTimeDisplay(times);
            } else {
                AppLogger.logDebug(tag, "onPostExecute -end => null <= cancel");
            }
        }
    }
}
