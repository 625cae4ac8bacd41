/*
 * List screen for choosing a swing-type value, saved in SettingsStore under the vibration
 * swing-type key. onCreate fills swingTypeValues in display order and builds one row per value,
 * named through DrawerItemView and with a check icon on the stored value. A tap moves the check,
 * saves the tapped value and closes the screen. Some live-mode and sensor messages also close it.
 */
package com.draratro.smarttennissensor.wear;

import android.os.Bundle;
import android.support.wearable.view.WearableListView;

import com.google.android.gms.wearable.MessageEvent;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.view.SwingListAdapter;
import com.draratro.smarttennissensor.widget.DrawerItemView;

import java.util.ArrayList;

public class SwingSelectActivity extends WearBaseActivity implements WearableListView.ClickListener {
    
    private WearableListView listView;
    private ArrayList<SwingListAdapter.SwingListItem> items = new ArrayList<SwingListAdapter.SwingListItem>();
	private SwingListAdapter adapter;
	/**
	 * Maps row position to stored value in display order, not numeric order, so positions and
	 * values must always be converted through this list.
	 */
	ArrayList<Integer> swingTypeValues = new ArrayList<Integer>();

	/**
	 * Returns the row holding the stored value, which defaults to -1 and so to row 0. A stored 2
	 * gives row 5. A value missing from the list lets the loop run to the end and return the list
	 * size, 9.
	 */
	private int findSelectedIndex() {
		int type = SettingsStore.getInt(this,
				SettingsStore.SettingKey.PreferencesVibrationSwingTypeSetting, -1);
		int selectedIndex = 0;
		for (int value : swingTypeValues) {
			if (type == value) {
				break;
			}
			selectedIndex++;
		}
		return selectedIndex;
	}

	@Override
	public void onClick(WearableListView.ViewHolder holder) {
		// The old check is cleared before the new value is saved, because findSelectedIndex reads
		// the setting that is about to be overwritten.
		adapter.setItemIcon(findSelectedIndex(), -1);
		adapter.setItemIcon(holder.getPosition(), R.drawable.ic_action_done);
		// The row position indexes swingTypeValues, which is what turns the tapped row into the
		// stored value.
		int selectedType = swingTypeValues.get(holder.getPosition());
		SettingsStore.setInt(this, SettingsStore.SettingKey.PreferencesVibrationSwingTypeSetting, selectedType);
		finish();
	}

	@Override
	public void onTopEmptyRegionClick() {
	}
	
    @Override
    public void onMessageReceived(String path, MessageEvent messageEvent) {
        super.onMessageReceived(path,messageEvent);
        if(path.equals("/MSG_LIVEMODEVIDEO_START")){
        	finish();
        }
        if(path.equals("/MSG_LIVEMODE_END")){
        	finish();
        }
        if(path.equals("/MSG_SENSOR_DISCONNECT")){
        	finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.swing_select_list);
    	
    	swingTypeValues.add(-1);
    	swingTypeValues.add(0);
    	swingTypeValues.add(1);
    	swingTypeValues.add(3);
    	swingTypeValues.add(4);
    	swingTypeValues.add(2);
    	swingTypeValues.add(5);
    	swingTypeValues.add(6);
    	swingTypeValues.add(7);
    	
    	int index = 0;
    	int selectedIndex = findSelectedIndex();

    	for (int value : swingTypeValues) {
    		// Only the row matching the stored setting gets the check icon; the other rows are
    		// built without an icon.
    		if (selectedIndex == index) {
    			items.add(new SwingListAdapter.SwingListItem(R.drawable.ic_action_done, DrawerItemView.getSwingTypeName(this, value)));
    		} else {
    			items.add(new SwingListAdapter.SwingListItem(DrawerItemView.getSwingTypeName(this, value)));
    		}
    		index++;
    	}

    	adapter = new SwingListAdapter(this, items);
        listView = (WearableListView) findViewById(R.id.swing_select_list);
        listView.setAdapter(adapter);
        listView.setClickListener(this);
    }
}
