/*
 * Builds a two-page live view in code and fills it from the state set through setShotData,
 * setTagNum and setActive. Each setter stores its value and calls update, which returns early
 * until onCreateView has built the views and then fills them again from the stored state. Buttons
 * send requests to the phone through the host WearBaseActivity's ConnectionManager, so the
 * fragment must be hosted by one.
 */
package com.draratro.smarttennissensor.wear.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.draratro.smarttennissensor.wear.SwingSelectActivity;
import com.draratro.smarttennissensor.wear.WearBaseActivity;
import com.draratro.smarttennissensor.widget.DrawerItemView;
import com.draratro.smarttennissensor.widget.ShotParser;

/**
 * Live-mode screen of the watch. Page 0 shows the last shot; page 1 the tag count, a button that
 * asks the phone to add a tag and one that opens the swing type choice. A tap turns the page.
 */
public class SensorFragment extends Fragment {

    private ShotParser.ShotData2 shotData;
    private int tagNum;
    /**
     * Starts false, so the shot page is dimmed and the tag button disabled until setActive(true).
     */
    private boolean active;

    protected ViewAnimator pages;
    protected LinearLayout controls;
    private LinearLayout shotPage;
    private TextView swingTypeText;
    private TextView swingSpeedText;
    private TextView ballSpeedText;
    private TextView spinText;
    private TextView tagNumText;
    private ImageButton addTagButton;

    /** fragmentManager is the host's, which WearBaseActivity.showFragment uses to show this. */
    public SensorFragment(FragmentManager fragmentManager) {
    }

    public SensorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        pages = new ViewAnimator(context);
        // Tapping a page turns it; showNext wraps from the last page back to the first.
        pages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pages.showNext();
            }
        });

        shotPage = new LinearLayout(context);
        shotPage.setOrientation(LinearLayout.VERTICAL);
        swingTypeText = addText(shotPage);
        swingSpeedText = addText(shotPage);
        ballSpeedText = addText(shotPage);
        spinText = addText(shotPage);
        pages.addView(shotPage);

        LinearLayout tagPage = new LinearLayout(context);
        tagPage.setOrientation(LinearLayout.VERTICAL);
        tagNumText = addText(tagPage);
        // controls must exist before addButton runs, because addButton takes its context from
        // controls and adds to it.
        controls = new LinearLayout(context);
        addTagButton = addButton(android.R.drawable.ic_input_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("/MSG_REQ_ADD_TAG");
            }
        });
        addButton(android.R.drawable.ic_menu_preferences, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SwingSelectActivity.class));
            }
        });
        tagPage.addView(controls);
        pages.addView(tagPage);

        // Applies any state set before the view existed, for example a setActive call made in a
        // constructor.
        update();
        return pages;
    }

    private TextView addText(LinearLayout parent) {
        TextView text = new TextView(parent.getContext());
        parent.addView(text);
        return text;
    }

    protected ImageButton addButton(int iconRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(controls.getContext());
        button.setImageResource(iconRes);
        button.setOnClickListener(listener);
        controls.addView(button);
        return button;
    }

    protected void sendMessage(String path) {
        ((WearBaseActivity) getActivity()).getConnectionManager().sendMessage(path, null);
    }

    public void setShotData(ShotParser.ShotData2 shotData) {
        this.shotData = shotData;
        update();
    }

    public void setTagNum(int tagNum) {
        this.tagNum = tagNum;
        update();
    }

    /** Inactive while the sensor is away or the live mode is paused: dimmed, and no tags. */
    public void setActive(boolean active) {
        this.active = active;
        update();
    }

    protected void update() {
        // Before onCreateView, values are only stored; they are shown once the views exist.
        if (pages == null) {
            return;
        }
        // Until the first shot the four shot fields stay empty.
        if (shotData != null) {
            swingTypeText.setText(DrawerItemView.getSwingTypeName(getActivity(), shotData.swingType));
            swingTypeText.setTextColor(shotData.swingColor);
            swingSpeedText.setText(shotData.swingSpeed + " " + shotData.speedUnit);
            ballSpeedText.setText(shotData.ballSpeed + " " + shotData.speedUnit);
            spinText.setText(shotData.spin);
        }
        tagNumText.setText(String.valueOf(tagNum));
        // Only the shot page dims; the tag count stays fully visible.
        shotPage.setAlpha(active ? 1.0f : 0.4f);
        addTagButton.setEnabled(active);
    }
}
