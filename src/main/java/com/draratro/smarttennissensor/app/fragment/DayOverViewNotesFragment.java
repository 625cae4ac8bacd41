/*
 * Shows one day's notes screen: a summary line with the shot count, play time and calories, three
 * groups of checkable buttons for court surface, weather and condition, and a free-text note.
 * onCreateView reads the date that newInstance put in the arguments, loads the day's DayMeta into
 * dayLog and the DailySummary, builds each button group, and attaches click listeners unless
 * readOnly is set. A click writes its choice into the shared dayLog and saves it through
 * DataAccessManager. Button changes then refresh the check marks through handler message 0, and
 * note edits refresh through refreshNoteText.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.setup.NoteEditDialog;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.DayMeta.Condition2;
import com.draratro.smarttennissensor.data.DayMeta.CourtSurface;
import com.draratro.smarttennissensor.data.DayMeta.Weather;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.CheckableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * コートイメージの日別詳細ノート情報フラグメント.
 */
public class DayOverViewNotesFragment extends Fragment {

	/** 日別情報. */
	private DayMeta dayLog;

    /** ノートテキストを表示する最大長 */
	private final int maxNoteLength = 512;

	/** ノート情報のテキスト. */
	AriakeTextView noteText = null;
	/** 日付. */
	private int year = 1970;
	/** 日付. */
	private int month = 0;
	/** 日付. */
	private int day = 1;
	/**
	 * Last comment shown, already cut to maxNoteLength; it becomes the starting text of the next
	 * edit dialog.
	 */
	private String notes = "";
	/** レイアウトのリソース ID. */
	private int layoutRes = R.layout.day_over_view_notes;
	/** サマリ情報のテキスト. */
	private TextView infoText;
    /**  ルートレイアウト. */
    private ScrollView rootView = null;
	/** リソース. */
	Resources resources = null;
	/** ノート編集ダイアログ. */
	private NoteEditDialog noteDialog = null;

	/** 読み込み専用の場合は true. */
	private boolean readOnly = false;

	/** サーフェイスボタン. */
	List<CheckableImageView> surfaceViews = new ArrayList<>();
	/** 天気ボタン. */
	List<CheckableImageView> weatherViews = new ArrayList<>();
	/** コンディションボタン. */
	List<CheckableImageView> conditionViews = new ArrayList<>();

    /**
     * このフラグメントのインスタンスを生成する.
     *
     * @param year 指定年
     * @param month 指定月
     * @param day 指定日
     * @return  フラグメントのインスタンス
     */
    public static DayOverViewNotesFragment newInstance(final int year, final int month, final int day) {
    	// The date goes into the arguments Bundle, so onCreateView can read it back; onCreateView
    	// fails on a null Bundle if the fragment is built any other way.
    	DayOverViewNotesFragment fragment = new DayOverViewNotesFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        fragment.setArguments(args);
        return fragment;
    }

