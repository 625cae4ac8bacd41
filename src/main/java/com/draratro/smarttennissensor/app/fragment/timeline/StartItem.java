/*
 * Renders the timeline's start tile with two buttons, one for a session with video and one for the
 * sensor only, and gates both behind sensor, permission and storage checks. onSensorInfoUpdated
 * stores the latest match info, charge, storage and firmware state and enables the tile, while
 * onAttach clears that state and disables it. Each change of the enabled state refreshes the
 * TimeLineFragment so getView redraws the buttons at full or dimmed alpha. A button tap goes to
 * onStartClicked, which shows a dialog for the first failed check, asks for missing permissions,
 * or launches VideoRecActivity or LiveModeActivity.
 */
package com.draratro.smarttennissensor.app.fragment.timeline;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.LiveModeActivity;
import com.draratro.smarttennissensor.app.RacketAssignmentActivity;
import com.draratro.smarttennissensor.app.VideoRecActivity;
import com.draratro.smarttennissensor.app.dialog.SensorStatusDialog;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.view.util.DisplayHelper;

public class StartItem extends TimelineItem {

    /**
     * enabled shows whether sensor information has arrived: onSensorInfoUpdated turns it on,
     * onAttach turns it off, and getView dims the live-mode buttons while it is false.
     */
    private boolean enabled = false;
    private boolean fwUpdating = false;
    /**
     * canCharge, storageFull and sensorInfo are copied from the latest SensorInfo and are the
     * values onStartClicked checks before launching anything.
     */
    private boolean canCharge;
    private boolean storageFull;
    private MatchInfo sensorInfo;
    private Context context;
    private Fragment fragment;
    /**
     * Passed to every requestPermissions call here; the grant result comes back to the activity's
     * onRequestPermissionsResult tagged with 4.
     */
    private final int requestCode = 4;

    private boolean selected = false;

