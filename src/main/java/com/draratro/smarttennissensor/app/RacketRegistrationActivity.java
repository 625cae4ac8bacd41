/*
 * Save appends the picked model to the user's racket list and closes; Cancel just closes. There is
 * no server call and no check whether the model is already in the list, so each Save adds one
 * entry.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.view.View;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RacketSelectFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.data.ProfileEntry;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Adds a racket to My rackets: RacketSelectFragment (register layout) picks the model, Save appends
 * it to the user's racket list, Cancel closes. Started by RacketListFragment's "add" row.
 */
public class RacketRegistrationActivity extends SensorStatusBarActivity implements View.OnClickListener,
        RacketSelectFragment.RacketSelectListener {

    /**
     * Same tag as RacketAssignmentActivity, so a fragment restored after recreation is found and
     * reused instead of added again.
     */
    private static final String TAG_SELECT = "com.draratro.smarttennissensor.app.fragment.RacketSelect";

    private RacketModel selectedModel = null;

    @Override
    protected int getLayoutId() {
        return R.layout.setup_save_cancel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.my_racket_add);

        RacketSelectFragment fragment = (RacketSelectFragment) getSupportFragmentManager().findFragmentByTag(TAG_SELECT);
        if (fragment == null) {
            fragment = new RacketSelectFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.setup_save_cancel_content, fragment, TAG_SELECT).commit();
        }
        // Attached for both a new and a restored fragment, so picks reach this instance.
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
            // Nothing picked yet: Save is ignored and the activity stays open.
            if (selectedModel == null) {
                return;
            }
            DataAccessManager manager = DataAccessManager.getInstance(getApplicationContext());
            List<ProfileEntry> list = DataAccessManager.toProfileEntries(manager.getSensorModels());
            // Same registration time as the setup wizard: local wall-clock time kept in UTC fields.
            long timestamp = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Example: at 12:00 UTC with a +9 hour zone offset, the stored time's UTC fields read
            // 21:00.
            calendar.setTimeInMillis(timestamp + TimeZone.getDefault().getOffset(timestamp));
            list.add(new ProfileEntry(selectedModel.getModelId(), "", calendar.getTimeInMillis()));
            // The whole list, old entries plus the new one, is passed on.
            manager.onUpdateData(null, list, null);
            finish();
            break;
        case R.id.setup_save_cancel_btn_cancel:
            finish();
            break;
        default:
            break;
        }
    }
}