	/**
	 * ノートのクリックリスナー.
	 */
	private final View.OnClickListener noteClickListener = new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each click. It is pre-filled with the current notes and
				// allows empty input, so the user can clear the comment, which then shows the
				// placeholder.
				noteDialog = new NoteEditDialog();
				noteDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
				noteDialog.setInputText(notes);
				noteDialog.setAllowEmpty(true);
				noteDialog.setTitleResource(R.string.day_over_view_notes_comment_title);
				// The same 512 limit caps typed input here and the displayed text in
				// refreshNoteText.
				noteDialog.setMaxLength(maxNoteLength);
				noteDialog.setInputListener(noteListener);
				noteDialog.showDialog(getFragmentManager());
			}
	};

	/**
	 * ノート入力のリスナー.
	 */
	private NoteEditDialog.Listener noteListener = new NoteEditDialog.Listener() {

			@Override
			public void onInput(final String text) {
				// Stores the text, marks it dirty and saves it before redrawing, so
				// refreshNoteText reads the saved comment back from dayLog.
				dayLog.setComment(text);
				dayLog.setCommentDirty(true);
				DataAccessManager.getInstance(getActivity().getApplicationContext()).saveDayMetaRecord(dayLog);
				refreshNoteText();
			}
	};

	/**
	 * ノートテキストをリフレッシュする.
	 */
	private void refreshNoteText() {
		notes = dayLog.getComment();
		// A null or empty comment shows the placeholder string in the no-thumbnail colour instead
		// of blank text.
		if (notes == null || notes.length() == 0) {
			noteText.setText(getResources().getString(R.string.day_over_view_notes_empty));
			noteText.setTextColor(getResources().getColor(R.color.day_over_view_nothumnail_background_color));
		} else {
			// For example, a 600-character comment shows its first 512 characters, and notes keeps
			// only those 512, so the next edit starts from the shortened text.
			if (notes.length() > maxNoteLength) {
				notes = notes.substring(0, maxNoteLength);
			}
			noteText.setText(notes);
			noteText.setTextColor(getResources().getColor(R.color.day_over_view_memo_font_color));
		}
	}

	/** 更新を反映するハンドラ. */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(final Message msg) {
			AppLogger.logDebug("DayOverViewNotesFragment", "[handleMessage] called. message.what:" + msg.what);
			// Only message 0 is handled, and it redraws all three button groups at once, whichever
			// group changed. Returning false lets the Handler's own handleMessage run as well.
			switch (msg.what) {
			case 0:
				updateSurfaceSelection();
				updateWeatherSelection();
				updateConditionSelection();
				break;
			default:
				break;
			}
			return false;
		}
	});
	/** データを保存するための実行Obj. */
	private Runnable updateRunnable;

	/**
	 * 日別情報を保存する.
	 */
	private void saveDayLog() {
		AppLogger.logDebug("DayOverViewNotesFragment", "[updateNotes] called.");
        // The runnable is run directly on the calling thread, so the save happens synchronously
        // inside the click. Only the redraw is deferred through the handler.
        updateRunnable = new Runnable() {

			@Override
			public void run() {
				// Surface, weather and condition saves set the same dirty flag that the note
				// listener sets.
				dayLog.setCommentDirty(true);
				DataAccessManager.getInstance(getActivity().getApplicationContext()).saveDayMetaRecord(dayLog);
				// Clearing pending 0 messages first means rapid clicks leave at most one queued
				// redraw.
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			}
		};
		updateRunnable.run();
	}
	/**
	 * サーフェスのボタンをセットアップする.
	 */
	private void setupSurfaceButtons() {
		// The image and its text label carry the same enum tag, so clicking either one selects the
		// same surface.
		View.OnClickListener surfaceListener = new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.logDebug("DayOverViewNotesFragment", "[weatherListener#onClick] called.");
				dayLog.setCourtSurface((CourtSurface) v.getTag());
				saveDayLog();
			}
		};

		// Only the image views go into surfaceViews, so only they show a checked state; the labels
		// are clickable but never checked.
		CheckableImageView hard = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_surface_hard_image);
		hard.setTag(DayMeta.CourtSurface.Hard);
		AriakeTextView hardText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_notes_surface_hard_text);
		hardText.setTag(DayMeta.CourtSurface.Hard);
		// In read-only mode the views are still tagged and checked to show the saved value; they
		// just get no listener.
		if (!readOnly) {
			hard.setOnClickListener(surfaceListener);
			hardText.setOnClickListener(surfaceListener);
		}
		surfaceViews.add(hard);

		CheckableImageView clay = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_surface_clay_image);
		clay.setTag(DayMeta.CourtSurface.Clay);
		AriakeTextView clayText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_notes_surface_clay_text);
		clayText.setTag(DayMeta.CourtSurface.Clay);
		if (!readOnly) {
			clay.setOnClickListener(surfaceListener);
			clayText.setOnClickListener(surfaceListener);
		}
		surfaceViews.add(clay);

		CheckableImageView grass = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_surface_grass_image);
		grass.setTag(DayMeta.CourtSurface.Grass);
		AriakeTextView grassText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_notes_surface_grass_text);
		grassText.setTag(DayMeta.CourtSurface.Grass);
		if (!readOnly) {
			grass.setOnClickListener(surfaceListener);
			grassText.setOnClickListener(surfaceListener);
		}
		surfaceViews.add(grass);

		CheckableImageView synthGrass = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_surface_synth_grass_image);
		synthGrass.setTag(DayMeta.CourtSurface.SynthGrass);
		AriakeTextView synthGrassText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_notes_surface_synth_grass_text);
		synthGrassText.setTag(DayMeta.CourtSurface.SynthGrass);
		if (!readOnly) {
			synthGrass.setOnClickListener(surfaceListener);
			synthGrassText.setOnClickListener(surfaceListener);
		}
		surfaceViews.add(synthGrass);

		CheckableImageView carpet = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_surface_carpet_image);
		carpet.setTag(DayMeta.CourtSurface.Carpet);
		AriakeTextView carpetText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_notes_surface_carpet_text);
		carpetText.setTag(DayMeta.CourtSurface.Carpet);
		if (!readOnly) {
			carpet.setOnClickListener(surfaceListener);
			carpetText.setOnClickListener(surfaceListener);
		}
		surfaceViews.add(carpet);

		// Sets the initial check marks from the loaded dayLog; without this call they stay unset
		// until the first click.
		updateSurfaceSelection();
	}

	/**
	 * 表示を更新する.
	 */
	private void updateSurfaceSelection() {
		CourtSurface surface = dayLog.getCourtSurface();
		// Enum tags are compared by identity, which is exact for enum constants. At most one view
		// ends up checked, and none if the stored surface is null.
		for (CheckableImageView surfaceView : surfaceViews) {
			surfaceView.setChecked(surface == surfaceView.getTag());
		}
	}

	/**
	 * 天気ボタンをセットアップする.
	 */
	private void setupWeatherButtons() {
		View.OnClickListener weatherListener = new  View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AppLogger.logDebug("DayOverViewNotesFragment", "[weatherListener#onClick] called.");
				dayLog.setWeather((Weather) v.getTag());
				saveDayLog();
			}
		};

		// The weather buttons have no text labels, so each image is the only click target.
		CheckableImageView sunny = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_weather_sunny);
		if (!readOnly) {
			sunny.setOnClickListener(weatherListener);
		}
		sunny.setTag(DayMeta.Weather.Sunny);
		weatherViews.add(sunny);

		CheckableImageView cloudy = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_weather_cloudy);
		if (!readOnly) {
			cloudy.setOnClickListener(weatherListener);
		}
		cloudy.setTag(DayMeta.Weather.Cloudy);
		weatherViews.add(cloudy);

		CheckableImageView rainy = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_weather_rainy);
		if (!readOnly) {
			rainy.setOnClickListener(weatherListener);
		}
		rainy.setTag(DayMeta.Weather.Rainy);
		weatherViews.add(rainy);

		CheckableImageView windy = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_weather_windy);
		if (!readOnly) {
			windy.setOnClickListener(weatherListener);
		}
		windy.setTag(DayMeta.Weather.Windy);
		weatherViews.add(windy);

		CheckableImageView night = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_weather_night);
		if (!readOnly) {
			night.setOnClickListener(weatherListener);
		}
		night.setTag(DayMeta.Weather.Night);
		weatherViews.add(night);

		updateWeatherSelection();
	}
	/**
	 * 表示を更新する.
	 */
	private void updateWeatherSelection() {
		// The log tag name differs from the method name; search logs for updateWeatherImage.
		AppLogger.logDebug("DayOverViewNotesFragment", "[updateWeatherImage] called.");
		Weather weather = dayLog.getWeather();
		for (CheckableImageView weatherView : weatherViews) {
			weatherView.setChecked(weather == weatherView.getTag());
		}
	}
	/**
	 * コンディションボタンをセットアップする.
	 */
	private void setupConditionButtons() {
		View.OnClickListener conditionListener = new  View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				AppLogger.logDebug("DayOverViewNotesFragment", "[conditionListener#onClick] called.");
				dayLog.setCondition((Condition2) v.getTag());
				saveDayLog();
			}
		};

		// Condition buttons follow the weather pattern: an image only, tagged with a Condition2
		// value.
		CheckableImageView best = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_condition_best);
		if (!readOnly) {
			best.setOnClickListener(conditionListener);
		}
		best.setTag(DayMeta.Condition2.Best);
		conditionViews.add(best);

		CheckableImageView good = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_condition_good);
		if (!readOnly) {
			good.setOnClickListener(conditionListener);
		}
		good.setTag(DayMeta.Condition2.Good);
		conditionViews.add(good);

		CheckableImageView normal = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_condition_normal);
		if (!readOnly) {
			normal.setOnClickListener(conditionListener);
		}
		normal.setTag(DayMeta.Condition2.Normal);
		conditionViews.add(normal);

		CheckableImageView bad = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_condition_bad);
		if (!readOnly) {
			bad.setOnClickListener(conditionListener);
		}
		bad.setTag(DayMeta.Condition2.Bad);
		conditionViews.add(bad);

		CheckableImageView worst = (CheckableImageView) rootView.findViewById(R.id.day_over_view_notes_condition_worst);
		if (!readOnly) {
			worst.setOnClickListener(conditionListener);
		}
		worst.setTag(DayMeta.Condition2.Worst);
		conditionViews.add(worst);

		updateConditionSelection();
	}

	/**
	 * 表示を更新する.
	 */
	private void updateConditionSelection() {
		AppLogger.logDebug("DayOverViewNotesFragment", "[updateConditionImage] called.");
		Condition2 condition = dayLog.getCondition();
		for (CheckableImageView conditionView : conditionViews) {
			// As with surface and weather, at most one condition is checked, and none when
			// getCondition returns null.
			conditionView.setChecked(condition == conditionView.getTag());
		}
	}

	/**
	 * 読み込み専用に変更する場合に呼び出す.
	 */
	protected void setReadOnly() {
		// Must be called before onCreateView, because listeners are attached there and calling
		// this afterwards does not remove them.
		this.readOnly = true;
	}

	/**
	 * 日別情報を取得する.
	 */
	protected DayMeta loadDayLog(final int year, final int month, final int day) {
		// Protected so a subclass can supply the day's data from elsewhere; the returned DayMeta
		// becomes the dayLog that every listener mutates.
		return DataAccessManager.getInstance(getActivity().getApplicationContext()).getDayMeta(year, month, day);
	}

	protected DailySummary loadDailySummary(final int year, final int month, final int day) {
		return DataAccessManager.getInstance(getActivity().getApplicationContext()).getDailySummary(year, month, day);
	}

	/**
	 * The date parameters are not used; the current profile weight is returned for any day.
	 */
	protected float getWeight(final int year, final int month, final int day) {
		return DataAccessManager.getInstance(getActivity().getApplicationContext()).getProfile().getWeight();
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout's root must be a ScrollView, or this cast throws.
        rootView = (ScrollView) inflater.inflate(layoutRes, null);
        this.resources = getResources();
        Bundle arg = getArguments();
        this.year = arg.getInt("year");
        this.month = arg.getInt("month");
        this.day = arg.getInt("day");

    	// dayLog must be loaded before the setup methods below, since each reads it for the
    	// initial check state.
    	dayLog = loadDayLog(year, month, day);
    	infoText = (TextView) rootView.findViewById(R.id.day_over_view_notes_info_text);
		DailySummary summary = loadDailySummary(year, month, day);
		String tennisTime = String.valueOf(summary.getShotCount(getActivity()));
		// The value is treated as minutes. For example, 135 gives 2 hours and 15 minutes, while 45
		// gives hour 0 and uses the minutes-only format.
		long timeMin = summary.getPlayTime(getActivity());
		int timeMinHour = (int) (timeMin / 60);
		int timeMinMin = (int) (timeMin % 60);
		String playTime;
		if (timeMinHour == 0) {
			playTime = String.format(getString(R.string.timeline_item_log_date_min, timeMinMin));
		} else {
			playTime = String.format(getString(R.string.timeline_item_log_date_h, timeMinHour, timeMinMin));
		}

		// Calories come from profile weight and play minutes; the cast to int drops any fraction.
		int calories = (int) UnitConverter.calcCalories(getWeight(year, month, day), timeMin);

		String infoStr;
		// The preference defaults to K_CAL, so an unset preference picks the kcal format; any
		// other stored value picks the alternate string.
		if (Country.CalorieUnit.K_CAL.name().equals(
				AppPreferences.getStringPref(getActivity(), PreferenceKey.PreferencesUnitOfCalorie,
						Country.CalorieUnit.K_CAL.name()))) {
			infoStr = String.format(
					getString(R.string.timeline_item_log_year_date), tennisTime, String.valueOf(playTime),
					String.valueOf(calories));
		} else {
			infoStr = String.format(
					getString(R.string.timeline_item_log_year_date_lcal), tennisTime, String.valueOf(playTime),
					String.valueOf(calories));
		}

		infoText.setText(infoStr);

		setupSurfaceButtons();
		setupWeatherButtons();
		setupConditionButtons();

		// noteText must be assigned before refreshNoteText, which writes into it.
		noteText = (AriakeTextView) rootView.findViewById(R.id.day_over_view_edit_notes_value);
		if (!readOnly) {
			noteText.setOnClickListener(noteClickListener);
		}
		refreshNoteText();
		return rootView;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Only delegates; the data is loaded once in onCreateView and is not reloaded on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