    private AlertDialogFragment.AlertDialogListener  racketListener = new AlertDialogFragment.AlertDialogListener() {

        @Override
        public void onNegativeClick() {

        }

        @Override
        public void onPositiveClick() {

            //Start Racket Assignment.
            Intent intent = new Intent(context, RacketAssignmentActivity.class);
            // The racket model id extra is added only when match info is known; otherwise
            // RacketAssignmentActivity starts without that extra.
            if (sensorInfo != null){
                intent.putExtra("RacketAssignmentActivity.RacketModelId", sensorInfo.getNotes());
            }
            // NEW_TASK allows starting an activity from a non-Activity context; startLiveMode and
            // startVideoRec set the same flag and are called with the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }

        @Override
        public void onCancelled() {
        }
    };

    public static void startLiveMode(Context context) {

        Intent intent = new Intent(context, LiveModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startVideoRec(Context context) {
        Intent intent = new Intent(context, VideoRecActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showMessageDialog(String message, final Fragment fragment) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setMessage(message);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onPositiveClick() {
                // Tapping OK in the rationale dialog requests all three permissions together, not
                // only the one its message explains.
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, requestCode);
            }

            @Override
            public void onCancelled() {

            }
        });
        dialog.showDialog(fragment.getFragmentManager());
    }

    public StartItem (Fragment fragment) {
        super(fragment);

        this.context = fragment.getActivity();
        this.fragment = fragment;
        // The fragment must be a TimeLineFragment; its sensorConnected flag decides whether the
        // tile starts enabled before any sensor update arrives.
        enabled = ((TimeLineFragment)fragment).sensorConnected;

        this.selected = false;
        this.screenWidth = (new DisplayHelper(fragment.getActivity())).getDisplayWidth();

        // areaHeight sizes the root layout in getView, both for new rows and for rows recycled
        // from another item type.
        this.areaHeight = (int) fragment.getResources().getDimension(R.dimen.timeline_start_area_height);
    }

    @Override
    public View getView(Fragment fragment, int position, Context context, View convertView, LayoutInflater inflater){
        TimelineViewHolder viewHolder;
        if (convertView == null) {
            // Create initial tile item.
            viewHolder = new TimelineViewHolder();
            //Set the display type.
            viewHolder.viewType = 4;
            convertView = viewHolder.inflate(context, inflater);

            viewHolder.layoutParams.height = areaHeight;
            viewHolder.rootLayout.setLayoutParams(viewHolder.layoutParams);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TimelineViewHolder) convertView.getTag();
            // A view recycled from another item type keeps its shot texts, picture, more text and
            // height, so they are cleared and the height is reset to areaHeight before the start
            // layout is shown.
            if(viewHolder.viewType != 4) {
                // Clear the old type.
                viewHolder.shotText.setText("");
                viewHolder.shotLabelText.setText("");
                viewHolder.pictureImage.setImageBitmap(null);
                viewHolder.moreText.setText("");

                viewHolder.layoutParams.height = areaHeight;
                viewHolder.rootLayout.setLayoutParams(viewHolder.layoutParams);
            }
            viewHolder.viewType = 4;
        }

        //Set the display type.
        viewHolder.setDisplayType(viewHolder.viewType);
        RelativeLayout relativeLayout = viewHolder.getLayoutForType(viewHolder.viewType);

        View sensorWithBtn = relativeLayout.findViewById(R.id.timeline_start_sensor_with_video);
        // Listeners are set again on each getView call, replacing the ones on a recycled view, and
        // they use the fragment stored by the constructor rather than the getView argument; mode 1
        // means start with video.
        sensorWithBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StartItem.this.fragment != null) {
                    onStartClicked(v, StartItem.this.fragment, 1);
                }
            }
        });

        View sensorOnlyBtn = relativeLayout.findViewById(R.id.timeline_start_sensor_only);
        sensorOnlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 selects the sensor-only path in onStartClicked.
                onStartClicked(v, StartItem.this.fragment, 2);
            }
        });

        float alpha = 1.0F;
        // The 0.4 alpha only dims the live-mode buttons and subtitles; clicks still reach
        // onStartClicked, which shows the offline dialog while no sensor info is held.
        if (!enabled) {
            alpha = 0.4F;
        }
        View startLiveVideoBtn = relativeLayout.findViewById(R.id.timeline_start_live_mode_video_btn);
        startLiveVideoBtn.setAlpha(alpha);
        View startLiveVideoSubtitle = relativeLayout.findViewById(R.id.timeline_start_live_mode_video_subtitle);
        startLiveVideoSubtitle.setAlpha(alpha);
        View startLiveBtn = relativeLayout.findViewById(R.id.timeline_start_live_mode_btn);
        startLiveBtn.setAlpha(alpha);
        View startLiveSubtitle = relativeLayout.findViewById(R.id.timeline_start_live_mode_subtitle);
        startLiveSubtitle.setAlpha(alpha);

        return convertView;
    }

    @Override
    public void onAttach(Fragment fragment){
        // Attaching drops the cached sensor info, so start taps are treated as offline until
        // onSensorInfoUpdated runs again; only a tile that was enabled is disabled and refreshed,
        // so getView redraws its buttons dimmed.
        this.sensorInfo = null;
        if (this.enabled) {
            this.enabled = false;
            TimeLineFragment timeLine = (TimeLineFragment)fragment;
            if (timeLine == null)
            {
                return;
            }
            timeLine.refreshTimeLine();
        }
        this.fwUpdating = false;
    }

    @Override
    public void onItemClick(Fragment fragment, AdapterView<?> parent, View view, int position, long id){
        // Row clicks do nothing; starting is handled by the two button listeners set in getView.
        TimeLineFragment timeline = (TimeLineFragment)fragment;
        if(timeline == null) {
            return;
        }
    }

    /**
     *  set sensor status
     * @param fragment
     * @param status
     * @param preFwStatus
     */
    @Override
    public void onSensorInfoUpdated(Fragment fragment,SensorInfo status, int preFwStatus){
        // status must not be null; canCharge is true only when getBatteryStatus returns 0, and
        // every update replaces the previously stored values.
        this.sensorInfo = status.getMatchInfo();
        this.canCharge = status.getBatteryStatus() == 0;
        this.storageFull = status.isStorageFull();
        // The timeline is refreshed only on the disabled-to-enabled change, so repeated updates
        // while enabled do not redraw the list.
        if (!this.enabled) {
            TimeLineFragment timeLine = (TimeLineFragment)fragment;
            if (timeLine == null) {
                return;
            }
            this.enabled = true;
            timeLine.refreshTimeLine();
        }

        // Detecting a shift of the Firmware state to the "During update".
        if(preFwStatus == 5){
            // Only a preFwStatus of 5 sets fwUpdating; any other value clears it in the else
            // branch, so a later update with another status lets starting proceed again.
            this.fwUpdating = true;
        }else {
            this.fwUpdating = false;
        }
    }

    /**
     * Start button processing.
     *
     * @param view       the button
     * @param fragment   the fragment
     * @param mode       1: with video, 2: sensor only
     */
    public void onStartClicked(View view, Fragment fragment, int mode) {
        // The checks run in a fixed order, and only the first one that fails shows its dialog: no
        // sensor info, missing permissions, full sensor storage, charging state, firmware update,
        // device storage, then no assigned racket; an activity starts only when every check
        // passes.
        if (this.sensorInfo == null) {
            // if sensor is offline
            SensorStatusDialog dialog = new SensorStatusDialog();
            dialog.setStatus(1, null);
            dialog.setOfflineMessage(fragment.getResources().getString(R.string.sensor_dialog_offline_msg1));
            dialog.showDialog(fragment.getFragmentManager());

        } else if (ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(fragment.getContext().getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            if (this.storageFull) {
                // if sensor's storage is full
                AlertDialogFragment dialog = new AlertDialogFragment();
                // Mode 1 gets the video-specific message in each of these dialogs; any other mode,
                // including 2, gets the sensor-only text.
                if(mode == 1){
                    dialog.setMessageResource(R.string.sensor_notification_strage_full_live_mode_video_alert);
                } else {
                    dialog.setMessageResource(R.string.sensor_notification_strage_full_taptostart_alert);
                }
                dialog.setPositiveResource(R.string.common_ok);
                // Made non-cancelable so it can be dismissed only through OK.
                dialog.setCancelable(false);
                dialog.showDialog(fragment.getFragmentManager());

            } else if (!this.canCharge) {
                //Display a message for charging
                AlertDialogFragment dialog = new AlertDialogFragment();
                if(mode == 1){
                    dialog.setMessageResource(R.string.sensor_notification_charging_alert_video);
                }else {
                    dialog.setMessageResource(R.string.sensor_notification_charging_alert);
                }
                // This dialog's only button is a negative one labelled OK.
                dialog.setNegativeText(fragment.getResources().getString(R.string.common_ok));
                dialog.showDialog(fragment.getFragmentManager());

            }else if (this.fwUpdating == true) {
                // During the update processing of the firmware

                // Display a dialog
                AlertDialogFragment dialog = new AlertDialogFragment();
                if(mode == 1){
                    dialog.setMessageResource(R.string.sensor_notification_msg_err_fwupdate_video);
                } else {
                    dialog.setMessageResource(R.string.sensor_notification_msg_err_fwupdate);
                }
                dialog.setPositiveResource(R.string.sensor_dialog_ok);
                dialog.showDialog(fragment.getFragmentManager());
            } else if (!AriakeApplication.isStorageOk()) {

                // Display a dialog
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessageResource(R.string.storage_full_msg);
                dialog.setPositiveResource(R.string.sensor_dialog_ok);
                dialog.showDialog(fragment.getFragmentManager());


            } else if(DataAccessManager.getInstance(fragment.getActivity().getApplicationContext()).getSensorDetail(this.sensorInfo) == null){
                // A null sensor detail for the current match info leads to this prompt; OK runs
                // racketListener, which opens RacketAssignmentActivity.
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessageResource(R.string.sensor_notification_msg_not_assign_racket);
                dialog.setPositiveResource(R.string.common_ok);
                dialog.setNegativeResource(R.string.common_cancel);
                dialog.setCallback(this.racketListener);
                dialog.showDialog(fragment.getFragmentManager());
            } else {
                // Modes other than 1 and 2 match no case and start nothing.
                switch (mode) {
                    case 1: // VideoRec mode
                        Context applicationContext = fragment.getContext().getApplicationContext();
                        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            startVideoRec(fragment.getActivity().getApplicationContext());
                        }
                        break;
                    case 2: // Tap to Start

                        // start Measure Start
                        startLiveMode(fragment.getActivity().getApplicationContext());
                        break;
                }
            }
        } else {
            // A rationale is shown for the first permission that needs one; the request is made
            // when its OK is tapped, or directly when none does.
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.CAMERA)) {
                showMessageDialog(fragment.getResources().getString(R.string.permission_request_camera_message), fragment);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(fragment.getResources().getString(R.string.permission_request_external_storage_message), fragment);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.RECORD_AUDIO)) {
                showMessageDialog(fragment.getResources().getString(R.string.permission_request_microphone_message), fragment);
            } else {
                ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, requestCode);
            }
        }
    }

    @Override
    public boolean isClickable(){
        return true;
    }

    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public int screenWidth;
    public int areaHeight;
}
