/*
 * The starting model comes from the intent extra, looked up through DataAccessManager.getTagById.
 * Each pick in RacketSelectFragment then overwrites selectedModel. Save with a model set first
 * fetches the model data from the server, and only on success assigns the racket. Assigning
 * appends the model to the user's racket list when absent, sets it on the sensor's match info,
 * uploads the choice and closes. A failed fetch shows an alert and leaves the screen open.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RacketSelectFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.data.ProfileEntry;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.Summary2;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.service.SensorInfo;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Assigns a racket model to the connected sensor. RacketSelectFragment picks the model (the extra
 * RacketAssignmentActivity.RacketModelId, the sensor's current model, is the starting choice);
 * Save loads the model data and records the racket as the setup wizard's racket step does.
 */
public class RacketAssignmentActivity extends SensorStatusBarActivity implements View.OnClickListener,
        RacketSelectFragment.RacketSelectListener {

    /**
     * Lets onCreate find a fragment that survived recreation instead of adding a second one;
     * RacketRegistrationActivity uses the same string.
     */
    private static final String TAG_SELECT = "com.draratro.smarttennissensor.app.fragment.RacketSelect";

    /**
     * Stays null until the extra resolves or the user picks a model; Save does nothing while it is
     * null.
     */
    private RacketModel selectedModel = null;

    @Override
    protected int getLayoutId() {
        return R.layout.setup_save_cancel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.sensor_notification_msg_not_assign_racket);

        String modelId = getIntent().getStringExtra("RacketAssignmentActivity.RacketModelId");
        if (modelId != null) {
            selectedModel = DataAccessManager.getInstance(getApplicationContext()).getTagById(modelId);
        }

        RacketSelectFragment fragment = (RacketSelectFragment) getSupportFragmentManager().findFragmentByTag(TAG_SELECT);
        if (fragment == null) {
            fragment = new RacketSelectFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setup_save_cancel_content, fragment, TAG_SELECT).commit();
        }
        // Set for both a new and a found fragment, so picks reach this activity instance after
        // recreation too.
        fragment.setListener(this);

        findViewById(R.id.setup_save_cancel_btn_save).setOnClickListener(this);
        findViewById(R.id.setup_save_cancel_btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onModelSelected(RacketModel selected) {
        selectedModel = selected;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setup_save_cancel_btn_save:
            if (selectedModel != null) {
                // Save with no model chosen is ignored and the screen stays open.
                execGetModelDataTask(selectedModel.getModelId());
            }
            break;
        case R.id.setup_save_cancel_btn_cancel:
            finish();
            break;
        default:
            break;
        }
    }

    /** Loads the model data (as SetupActivity step 4), then assigns the racket. */
    private void execGetModelDataTask(final String modelId) {
        new LoadTask<String, Summary2>(getApplicationContext()) {
            @Override
            protected Summary2 loadInBackground(ServerAccessManager manager, String param)
                    throws ServerAccessException {
                // onLoadSucceeded does not read the returned Summary2; success alone gates the
                // assignment.
                return manager.getRacketModelData3(param);
            }

            @Override
            protected void onLoadSucceeded(Summary2 result) {
                // Uses the captured modelId, not selectedModel, so a pick made while loading does
                // not change what gets assigned.
                assignRacket(modelId);
            }

            @Override
            protected void onLoadFailed(ServerAccessException error) {
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setMessage(error.buildDisplayMessage(getApplicationContext()));
                alertDialog.setPositiveText(getResources().getString(R.string.common_ok));
                alertDialog.showDialog(getSupportFragmentManager());
            }
        }.execute(modelId);
    }

    /** Adds the model to the user's rackets if missing, sets it on the sensor and reports it. */
    private void assignRacket(String modelId) {
        DataAccessManager manager = DataAccessManager.getInstance(getApplicationContext());
        List<ProfileEntry> list = DataAccessManager.toProfileEntries(manager.getSensorModels());
        boolean registered = false;
        for (ProfileEntry entry : list) {
            // Scans the whole list with no early exit; registered ends up true if any entry has
            // this id.
            registered |= modelId.equals(entry.id);
        }
        if (!registered) {
            // Same registration time as the setup wizard: local wall-clock time kept in UTC fields.
            long timestamp = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Example: at 12:00 UTC with a default zone offset of +9 hours, the stored value reads
            // 21:00 when its UTC fields are taken.
            calendar.setTimeInMillis(timestamp + TimeZone.getDefault().getOffset(timestamp));
            list.add(new ProfileEntry(modelId, "", calendar.getTimeInMillis()));
            // The full list, the old entries plus the new one, is handed to onUpdateData.
            manager.onUpdateData(null, list, null);
        }

        SensorInfo sensor = getSensorInfo();
        // Without a connected sensor or its match info, the sensor's model is left unchanged, but
        // the upload below and finish still run.
        if (sensor != null && sensor.getMatchInfo() != null) {
            manager.updateSensorModel(sensor.getMatchInfo(), modelId);
        }
        ServerAccessManager.getInstance(getApplicationContext()).uploadRacketSelection(modelId);
        finish();
    }
}
