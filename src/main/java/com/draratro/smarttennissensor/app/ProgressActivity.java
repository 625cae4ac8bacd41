/*
 * The spinner picks a stroke and the radio group picks swing speed, ball speed or spin. Any change
 * to either calls showPage, which saves both choices to the preferences and swaps in a new
 * ProgressFragment. The fragment gets the stroke's type number and a map key made of the enum name
 * and the value column, for example "BackhandSlice_hitball_spin". That one key indexes both the
 * daily rows cached in shotData and the target values. The targets are stored together as a single
 * JSON string preference.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.ProgressFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.data.DailyStats;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Progress graphs: one ProgressFragment for the chosen stroke and value (swing speed, ball speed
 * or spin). The daily rows of each page are kept here while the screen lives, and the target
 * value of each page is kept in the preferences.
 */
public class ProgressActivity extends SensorStatusBarActivity {

    /** The strokes that have a progress graph; the value is the one passed as key_progressTypeValue. */
    public enum ProgressShotType {
        /**
         * The order of the constants is the spinner order. onCreate lists values() as labels and
         * showPage indexes values() with the spinner position, so reordering changes what a saved
         * spinner index means. The first argument is the number matched by findByType; the second
         * is the swing key.
         */
        ForehandTopSpin(1, 0, ShotDataUtil.SwingType.TypeForehandTopSpin),
        ForehandSlice(2, 1, ShotDataUtil.SwingType.TypeForehandSlice),
        ForehandVolley(3, 2, ShotDataUtil.SwingType.TypeForehandVolley),
        BackhandTopSpin(4, 3, ShotDataUtil.SwingType.TypeBackhandTopSpin),
        BackhandSlice(5, 5, ShotDataUtil.SwingType.TypeBackhandSlice),
        BackhandVolley(6, 6, ShotDataUtil.SwingType.TypeBackhandVolley),
        OverhandSmash(7, 7, ShotDataUtil.SwingType.TypeOverhandSmash),
        OverhandServe(8, 8, ShotDataUtil.SwingType.TypeOverhandServe);

        private final int type;
        private final int swingKey;
        private final ShotDataUtil.SwingType shotType;

        ProgressShotType(int type, int swingKey, ShotDataUtil.SwingType shotType) {
            this.type = type;
            this.swingKey = swingKey;
            this.shotType = shotType;
        }

        /**
         * Linear search over all constants. An unknown number falls back to ForehandTopSpin
         * instead of null, so callers always get a stroke; for example findByType(9) yields
         * ForehandTopSpin.
         */
        public static ProgressShotType findByType(int type) {
            for (ProgressShotType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return ForehandTopSpin;
        }

        public ShotDataUtil.SwingType getShotType() {
            return shotType;
        }

        /** The swing_type value (the sensor's swing id, see ShotData.setSwingId) of the shots of this stroke. */
        public int getSwingKey() {
            return swingKey;
        }

        public boolean isSliceOrVolley() {
            return this == ForehandSlice || this == ForehandVolley || this == BackhandSlice || this == BackhandVolley;
        }

        /**
         * Delegates to the stroke's SwingType colour; getDrawable2 wraps that colour in a new
         * ColorDrawable on each call.
         */
        public int getColor2(Context context) {
            return shotType.getColor3(context);
        }

        public Drawable getDrawable2(Context context) {
            return new ColorDrawable(getColor2(context));
        }
    }

    /** The columns of the values that have a graph; each is the tag of its ProgressFragment. */
    private static final String[] VALUE_COLUMNS = {"swing_speed", "hitball_speed", "hitball_spin"};

    /**
     * Keyed by the same map key passed to the fragment. It lives only with this activity instance
     * and is not written to saved state, so a recreated activity starts with no cached rows.
     */
    private final HashMap<String, List<DailyStats>> shotData = new HashMap<String, List<DailyStats>>();

