/*
 * Start row used while the timeline is offline. It overrides StartItem's start action: a tap shows
 * a HidingDialog carrying the offline message from string resources, through the fragment's
 * FragmentManager.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.support.v4.app.Fragment;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.HidingDialog;

/**
 * timeline top for temporal offline timeline item.
 */
public class OfflineTimelineItem extends StartItem {

    /**
     * constructor.
     * @param fragment TimeLineFragment.
     */
    public OfflineTimelineItem(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void onStartClicked(View view, Fragment fragment, int position) {
        HidingDialog dialog = new HidingDialog();
        dialog.setStatus(1, null);
        dialog.setMessage(fragment.getResources().getString(R.string.sensor_dialog_offline_msg1));
        dialog.showDialog(fragment.getFragmentManager());
    }
}
