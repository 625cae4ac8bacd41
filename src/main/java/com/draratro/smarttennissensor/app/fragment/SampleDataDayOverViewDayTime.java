/*
 * Sample-data variant of the day header: for a given date it shows a locale-dependent date string
 * and the time span covered by that day's sample shots. The previous and next buttons are enabled
 * only when the sample data has an adjacent day. Tapping one moves the stored date and reports it
 * to the host through OnDateChangeListener. setDate reads sampleDataRepository, so loadData must
 * have assigned it first.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.SampleDataDayOverViewActivity;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.util.DateFormatter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SampleDataDayOverViewDayTime extends DayOverViewDayTime {
  private SampleDataManager sampleDataRepository;

  /**
   * Packs the date into the fragment arguments under the keys "year", "month" and "day".
   */
  public static SampleDataDayOverViewDayTime newInstance2(int year, int month, int day) {
    SampleDataDayOverViewDayTime instance = new SampleDataDayOverViewDayTime();
    Bundle arguments = new Bundle();
    arguments.putInt("year", year);
    arguments.putInt("month", month);
    arguments.putInt("day", day);
    instance.setArguments(arguments);
    return instance;
  }

  @Override
  protected void loadData() {
    this.sampleDataRepository = SampleDataManager.getInstance(getActivity());
  }

  @Override
  public void setDate(int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;

    String dateText;
    // A Japan locale gets the long date format; every other locale gets the medium one.
    if (getResources().getConfiguration().locale.equals(Locale.JAPAN)) {
      dateText = DateFormatter.formatLongDate(getActivity(), this.year, this.month, this.day);
    } else {
      dateText = DateFormatter.formatMediumDate(getActivity(), this.year, this.month, this.day);
    }

    List<ShotData> shotDataList = sampleDataRepository.getShots(this.year, this.month, this.day);

    // Without shots both times stay 0 and display the epoch time. With shots, the first and last
    // impact ids are read as millisecond timestamps, which assumes the list is in time order.
    long timeStart = 0, timeEnd = 0;
    if (shotDataList != null && shotDataList.size() > 0) {
      timeStart = shotDataList.get(0).getImpactId();
      timeEnd = shotDataList.get(shotDataList.size() - 1).getImpactId();
    }

    // Formatting in UTC shows the stored times unshifted by the device time zone.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis(timeStart);
    String timeStartText = (String) DateFormat.format("kk:mm", c);
    c.setTimeInMillis(timeEnd);
    String timeEndText = (String) DateFormat.format("kk:mm", c);

    this.dateText.setText(dateText);
    timeText.setText(timeStartText + " - " + timeEndText);

    // Both buttons are re-enabled first so a button disabled for an earlier date recovers when the
    // new date has neighbours.
    previousButton.setEnabled(true);
    nextButton.setEnabled(true);

    if (sampleDataRepository.getPreviousDayByDate(year, month, day) == null)
      previousButton.setEnabled(false);
    if (sampleDataRepository.getNextDayByDate(year, month, day) == null)
      nextButton.setEnabled(false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host activity does not implement OnDateChangeListener.
    this.listener = (OnDateChangeListener) activity;
  }

  @Override
  public void onClick(View v) {

    SampleDataManager.TimelineDay DayOverview = null;
    previousButton.setEnabled(true);
    nextButton.setEnabled(true);

    switch (v.getId()) {
      case R.id.daydetailed_header_back:
        DayOverview = sampleDataRepository.getPreviousDayByDate(year, month, day);

        break;
      case R.id.daydetailed_header_forward:
        DayOverview = sampleDataRepository.getNextDayByDate(year, month, day);

        break;
      default:
        DayOverview = null;
        break;
    }

    // No adjacent sample day, or a click on another view, leaves the date unchanged.
    if (DayOverview == null)
      return;

    // The new date is stored before the host is notified.
    this.year = DayOverview.year;
    this.month = DayOverview.month;
    this.day = DayOverview.day;

    SampleDataDayOverViewActivity mActivity = (SampleDataDayOverViewActivity) getActivity();
    listener.onDateSelected(year, month, day);

  }
}
