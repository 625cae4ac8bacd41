/*
 * Shows one day's shot totals for eight swing types as a circle chart plus eight tappable count
 * panels, and opens the detail screen for a chosen type. The day comes from the fragment
 * arguments. onCreateView and loadDay turn it into a UTC millisecond range and restart a loader,
 * whose result is stored in shots and posted through the handler to reloadIfReady, which calls
 * buildChart to recount and rebuild the chart. buildChart depends on onCreateView having run,
 * because it uses resources, circleChart, scrollView and shotViews, which are set there. Taps on
 * the chart center, a chart part or a count panel all end in openDetail, which passes the counted
 * shots' first and last impact id and a swing type name.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.DayTopDetailDataActivity;
import com.draratro.smarttennissensor.app.setup.NoteEditDialog;
import com.draratro.smarttennissensor.dataaccess.ShotDataLoader;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.CircleChart;
import com.draratro.smarttennissensor.view.util.ClipShape;
import com.draratro.smarttennissensor.view.util.ShapeStyle;
import com.draratro.smarttennissensor.view.util.ShotDataUtil.SwingType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * DayOverViewPlayReportFragment.
 */
public class DayOverViewPlayReportFragment extends Fragment implements View.OnTouchListener, CircleChart.PartClickListener {
    /**
     * The same id is used for every restart, so loading a new day replaces the previous loader
     * instead of running beside it.
     */
    private static final int LOADER_ID = 0;

    /**
     * Root view inflated in onCreateView; buildChart looks up the eight count panels inside it.
     */
    private ScrollView scrollView = null;
    AriakeTextView ariakeTextView = null;
    /**
     * Target date. These defaults are replaced by the fragment arguments in onCreateView and by
     * loadDay; month is zero-based, as java.util.Calendar expects.
     */
    private int year = 1970;
    private int month = 0;
    private int day = 1;

    private int layoutRes = R.layout.day_over_view_play_report;

    /**
     * Holds the last loader made by onCreateLoader.
     */
    private ShotDataLoader loader;

    /**
     * Created in onCreateView. It is used only to post reloadIfReady and to cancel those posts in
     * loadDay and onDestroyView.
     */
    private Handler handler;

    private int playerHeight = 170;
    private int playerHeightBase = 170;

    //タッチ座標のｘ座標
    private float touchStartX = 0;
    private float scrollOffset = 0;
    private float touchDownX = 0;
    private float touchUpX = 0;
    private boolean touchMoved = false;

    private boolean visibleOnResume = true;

    CircleChart circleChart = null;

    ClipShape listHandler = null;

    /**
     * Smallest and largest impact id among counted shots. Long.MAX_VALUE and 0 are starting
     * points, so Math.min and Math.max in buildChart take the first real value. With no counted
     * shot they keep these values and are passed on as they are to the detail screen.
     */
    protected long firstShotTime = Long.MAX_VALUE;
    protected long lastShotTime = 0;

    TextView titleView = null;

    /**
     * One panel per swing type; buildChart binds chart part i to the panel at index i.
     */
    ArrayList<ShotView> shotViews = null;

    /**
     * Panel under the latest ACTION_DOWN; a panel's click listener opens the detail only when it
     * is this one.
     */
    ShotView selectedView = null;

    /**
     * Text colors of the pressed panel, saved on ACTION_DOWN and written back on ACTION_UP.
     */
    int savedShotColor = 0;
    int savedTextColor = 0;

    SwingType selectedKind = null;

    Resources resources = null;

    /**
     * Shot counts indexed by the shot's swing type code 0 to 7; buildChart zeroes and refills them
     * on each build.
     */
    private int[] shotCounts = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Null until the first load finishes, so reloadIfReady draws nothing before then; an empty
     * list draws zero counts.
     */
    private List<ShotData> shots = null;

    boolean[] kindSelected = { false, false, false, false, false, false, false, false };

    /**
     * ローカライズ対象のショット種別.
     */
    int[] kindLabelIds = {
            R.string.day_over_view_circle_chart_forehand_top,
            R.string.day_over_view_circle_chart_forehand_slice,
            R.string.day_over_view_circle_chart_backhand_top,
            R.string.day_over_view_circle_chart_backhand_slice,
            R.string.day_over_view_circle_chart_forehand_volley,
            R.string.day_over_view_circle_chart_backhand_volley,
            R.string.day_over_view_circle_chart_smash,
            R.string.day_over_view_circle_chart_serve
    };

