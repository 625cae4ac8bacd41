/*
 * Adds a record button and a camera preview button to the inherited control row, and tracks the
 * phone's recording state to choose the record icon. The fragment starts active, and setPaused
 * maps onto SensorFragment's active flag.
 */
package com.draratro.smarttennissensor.wear.fragment;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.draratro.smarttennissensor.wear.CameraPreviewActiviry;

/**
 * Live-mode video screen of the watch: the SensorFragment pages, plus buttons that start or stop
 * the phone's recording and open the camera preview.
 */
public class VideoFragment extends SensorFragment {

    private boolean recording;
    private ImageButton recButton;

    public VideoFragment(FragmentManager fragmentManager) {
        super(fragmentManager);
        // No view exists yet, so update returns early and the value is only stored.
        setActive(true);
    }

    public VideoFragment() {
        setActive(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // These buttons join the controls row after the inherited tag and settings buttons.
        recButton = addButton(android.R.drawable.ic_media_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request depends on the last state passed to setRecording; a tap alone does
                // not change recording.
                sendMessage(recording ? "/MSG_REQ_REC_STOP" : "/MSG_REQ_REC_START");
            }
        });
        addButton(android.R.drawable.ic_menu_camera, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CameraPreviewActiviry.class));
            }
        });
        // Needed again because the update run inside super.onCreateView came before recButton
        // existed.
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The phone answers with /MSG_REC_STATUS_RECORDING or /MSG_REC_STATUS_PREVIEW.
        sendMessage("/MSG_REQ_REC_STATUS");
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        update();
    }

    public void setPaused(boolean paused) {
        setActive(!paused);
    }

    @Override
    protected void update() {
        super.update();
        // Null before onCreateView, when setRecording only stores the state.
        if (recButton != null) {
            recButton.setImageResource(recording ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }
}
