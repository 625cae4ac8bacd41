/*
 * Lays out one row of a monthly shot chart: day number, weekday name, shot count and a bar sized
 * by the day's share of shots. set copies the data and finds the weekday with Calendar, using a
 * separate colour for Sunday. It then sizes the date, weekday and date-area columns from the given
 * widths. Finally it gives the bar the space left of maxWidth and hands shotCount and totalShots
 * to AriakeShotGraphParts for scaling. Tapping the row opens DayOverViewActivity for the stored
 * date.
 */
package com.draratro.smarttennissensor.view.parts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.DayOverViewActivity;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.TimeLineMonthlyFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.Calendar;

/**
 * 1日分のショット数をグラフで表示するビュー<br>
 */
@SuppressLint("HandlerLeak")
public class AriakeShotGraph extends RelativeLayout implements View.OnClickListener {

  /**
   * Plain data for one row; the copy constructor copies each field and shares the fragment
   * reference.
   */
  static public class ShotGraphData {
    public ShotGraphData() {
      super();
    }

    public ShotGraphData(int year,
        int month,
        int day,
        int shotCount,
        int totalShots,
        Fragment fragment,
        float dateWidth,
        float dayOfWeekWidth,
        float graphLeft) {
      super();
      this.year = year;
      this.month = month;
      this.day = day;
      this.shotCount = shotCount;
      this.totalShots = totalShots;
      this.fragment = fragment;
      this.dateWidth = dateWidth;
      this.dayOfWeekWidth = dayOfWeekWidth;
      this.graphLeft = graphLeft;
    }

    public ShotGraphData(ShotGraphData org) {
      super();
      this.year = org.year;
      this.month = org.month;
      this.day = org.day;
      this.shotCount = org.shotCount;
      this.totalShots = org.totalShots;
      this.fragment = org.fragment;
      this.dateWidth = org.dateWidth;
      this.dayOfWeekWidth = org.dayOfWeekWidth;
      this.graphLeft = org.graphLeft;
    }

    public int year;
    public int month;
    public int day;
    public int shotCount;
    public int totalShots;
    public Fragment fragment;
    public float dateWidth;
    public float dayOfWeekWidth;
    public float graphLeft;

  }

  int sundayColor;
  int dayColor;
  float maxWidth;
  TextView dateText;
  TextView shotsText;
  TextView dayOfWeekText;

  ViewGroup.LayoutParams dateLayoutParams;
  ViewGroup.LayoutParams dayOfWeekLayoutParams;
  ViewGroup.LayoutParams graphLayoutParams;
  ViewGroup.LayoutParams dateAreaLayoutParams;

  AriakeShotGraphParts graph = null;
  ImageView dateAreaImage;

  /**
   * Indexed by Calendar.DAY_OF_WEEK minus 1: SUNDAY (1) maps to index 0 and SATURDAY (7) to index
   * 6.
   */
  int[] weekNames = {
      R.string.common_week_sun,
      R.string.common_week_mon,
      R.string.common_week_tue,
      R.string.common_week_wed,
      R.string.common_week_thu,
      R.string.common_week_fri,
      R.string.common_week_sat };

  String dayOfWeekName;

  ShotGraphData data;

  public AriakeShotGraph(Context context) {
    super(context);
    init(context);
  }

  public AriakeShotGraph(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AriakeShotGraph(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  void init(Context context) {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.ariake_shot_graph, this);

    sundayColor = getResources().getColor(R.color.shot_graph_sunday_color);
    dayColor = getResources().getColor(R.color.shot_graph_day_color);

    dateText = (TextView) findViewById(R.id.shot_graph_date);
    dayOfWeekText = (TextView) findViewById(R.id.shot_graph_date_day_of_week);
    dateLayoutParams = dateText.getLayoutParams();
    dayOfWeekLayoutParams = dayOfWeekText.getLayoutParams();

    shotsText = (TextView) findViewById(R.id.shot_graph_shots);
    graph = (AriakeShotGraphParts) findViewById(R.id.shot_graph_graph);
    graphLayoutParams = graph.getLayoutParams();

    dateAreaImage = (ImageView) findViewById(R.id.shot_graph_date_area_image);
    dateAreaLayoutParams = dateAreaImage.getLayoutParams();

    maxWidth = context.getResources().getDimension(R.dimen.shot_graph_area_max_width);

    // The whole row is clickable, and onClick reads data, so set must have run before any tap.
    setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    Intent intent = new Intent(getContext(), DayOverViewActivity.class);
    intent.putExtra("Year", data.year);
    intent.putExtra("Month", data.month);
    intent.putExtra("Day", data.day);
    intent.putExtra("Previos", false);
    intent.putExtra("Next", false);
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * 
   * @param initData
   *          表示する日付とショット数
   */
  public void set(ShotGraphData initData) {
    // The stored copy is what onClick reads later; the layout widths below are still taken from
    // initData.
    data = new ShotGraphData(initData);
    Calendar calendar = Calendar.getInstance();
    // Calendar months are zero-based, so data.month must be 0 for January; the time-of-day fields
    // keep the current time, which does not change the weekday.
    calendar.set(data.year, data.month, data.day);
    int weekOfDay = calendar.get(Calendar.DAY_OF_WEEK);

    // 文字色
    if (weekOfDay == Calendar.SUNDAY) {
      dateText.setTextColor(sundayColor);
      dayOfWeekText.setTextColor(sundayColor);
    } else {
      dateText.setTextColor(dayColor);
      dayOfWeekText.setTextColor(dayColor);

    }

    // 曜日
    Resources resources = getResources();
    dayOfWeekName = resources.getString(weekNames[weekOfDay - 1]);

    dateLayoutParams.width = (int) initData.dateWidth;
    dayOfWeekLayoutParams.width = (int) initData.dayOfWeekWidth;

    dateAreaLayoutParams.width = (int) initData.graphLeft;

    // 文字
    dateText.setText(String.valueOf(data.day));
    shotsText.setText(String.valueOf(data.shotCount));
    dayOfWeekText.setText(dayOfWeekName);

    // Setting the params again makes each view apply the widths written above.
    dateText.setLayoutParams(dateLayoutParams);
    dayOfWeekText.setLayoutParams(dayOfWeekLayoutParams);
    dateAreaImage.setLayoutParams(dateAreaLayoutParams);

    // With maxWidth 300 and graphLeft 80, the bar gets 220 px of space.
    graph.setLeft((int) data.graphLeft);
    graph.setRight((int) (maxWidth - data.graphLeft));
    graphLayoutParams.width = (int) (maxWidth - data.graphLeft);
    graph.requestLayout();
    // graphLayoutParams is the bar's own params object. On its first call setWidthRatio takes the
    // width written just above as its base and keeps that base for all later calls.
    graph.setWidthRatio(data.shotCount, data.totalShots);
  }

  private ProgressDialogFragment dialog;

  private DataAccessManager.DataChangedCallback shotListener = new DataAccessManager.DataChangedCallback() {
    @Override
    public void onDataChanged(int result) {
      DataAccessManager.getInstance(getContext()).removeDataChangedCallback(shotListener);
      if (result == 5) {
        if (null != dialog) {
          dialog.showDialog(data.fragment.getFragmentManager());
          dialog = null;
          ((TimeLineMonthlyFragment) data.fragment).startLoadTask();
        }

      }
    }
  };

}
