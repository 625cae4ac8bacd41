/*
 * Runs the racket tutorial on top of the realtime monitor: it counts shot data from the sensor
 * service and shows the count in a text view. onCreateView creates the view and an empty shot
 * list. onShotData appends to that list after the parent has handled the data, so shots must
 * arrive only after the view exists. The parent's start and stop steps are replaced by single
 * service calls guarded by the value of getSensorState.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.ArrayList;

/**
 * A tutorial for testing the sensor using the tennis racket. It shows the
 * number of shots detected so far.
 */
public class SetupRacketTutorialFragment extends RealtimeMonitorFragment {

    /**
     * The log tag;
     */
    private String logTag = "GutHitTutorial";

    /**
     * The shot count view;
     */
    private AriakeTextView shotCountView;

    /**
     * Shot count target;
     */
    private int shotTarget = 1;

    /**
     * The shots.
     */
    private ArrayList<ShotData> shots;

    @Override
    public void markDismissed() {
        super.markDismissed();
    }

    @Override
    protected void onShotData(ShotData data) {
        super.onShotData(data);
        // The count is the list size, so it rises by one per call and restarts at 0 only when
        // onCreateView makes a new list.
        shots.add(data);
        shotCountView.setText(Integer.toString(shots.size()));
        if (shots.size() >= shotTarget) {
        }
    }

    @Override
    public void onServiceReady(IAriakeService service) {
        super.onServiceReady(service);
    }

    @Override
    protected void onSensorError(int errorCode) {
        super.onSensorError(errorCode);
    }

    @Override
    protected void onStarted() {
        super.onStarted();
    }

    @Override
    protected void onEnded() {
        super.onEnded();
    }

    @Override
    protected void startSensorMonitor2() {
        // Calls service.finish() only when not dismissed and the sensor state is 2; a
        // RemoteException is logged, not rethrown.
        if (dismissed == false && getSensorState() == 2) {
            try {
                service.finish();
            } catch (RemoteException ex) {
                AppLogger.logError(logTag, "An error occurred in startSensorMonitorTutorial().");
            }
        }
    }

    @Override
    protected void stopSensorMonitor() {
        // Calls service.reset() only in sensor state 6 and otherwise does nothing; a
        // RemoteException is logged.
        if (getSensorState() == 6) {
            try {
                service.reset();
            } catch (RemoteException ex) {
                AppLogger.logError(logTag, "An error occurred in stopSensorMonitorTutorial().");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setup_racket_tutorial, null);
        shotCountView = (AriakeTextView) v.findViewById(R.id.setup_live_monitor_shotcount);
        shotCountView.setText(Integer.toString(0));
        shots = new ArrayList<ShotData>();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
