/*
 * Shows the monthly timeline in a list whose position 0 is a header part reflecting sensor state,
 * followed by the rows from MonthlyTimeLineLoadTask. Each view creation clears the shared cache
 * and starts a load; data-change events start another load, or mark one pending while the fragment
 * is paused so onResume can run it. Starting a load cancels any running one, so only the newest
 * result is applied. Item clicks store the scroll position in the cache before handing the click
 * to the item itself.
 */
package com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.TimeLineMonthlyListView;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.parts.TimelineStartPart;
import com.draratro.smarttennissensor.app.fragment.RealtimeMonitorFragment;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineCache;
import com.draratro.smarttennissensor.app.fragment.timeline.TimelineItem;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Monthly timeline fragment.
 */
public class TimeLineMonthlyFragment extends RealtimeMonitorFragment implements DataAccessManager.DataChangedCallback  {
	
	protected TimeLineAdapter adapter = null;
	TimeLineMonthlyListView listView = null;
	private LinearLayout progressView = null;
	/**
	 * paused is set between onPause and onResume; reloadPending records a data change that arrived
	 * during that time.
	 */
	private boolean paused = false;
	private boolean reloadPending = false;
	/**
	 * Latest rows from the load task, replaced whole on each completed load.
	 */
	private List<TimelineItem> items = new ArrayList<TimelineItem>();
	private int layoutId = R.layout.timeline_monthly;
	public static final int[] monthNameIds = {
			R.string.timeline_item_day_month_01, R.string.timeline_item_day_month_02, R.string.timeline_item_day_month_03, R.string.timeline_item_day_month_04,
			R.string.timeline_item_day_month_05, R.string.timeline_item_day_month_06, R.string.timeline_item_day_month_07, R.string.timeline_item_day_month_08,
			R.string.timeline_item_day_month_09, R.string.timeline_item_day_month_10, R.string.timeline_item_day_month_11, R.string.timeline_item_day_month_12
	};


	/**
	 * Filled with the localized month names in onCreateView; the array is static, so every
	 * instance shares and overwrites it.
	 */
	public static final String[] dateLabels = { "", "", "", "","","","","","","","",""};

	public TimelineCache lineState;
	private MonthlyTimeLineLoadTask loadTask;

	/**
	 * Last sensor info seen; a new header part is only updated from it when it is non-null.
	 */
	public SensorInfo sensorInfo2;
	public Boolean sensorConnected = false;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		markDismissed();
		sensorInfo2 = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(layoutId, null);
		listView = (TimeLineMonthlyListView) view.findViewById(R.id.monthly_list);
		progressView = (LinearLayout) view.findViewById(R.id.progress);
		adapter = new TimeLineAdapter(getActivity(), R.layout.timelineitem_list);


		// Copies one month name per entry; both arrays hold 12 entries.
		for(int i = 0 ; i < monthNameIds.length; i++){dateLabels[i] = getResources().getString(monthNameIds[i]);}


		// Restore line state.
		if (lineState == null) {
			lineState = TimelineCache.getInstance();
		}
		// Emptied so the load task rebuilds the expand/collapse entries from scratch.
		lineState.clear();

		// onPostExecute is posted to the UI thread, so the result cannot be applied before this
		// method returns and the header below is in place.
		startLoadTask();
		
		// add top space item
		TimelineStartPart headerItem = new TimelineStartPart(this, false
				, -1);
		
		if(sensorInfo2 != null) {
			headerItem.onSensorInfoUpdated(this, sensorInfo2, getSensorState());
		}

		adapter.add(headerItem);

		listView.setAdapter(adapter);

		this.createHandler();
		// Restore scroll position.
		int first = lineState.getSelectedYear();
		int offset = lineState.getSelectedMonth();
		listView.setSelectionFromTop(first, offset);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TimelineItem timelineItem = (TimelineItem)((ListView) parent).getItemAtPosition(position);

				int index = listView.getFirstVisiblePosition();
				// Child 0 is the first visible row, so its top is the scroll offset saved together
				// with its position.
				int top = listView.getChildAt(0).getTop();


				lineState.setSelectedYear(index);
				lineState.setSelectedMonth(top);

                int count = adapter.getCount();
                // Clears the selection on every row so only the clicked row stays selected.
                for(int i = 0 ; i < count ; i++) {(adapter.getItem(i)).setSelected(false);}
                ((TimelineItem)((ListView) parent).getItemAtPosition(position)).setSelected(true);

