/*
 * Hosts the camera screen for a player card. Without a camera feature it only shows a dialog,
 * whose OK button finishes the activity. Otherwise it puts a template spinner in the action bar
 * and starts it on the template id passed in. It then creates PlayerCardCameraFragment with the
 * date, template id and action bar height. Later spinner changes are forwarded to the fragment
 * through changeTemplate.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.PlayerCardCameraFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.util.FontUtil;

public class PlayerCardCameraActivity extends SensorStatusBarActivity {

    /**
     * Null when the device has no camera, because it is created only in the camera branch of
     * onCreate.
     */
    PlayerCardCameraFragment cameraFragment;
    private Spinner templateSpinner;
    private TemplateAdapter templateAdapter;

    /**
     * Called only from onCreate when there is no camera. OK finishes the activity, while cancel or
     * the negative button leave it open.
     */
    private void onLeftButtonClick() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        String msg = PlayerCardCameraActivity.this.getResources().getString(R.string.video_not_use_camera);
        dialog.setMessage(msg);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onPositiveClick() {
                PlayerCardCameraActivity.this.finish();
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialog.showDialog(getSupportFragmentManager());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen with the action bar overlaying the content
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // requestWindowFeature must come before any content is set, so it runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        boolean isCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!isCamera) {
            this.onLeftButtonClick();
        } else {
            Intent intent = getIntent();
            // Defaults to 0, the first template, when the extra is missing.
            int selectedTemplateId = intent.getIntExtra("KEY_TEMPLATE_TYPE", 0);
            ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AriakeActionBarTheme);
            templateSpinner = new Spinner(wrapper);
            templateAdapter = new TemplateAdapter(this);
            templateSpinner.setAdapter(templateAdapter);
            // Position equals template id because the adapter adds ids 0 to 3 in order.
            templateSpinner.setSelection(selectedTemplateId);
            templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // cameraFragment is assigned further down in onCreate, before any user
                    // selection can arrive.
                    TemplateAdapter.TemplateItem item = (TemplateAdapter.TemplateItem) templateSpinner.getSelectedItem();
                    cameraFragment.changeTemplate(item.id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            getSupportActionBar().setCustomView(templateSpinner);

            cameraFragment = new PlayerCardCameraFragment();

            Bundle bundle = new Bundle();
            bundle.putString("Year", intent.getStringExtra("Year"));
            bundle.putString("Month", intent.getStringExtra("Month"));
            bundle.putString("Day", intent.getStringExtra("Day"));
            bundle.putInt("KEY_TEMPLATE_TYPE", selectedTemplateId);
            // Passed on because the action bar overlays the full-screen content.
            bundle.putInt("KEY_ACTIONBAR_HEIGHT", getActionBarHeight());
            cameraFragment.setArguments(bundle);
            setContent2(cameraFragment);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.logDebug("PlayerCardCameraActivity", "called onCreateOptionsMenu()");
        // Only logs; the menu itself comes from the superclass.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Same four templates and styling as the adapter in PlayerCardActivity; ids 0 to 3 are added
     * in order, so each id equals its position.
     */
    public class TemplateAdapter extends ArrayAdapter<PlayerCardCameraActivity.TemplateAdapter.TemplateItem> {
        Context context;

        public class TemplateItem {
            public int id;
            public String label;

            public TemplateItem(int id, String label) {
                super();
                this.id = id;
                this.label = label;
            }
        }

        public TemplateAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            this.context = context;
            this.add(new TemplateItem(0, context.getResources().getString(R.string.photo_share_total_shots)));
            this.add(new TemplateItem(1, context.getResources().getString(R.string.photo_share_fastest_serve)));
            this.add(new TemplateItem(2, context.getResources().getString(R.string.photo_share_calories)));
            this.add(new TemplateItem(3, context.getResources().getString(R.string.photo_share_summary)));
        }

        /**
         * Reuses convertView and restyles it each time. Dropdown rows get the title size and a
         * white background, and the closed spinner gets the spinner size on one line. Sizes are
         * set in pixels because getDimension returns pixels.
         */
        private View getTemplateView(int position, View convertView, boolean isDropDown) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(this.getItem(position).label);
            tv.setTextColor(this.context.getResources().getColor(R.color.black));
            tv.setTypeface(FontUtil.getTypeface(this.context, FontUtil.FontFace.ROMAN));
            int textSizeRes;
            if(isDropDown) {
                textSizeRes = R.dimen.actionbar_textsize_title;
                view.setBackgroundColor(Color.WHITE);
            } else {
                textSizeRes = R.dimen.actionbar_textsize_spiner;
                tv.setSingleLine();
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(textSizeRes));

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return this.getTemplateView(position, convertView, true);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            return this.getTemplateView(position, convertView, false);
        }
    }
}