    /**
     * Localized labels read from kindLabelIds in onCreateView. The array is final but its elements
     * are replaced, and index i labels chart part i.
     */
    final String[] kindLabels = { "", "", "", "", "", "", "", "" };

    private NoteEditDialog reportSettings = null;

    private boolean initialized = false;

    float touchDownY = 0;
    float touchOffsetY = 0;

    /**
     * Factory.
     *
     * @param year  対象年.
     * @param month 対象月.
     * @param day   対象日.
     * @return フラグメント.
     */
    public static DayOverViewPlayReportFragment newInstance(int year, int month, int day) {
        // The three values go into the arguments bundle under the keys onCreateView reads back, so
        // they stay with the fragment if it is recreated.
        DayOverViewPlayReportFragment fragment = new DayOverViewPlayReportFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("year", year);
        arguments.putInt("month", month);
        arguments.putInt("day", day);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The chart is built only once shots have loaded; an empty day is drawn with zero counts.
     */
    private void reloadIfReady() {
        // A redraw posted before the fragment was detached is dropped here.
        if (isDetached())
            return;

        if (shots == null)
            return;

        buildChart();

        circleChart.display();
    }

    LoaderManager.LoaderCallbacks<List<ShotData>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<ShotData>>() {


        @Override
        public void onLoaderReset(Loader loader) {
        }

        @Override
        public void onLoadFinished(Loader<List<ShotData>> loader, List<ShotData> data) {
            onListLoaded(loader, data);
        }

        @Override
        public Loader<List<ShotData>> onCreateLoader(int id, Bundle arg1) {
            // The range comes from the bundle that loadDay and onCreateView pass to restartLoader;
            // a missing key would read as 0.
            long start = arg1.getLong("start_time");
            long end = arg1.getLong("end_time");

            loader = createLoader(id, start, end);
            // forceLoad is called here so that loading begins as soon as the loader is created.
            loader.forceLoad();

            return loader;
        }

        public void onListLoaded(Loader<List<ShotData>> loader, List<ShotData> data) {
            // The list is stored before the redraw is posted, so the posted task reads the newest
            // result when it runs; loadDay removes posts still queued from an earlier day.
            DayOverViewPlayReportFragment.this.shots = data;

            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadIfReady();
                }
            });
        }
    };

    /**
     * ローダを生成する.
     *
     * @param id    ID.
     * @param start 開始UTC.
     * @param end   終了UTC.
     * @return ローダ.
     */
    protected ShotDataLoader createLoader(int id, long start, long end) {
        // Protected, so a subclass can return another loader for the same UTC range; the activity
        // is passed as context.
        return new ShotDataLoader(
                DayOverViewPlayReportFragment.this.getActivity(),
                start,
                end);
    }

    /**
     * Maps a chart index 0 to 7 to its swing type, in the same order as kindLabelIds; any other
     * index gives TypeAll. For example, 4 gives TypeForehandVolley.
     */
    public SwingType kindForIndex(int i) {
        SwingType kind = SwingType.TypeAll;
        switch (i) {
            case 0:
                kind = SwingType.TypeForehandTopSpin;
                break;
            case 1:
                kind = SwingType.TypeForehandSlice;
                break;
            case 2:
                kind = SwingType.TypeBackhandTopSpin;
                break;
            case 3:
                kind = SwingType.TypeBackhandSlice;
                break;
            case 4:
                kind = SwingType.TypeForehandVolley;
                break;
            case 5:
                kind = SwingType.TypeBackhandVolley;
                break;
            case 6:
                kind = SwingType.TypeOverhandSmash;
                break;
            case 7:
                kind = SwingType.TypeOverhandServe;
                break;
            default:
                break;
        }

        return kind;
    }

    public void buildChart() {
        // Counts and time bounds are cleared first, so a rebuild does not add to the totals of a
        // previous load.
        for (int i = 0; i < shotCounts.length; ++i) {
            shotCounts[i] = 0;
        }

        firstShotTime = Long.MAX_VALUE;
        lastShotTime = 0;

        circleChart.reset();

        // Sizes come from dimension resources in pixels and are truncated to int before
        // circleChart.setup.
        final int blankSize = (int) resources.getDimension(R.dimen.day_top_detail_thumbnail_circle_chart_blank_size);
        final int dashedWidth = (int) resources.getDimension(R.dimen.day_over_view_piechart_outside_diameter);
        final int dashedDiameter = (int) resources.getDimension(R.dimen.day_over_view_piechart_inside_diameter);
        final int bestMarkSize = (int) resources.getDimension(R.dimen.day_over_view_piechart_outside_edge);
        final int bestMarkDiameter = (int) resources.getDimension(R.dimen.day_over_view_piechart_inside_edge);
        circleChart.setup(dashedWidth, dashedDiameter, bestMarkSize, bestMarkDiameter,
                resources.getColor(R.color.day_over_view_tap_color),
                blankSize, resources.getColor(R.color.day_over_view_shadow_color),
                resources.getColor(R.color.day_over_view_zero_color));

        // Clears the text of panels from an earlier build before the chart parts are cleared.
        for (int i = 0; i < shotViews.size(); ++i) {
            shotViews.get(i).reset();
        }

        circleChart.clearParts();

        if (shots != null) {
            for (ShotData shotData : shots) {
                int swingType = shotData.getSwingType();

                boolean valid = false;
                // Only swing type codes 0 to 7 are counted, and only those shots widen the time
                // bounds; any other code is ignored. Shots with codes 0, 0 and 9 give
                // shotCounts[0] = 2, and the bounds come from the first two shots only.
                switch (swingType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        ++shotCounts[swingType];
                        valid = true;
                        break;
                    default:
                        break;
                }

                if (valid) {
                    firstShotTime = Math.min(firstShotTime, shotData.getImpactId());
                    lastShotTime = Math.max(lastShotTime, shotData.getImpactId());
                }
            }
        }

        //ショット領域を設定
        ShotView shot0 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_0));
        // Each panel layout is wrapped in a new ShotView, whose constructor also installs the
        // click and touch listeners.
        ShotView shot1 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_1));
        ShotView shot2 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_2));
        ShotView shot3 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_3));
        ShotView shot4 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_4));
        ShotView shot5 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_5));
        ShotView shot6 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_6));
        ShotView shot7 = new ShotView(this, (RelativeLayout) scrollView.findViewById(R.id.day_over_view_shot_kind_7));
        // Inserting at 0 to 7 puts these new panels ahead of any from an earlier build, so get(i)
        // in the loop below returns the ones just made.
        shotViews.add(0, shot0);
        shotViews.add(1, shot1);
        shotViews.add(2, shot2);
        shotViews.add(3, shot3);
        shotViews.add(4, shot4);
        shotViews.add(5, shot5);
        shotViews.add(6, shot6);
        shotViews.add(7, shot7);

        FragmentActivity activity = getActivity();

        // Without an activity the swing type colors can't be resolved, so the chart is left with
        // no parts and no click listener.
        if (isDetached() || activity == null) {
            return;
        }

        // Chart part i shows the count for swing type code setOrderMap[i], while its color and
        // label come from index i. For example, part 2 takes shotCounts[3] and part 4 takes
        // shotCounts[2].
        final int[] setOrderMap = { 0, 1, 3, 4, 2, 5, 6, 7 };
        for (int i = 0; i < 8; ++i) {
            SwingType kind = kindForIndex(i);

            ShapeStyle style = new ShapeStyle();
            style.setOrder(i);
            // The count is carried in the style's stroke width; ShotView.bind reads it back as the
            // panel's number.
            style.setStrokeWidth(shotCounts[setOrderMap[i]]);
            style.setColor(kind.getColor3(activity));
            style.setLabel(kindLabels[style.getOrder()]);

            circleChart.addPart(style);
            shotViews.get(i).bind(kind, style);
        }

        // Taps on the chart's center and parts come back to onCenterClicked and onPartClicked.
        circleChart.setOnPartsClickedListener(this);

        circleChart.update();
    }

    protected void openDetail(String shotType) {
        AppLogger.logError("DayOverViewPlayReportFragment", "shotType:" + shotType);

        // Reports the DayDetail and OverView screen names through ServerAccessManager before the
        // detail screen starts.
        ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious(
                "DayDetail",
                "OverView");

        Intent intent = new Intent(getActivity(), DayTopDetailDataActivity.class);
        // The detail screen gets its range as the first and last impact id of the counted shots,
        // not as the day's UTC bounds, and the swing type as its enum name.
        intent.putExtra("StartTime", firstShotTime);
        intent.putExtra("EndTime", lastShotTime);
        intent.putExtra("ShotKind", shotType);
        startActivity(intent);
    }

    @Override
    public void onCenterClicked() {
        // Plays the standard key click before navigating; the center opens the detail for all
        // swing types.
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        am.playSoundEffect(AudioManager.FX_KEY_CLICK);

        String shotType = SwingType.TypeAll.name();

        openDetail(shotType);
    }

    @Override
    public void onPartClicked(int index) {
        // The part index is turned into a swing type and matched against the bound panels. The
        // first panel with that type supplies the name; if none matches, nothing happens.
        SwingType kind = kindForIndex(index);

        for (ShotView shotView : shotViews) {
            if (kind == shotView.getKind()) {
                String shotType = shotView.getKind().name();

                AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                am.playSoundEffect(AudioManager.FX_KEY_CLICK);

                openDetail(shotType);

                break;
            }
        }
    }

    /**
     * 対象日を選択・更新する.
     *
     * @param year  対象年
     * @param month 対象月
     * @param day   対象日
     */
    public void loadDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        // Drops any redraw still queued from an earlier load before the new load starts.
        handler.removeCallbacksAndMessages(null);

        // The day is taken as a UTC day. Start is its 00:00:00.000, and end is one millisecond
        // before the next midnight, so the inclusive range spans 86,399,999 ms. Calendar is
        // lenient by default, so a day past the month's end rolls into the next month.
        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateTime.clear();
        dateTime.set(this.year, this.month, this.day);
        long start = dateTime.getTimeInMillis();

        dateTime.add(Calendar.DAY_OF_MONTH, 1);
        long end = dateTime.getTimeInMillis() - 1;

        Bundle args = new Bundle();
        args.putLong("start_time", start);
        args.putLong("end_time", end);

        // Destroying and then restarting under the same id makes onCreateLoader run again with the
        // new range.
        getActivity().getLoaderManager().destroyLoader(LOADER_ID);
        getActivity().getLoaderManager().restartLoader(LOADER_ID, args, loaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        scrollView = (ScrollView) inflater.inflate(layoutRes, null);

        // The callback handles no messages; the handler is used only for posted runnables.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });

        ScrollView ly = (ScrollView) scrollView.findViewById(R.id.day_over_view);

        resources = getResources();

        circleChart = (CircleChart) scrollView.findViewById(R.id.circle_chart);
        shotViews = new ArrayList<ShotView>();

        //データロード.
        Bundle arguments = getArguments();

        this.year = arguments.getInt("year");
        this.month = arguments.getInt("month");
        this.day = arguments.getInt("day");

        {
            // Labels are resolved before any chart is built, because buildChart copies them into
            // each part's style.
            for (int i = 0; i < 8; ++i) {
                kindLabels[i] = getString(kindLabelIds[i]);
            }
        }

        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dateTime.clear();
        dateTime.set(this.year, this.month, this.day);
        long start = dateTime.getTimeInMillis();

        dateTime.add(Calendar.DAY_OF_MONTH, 1);
        long end = dateTime.getTimeInMillis() - 1;

        Bundle args = new Bundle();
        args.putLong("start_time", start);
        args.putLong("end_time", end);

        getActivity().getLoaderManager().destroyLoader(LOADER_ID);
        getActivity().getLoaderManager().restartLoader(LOADER_ID, args, loaderCallbacks);

        // This draws at once only if shots is already set from an earlier load; otherwise the
        // chart waits for the loader result.
        reloadIfReady();

        // loadDay repeats the range computation and loader restart for the same date, and it also
        // clears queued redraws.
        loadDay(year, month, day);

        return scrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes queued redraws so none of them runs after the view hierarchy is gone.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * 復帰時.
     */
    @Override
    public void onResume() {
        super.onResume();

        visibleOnResume = true;
    }


    /**
     * タッチ時にショット表示の色を切り替える.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        touchMoved = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = e.getRawX();
                touchStartX = touchDownX;
                touchDownY = e.getRawY();

                if (shotViews == null) {
                    AppLogger.logDebug("DayOverViewPlayReportFragment", "mTextContList is null.");
                    break;
                }

                // Finds the panel whose layout received the touch. If none matches, selectedView
                // keeps the panel from an earlier touch.
                for (ShotView shotView : shotViews) {
                    if (v == shotView.layout) {
                        selectedView = shotView;
                        selectedKind = shotView.getKind();
                        break;
                    }
                }

                if (selectedView == null) {
                    AppLogger.logDebug("DayOverViewPlayReportFragment", "mSelect_cont is null.");
                    break;
                }

                if (selectedView.countView != null && selectedView.kindView != null) {
                    // The current colors are saved so ACTION_UP can restore them. The count then
                    // takes the tap color for the panel's order, and the label takes the common
                    // font color.
                    savedShotColor = selectedView.countView.getCurrentTextColor();
                    savedTextColor = selectedView.kindView.getCurrentTextColor();

                    // The switch is on the bound style's order, which buildChart sets to the
                    // panel's index.
                    switch (selectedView.getInfo().getOrder()) {
                        case 0:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_forehand_top_spin_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 1:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_forehand_slice_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 2:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_backhand_top_spin_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 3:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_backhand_slice_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 4:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_forehand_volley_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 5:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_backhand_volley_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 6:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_overhand_smash_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        case 7:
                            selectedView.countView.setTextColor(resources.getColor(R.color.tap_overhand_serve_color));
                            selectedView.kindView.setTextColor(resources.getColor(R.color.day_over_view_font_color));
                            break;
                        default:
                            break;
                    }

                    selectedView.countView.invalidate();
                    selectedView.kindView.invalidate();
                } else {
                    AppLogger.logDebug("DayOverViewPlayReportFragment",
                            "mView_shot or mView_text is null.");
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                //保持していた色に戻す.
                if (selectedView == null || selectedView.countView == null
                        || selectedView.kindView == null) {
                    AppLogger.logDebug("DayOverViewPlayReportFragment",
                            "mSelect_cont or mView_shot or mView_text is null.");
                } else {
                    // Writes back the colors saved at the last ACTION_DOWN that found a panel with
                    // both text views.
                    selectedView.countView.setTextColor(savedShotColor);
                    selectedView.kindView.setTextColor(savedTextColor);
                    selectedView.countView.invalidate();
                    selectedView.kindView.invalidate();
                }

                touchUpX = e.getRawX();
                if (touchDownX != 0) {
                }

                break;
            }
            default:
                break;
        }

        // Returning false lets the touched view handle the event itself, so the panel's click
        // listener still fires after ACTION_UP.
        return false;
    }


    /**
     * ショット選択情報
     */
    class ShotView {
        /**
         * Swing type and chart style are set by bind; both stay null until then.
         */
        SwingType kind;
        ShapeStyle info;

        /**
         * The panel layout passed in. It stays null, along with countView and kindView, when the
         * constructor gets a null layout.
         */
        RelativeLayout layout;

        TextView countView;
        TextView kindView;


        /**
         * コンストラクタ
         *
         * @param fragment タッチリスナとなるフラグメント
         * @param layout   カウントエリアのレイアウト
         */
        ShotView(DayOverViewPlayReportFragment fragment, RelativeLayout layout) {
            // With a null layout the object keeps all fields null and installs no listeners.
            if (layout == null) {
                return;
            }

            this.layout = layout;

            countView = (TextView) layout.findViewById(R.id.day_over_view_shot_num);
            kindView = (TextView) layout.findViewById(R.id.day_over_view_shot_kind);

            this.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail only when this layout is the one recorded by the latest
                    // ACTION_DOWN in onTouch, using the kind saved there.
                    if (selectedView == null || !v.equals(selectedView.layout)) {
                        return;
                    }

                    if (selectedKind == null) {
                        AppLogger.logDebug("DayOverViewPlayReportFragment",
                                "mSelectSwing is null.");
                    } else {
                        //選択種別に応じたリストを表示.
                        String shotType = selectedKind.name();

                        openDetail(shotType);
                    }
                }
            });

            // The fragment's onTouch sees each touch first and records the selection that the
            // click listener above checks.
            this.layout.setOnTouchListener(fragment);
        }

        public void reset() {
            // Empties both texts; bind fills them again.
            countView.setText("");
            kindView.setText("");
        }

        public void bind(SwingType kind, ShapeStyle info) {
            this.kind = kind;
            this.info = info;

            // The count text is written from the style's stroke width and parsed back. A zero
            // count dims the number and label to 0.3 alpha, and any other count shows them at full
            // opacity; for example, stroke width 0 gives the text "0" and alpha 0.3.
            int color = this.info.getColor();
            countView.setTextColor(color);
            countView.setText(Integer.toString(info.getStrokeWidth()));
            kindView.setText(info.getLabel());

            int count = Integer.parseInt(countView.getText().toString());

            if (count == 0) {
                countView.setAlpha(0.3f);
                kindView.setAlpha(0.3f);
            } else {
                countView.setAlpha(1.0f);
                kindView.setAlpha(1.0f);
            }
        }

        public SwingType getKind() {
            return kind;
        }

        public ShapeStyle getInfo() {
            return info;
        }
    }
}