    private Spinner shotSpinner;
    private RadioGroup valueTabs;

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.progress_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.drawer_title_progress);

        List<String> names = new ArrayList<String>();
        for (ProgressShotType type : ProgressShotType.values()) {
            names.add(type.getShotType().getLabel(this));
        }
        shotSpinner = (Spinner) findViewById(R.id.progress_shot_spinner);
        shotSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // Restores the last spinner position; the stored value must be a valid index into the enum
        // values, as showPage writes it.
        shotSpinner.setSelection(AppPreferences.getIntPref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedShot, 0));
        shotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        valueTabs = (RadioGroup) findViewById(R.id.progress_value_tabs);
        int[] tabIds = {R.id.progress_tab_swing_speed, R.id.progress_tab_ball_speed, R.id.progress_tab_spin};
        // The stored tab must be 0, 1 or 2, as written by showPage; any other value would fall
        // outside tabIds.
        valueTabs.check(tabIds[AppPreferences.getIntPref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedTab, 0)]);
        valueTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showPage();
            }
        });
        // Shows the first page directly instead of waiting for a listener callback.
        showPage();
    }

    private int getSelectedTab() {
        int checked = valueTabs.getCheckedRadioButtonId();
        // Maps the checked button back to a column index: spin is 2, ball speed is 1, and anything
        // else is 0, including no checked button (-1).
        return checked == R.id.progress_tab_spin ? 2 : checked == R.id.progress_tab_ball_speed ? 1 : 0;
    }

    private void showPage() {
        int shot = shotSpinner.getSelectedItemPosition();
        int tab = getSelectedTab();
        // Both choices are saved on every change, so the next launch reopens the same stroke and
        // value.
        AppPreferences.putIntPref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedShot, shot);
        AppPreferences.putIntPref(this, AppPreferences.PreferenceKey.PreferencesProgressLastSelectedTab, tab);

        ProgressShotType type = ProgressShotType.values()[shot];
        Bundle args = new Bundle();
        args.putInt("key_progressTypeValue", type.type);
        // For the spinner at BackhandTopSpin and the spin tab this gives
        // "BackhandTopSpin_hitball_spin".
        args.putString("key_progressMapKey", type.name() + "_" + VALUE_COLUMNS[tab]);
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(args);
        // The fragment is tagged with its value column. commitAllowingStateLoss keeps a selection
        // change after state saving from throwing, but such a change may not survive recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.progress_content, fragment, VALUE_COLUMNS[tab]).commitAllowingStateLoss();
    }

    /** The daily rows loaded for a page, or null before they are loaded. */
    public List<DailyStats> getShotData(String key) {
        // Returns null for a key that setShotData has never stored.
        return shotData.get(key);
    }

    public void setShotData(String key, List<DailyStats> items) {
        shotData.put(key, items);
    }

    /**
     * A missing preference reads as "{}". An unparsable one yields an empty object, so it counts
     * as no targets and is overwritten by the next setTargetValue.
     */
    private JSONObject getTargetValues() {
        try {
            return new JSONObject(AppPreferences.getStringPref(this, AppPreferences.PreferenceKey.PreferencesProgressValues, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Stores the target value of a page. */
    public void setTargetValue(String key, double value) {
        JSONObject values = getTargetValues();
        try {
            // JSONObject.put rejects NaN and infinite values with JSONException; in that case
            // nothing is saved.
            values.put(key, value);
        } catch (JSONException e) {
            return;
        }
        // Read-modify-write of the whole object: the other pages' targets are written back
        // unchanged together with the new one.
        AppPreferences.putStringPref(this, AppPreferences.PreferenceKey.PreferencesProgressValues, values.toString());
    }

    /** The stored target value of a page, 0 when none is stored. */
    public double getCurrentDefaultValue2(String key) {
        // optDouble gives 0 both when the key is missing and when its value is not numeric.
        return getTargetValues().optDouble(key, 0);
    }
}