				timelineItem.onItemClick(TimeLineMonthlyFragment.this, parent, view, position, id);
			}
		});

		// Registered here and removed in onDestroyView so data changes only reach a live view.
		DataAccessManager.getInstance(getActivity()).addDataChangedCallback(this);
		ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious("MonthView", " ");
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		DataAccessManager.getInstance(getActivity()).removeDataChangedCallback(this);

		// Only a task that has already started is cancelled and dropped.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.PENDING){
			loadTask.cancel(true);
			loadTask = null;
			AppLogger.logDebug("TimeLineMonthly", "onDestroyView() : mTimeLineAsyncTask.cancel.");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs a reload deferred by onDataChanged while the fragment was paused.
		if (reloadPending) {
			startLoadTask();
			reloadPending = false;
		}
		paused = false;
	}


	@Override
	protected boolean checkSensorState(SensorInfo info) {
		updateItemsForSensor();
		return true;
	}
	
	@Override
	protected void onStateChanged(int state) {
		updateItemsForSensor();
	}


	/**
	 * Both branches refresh sensorInfo2 and the connected flag and then redraw; a ready sensor
	 * pushes its info into the header part, otherwise the header is reset through onAttach.
	 * Nothing more happens while the adapter is missing or empty.
	 */
	private void updateItemsForSensor() {

		if (isSensorReady()) {
			sensorInfo2 = getSensorInfo();
			sensorConnected = true;
			if (adapter == null || adapter.getCount() == 0) {
				return;
			}
			TimelineItem headerItem = adapter.getItem(0);
			if (headerItem == null) {
				return;
			}
			headerItem.onSensorInfoUpdated(this, sensorInfo2, getSensorState());
			createHandler();
			return;

		} else {
			sensorInfo2 = getSensorInfo();
			sensorConnected = false;
			if (adapter == null || adapter.getCount() == 0) {
				return;
			}
			TimelineItem headerItem = adapter.getItem(0);
			if (headerItem == null) {
				return;
			}
			headerItem.onAttach(this);
			createHandler();
			return;
		}


	}


	class TimeLineAdapter extends ArrayAdapter<TimelineItem> {

		private LayoutInflater mInflater;

		public TimeLineAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {

			// Clickability is decided by the row item itself.
			return ((TimelineItem) listView.getItemAtPosition(position)).isClickable();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TimelineItem item = getItem(position);
			// Each item builds or reuses its own view.
			return item.getView(TimeLineMonthlyFragment.this, position, getActivity(), convertView, mInflater);
		}	
	}

	/**
	 * Re-binds the view at an absolute adapter position; if that position is off screen getChildAt
	 * returns null and the new view is not attached anywhere.
	 */
	public void refreshItemView(int positionToRefresh) {

		int firstPosition = listView.getFirstVisiblePosition();
		View view_ = listView.getChildAt(positionToRefresh - firstPosition);
		listView.getAdapter().getView(positionToRefresh, view_, listView);
	}

	/**
	 * Only asks the adapter to redraw its current rows.
	 */
	public void createHandler(){
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDataChanged(int event) {
		AppLogger.logDebug( "TimeLineMonthly","onUpdateData() : kind = " + event);
		// Events 0, 2, 3, 4 and 5 all reload at once, or defer the reload while paused; any other
		// event is ignored.
		switch (event) {
		case 0:
			if (!paused) {
				startLoadTask();
				createHandler();
			} else {
				reloadPending = true;
			}
			break;
		case 2:
			if (!paused) {
				startLoadTask();
				createHandler();
			} else {
				reloadPending = true;
			}
			break;
		case 3:
			if (!paused) {
				startLoadTask();
				createHandler();
			} else {
				reloadPending = true;
			}
			break;
		case 4:
			if (!paused) {
				startLoadTask();
				createHandler();
			} else {
				reloadPending = true;
			}

			break;
		case 5:

			if (!paused) {
				startLoadTask();
				createHandler();
			} else {
				reloadPending = true;
			}
			break;
		default:
			break;
		}
	}

	public void startLoadTask(){

		// A started task is cancelled so its result is never applied over the new one.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.PENDING) {
			loadTask.cancel(true);
			loadTask = null;
			AppLogger.logDebug("TimeLineMonthly", "mTimeLineAsyncTask.cancel.");
		}

		loadTask = new MonthlyTimeLineLoadTask(getActivity(), this, lineState) {
			@Override protected void onPostExecute(LoadResult r) {
				applyResult(r);
			}

			// The result is applied only while the fragment is still added; lineState is replaced
			// by the cache object that was passed to the task.
			protected void applyResult(LoadResult result) {
				if(isAdded()) {
					items = result.getItems();
					lineState = result.getLineState();
					updateTimeLineItems();
				}else {
					// Fragment is closed.
					AppLogger.logDebug("TimeLineMonthly", "onPostExecute : !isAdded()");
				}
				return;
			}

		};
		AppLogger.logDebug("TimeLineMonthly", "mTimeLineAsyncTask.execute.");
		// Runs on AsyncTask's default executor.
		loadTask.execute();

	}



	/**
	 * Update for items
	 * Be sure to run from the UI thread to avoid exception.
	 */
	protected void updateTimeLineItems() {

		// run in ui
		AppLogger.logDebug("TimeLineMonthly","updateTimeLineItemForUIThread()-STR");
		progressView.setVisibility(ListView.GONE);

		// setup expand/collapse state
		lineState.resetYearFlags();

		// The list is rebuilt from scratch: a fresh header part, then every non-null loaded row.
		adapter.clear();

		// add top space item
		TimelineStartPart headerItem = new TimelineStartPart(this, false,  -1);

		if(sensorInfo2 != null) {
			headerItem.onSensorInfoUpdated(this, sensorInfo2, getSensorState());
		}
		adapter.add(headerItem);
		// Redraws with just the header; each later add also notifies the adapter by default.
		createHandler();

		// Add adapter items and update views.
		for (TimelineItem feedItem : items) {
			if (feedItem != null) {
				adapter.add(feedItem);
			}
		}
		AppLogger.logDebug("TimeLineMonthly","updateTimeLineItemForUIThread()-END");
	}
}
