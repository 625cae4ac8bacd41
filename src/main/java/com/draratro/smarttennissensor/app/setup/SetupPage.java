/*
 * Base screen for setup steps that manages a footer with back and forward image buttons, a text
 * done button and a step counter. Subclasses call setButtonStates with action codes. The left code
 * and most right codes style an image button through styleFooterButton, while right codes 3, 6 and
 * 7 swap the forward image for the text button through onPositiveClick. onClick routes taps by
 * view id, sending the image buttons through onNegativeClick with the last stored codes.
 * Subclasses override onBackAction, onForwardAction and onDoneAction to react. onCreate binds the
 * views, so the footer methods work only after it has run.
 */
package com.draratro.smarttennissensor.app.setup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

public abstract class SetupPage extends BaseActivity implements
		View.OnClickListener {

	private ImageView backButton, forwardButton;
	private AriakeTextView progressText, doneButton;
	/**
	 * Last codes passed to setButtonStates; onClick maps taps through them, and 0 means hidden.
	 */
	private int leftAction = 0;
	private int rightAction = 0;
	private RelativeLayout buttonArea;

	/**
	 * Alpha out of 255 for disabled buttons, used both as image alpha and as the alpha of the done
	 * text colour.
	 */
	private static int disabledAlpha = 102;

	// action codes: 0 hidden, 1/2 back/forward enabled, 4/5 back/forward disabled
	private void styleFooterButton(ImageView button, int action) {
		// Every image-button styling hides the done button, including styling of the back button.
		doneButton.setVisibility(View.GONE);
		// Codes other than 0, 1, 2, 4 and 5 leave the button as it was, apart from hiding the done
		// button.
		switch (action) {
		case 0:
			button.setOnClickListener(null);
			// INVISIBLE rather than GONE keeps the button's space in the footer.
			button.setVisibility(View.INVISIBLE);
			button.setImageAlpha(255);
			break;
		case 1:
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
			button.setClickable(true);
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_back));
			button.setImageAlpha(255);
			break;
		case 2:
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_forward));
			button.setClickable(true);
			button.setImageAlpha(255);
			break;
		case 4:
			button.setOnClickListener(null);
			button.setClickable(false);
			button.setVisibility(View.VISIBLE);
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_back));
			button.setImageAlpha(disabledAlpha);
			break;
		case 5:
			button.setOnClickListener(null);
			button.setClickable(false);
			button.setVisibility(View.VISIBLE);
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.footer_forward));
			button.setImageAlpha(disabledAlpha);
			break;
		}

	}

	/**
	 * Maps a stored code to a hook: 1 goes to back, 2 to forward and 3 to done. Disabled codes
	 * clear the listener, and any other code, including 0 before setButtonStates is first called,
	 * does nothing.
	 */
	private void onNegativeClick(int action) {
		switch (action) {
		case 1:
			onBackAction();
			break;
		case 2:
			onForwardAction();
			break;
		case 3:
			onDoneAction();
			break;
		}
	}

	// action codes: 3 done enabled, 6 done disabled, 7 back label enabled
	private void onPositiveClick(int action) {
		// Code 7 reuses the done button with the back label, so its tap still reaches onDoneAction
		// through onClick by view id.
		forwardButton.setVisibility(View.GONE);
		doneButton.setVisibility(View.VISIBLE);

		switch (action) {
		case 3:
			doneButton.setOnClickListener(this);
			doneButton.setClickable(true);
			doneButton.setTextColor(Color.argb(255, 51, 51, 51));
			doneButton.setText(getResources().getString(
					R.string.setup_base_done));
			break;
		case 6:
			doneButton.setOnClickListener(null);
			doneButton.setClickable(false);
			doneButton.setTextColor(Color.argb(disabledAlpha, 51, 51, 51));
			doneButton.setText(getResources().getString(
					R.string.setup_base_done));
			break;
		case 7:
			doneButton.setOnClickListener(this);
			doneButton.setClickable(true);
			doneButton.setTextColor(Color.argb(255, 51, 51, 51));
			doneButton.setText(getResources().getString(
					R.string.setup_base_back));
			break;
		}

	}

	protected void hideProgress() {
		progressText.setVisibility(View.INVISIBLE);
	}

	protected void showProgressPlain(int currentStep, int totalSteps) {
		String progressString = "";
		// The result is currentStep/totalSteps, for example 2 and 5 give 2/5. The loop rewrites
		// the same string on each pass, and a negative totalSteps skips it, leaving the text
		// empty.
		for (int i = 0; i <= totalSteps; i++) {
			progressString = currentStep + "/" + totalSteps;
		}
		progressText.setText(progressString);
		progressText.setVisibility(View.VISIBLE);
	}

	protected void showProgress(int currentStep, int totalSteps) {
		String progressString = "";
		// Same as showProgressPlain with the setup_base_step string and a space in front, for
		// example that string followed by 2/5.
		for (int i = 0; i <= totalSteps; i++) {
			progressString = getString(R.string.setup_base_step) + " "
					+ currentStep + "/" + totalSteps;
		}
		progressText.setText(progressString);
		progressText.setVisibility(View.VISIBLE);
	}

	protected void setButtonStates(int leftButton, int rightButton) {
		leftAction = leftButton;
		rightAction = rightButton;
		// The back button is styled first because styleFooterButton hides the done button;
		// onPositiveClick must run afterwards to show it again.
		styleFooterButton(backButton, leftAction);

		if (rightAction == 3
				|| rightAction == 6
				|| rightAction == 7) {

			onPositiveClick(rightAction);

		} else {
			styleFooterButton(forwardButton, rightAction);
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.setup;
	}

	/**
	 * Takes a View visibility constant such as View.GONE.
	 */
	protected void setFooterVisibility(int i) {
		buttonArea.setVisibility(i);
	}

	protected void onForwardAction() {

	}

	protected void onBackAction() {

	}

	protected void onDoneAction() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_btn_done:
			onDoneAction();
			break;
		case R.id.setup_btn_right:
			// Both image buttons go through onNegativeClick with their stored code, so a right
			// code of 1 would also trigger onBackAction.
			onNegativeClick(rightAction);
			break;
		case R.id.setup_btn_left:
			onNegativeClick(leftAction);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		buttonArea = (RelativeLayout) findViewById(R.id.setup_btn_area);

		buttonArea.setBackgroundColor(Color.WHITE);

		backButton = (ImageView) findViewById(R.id.setup_btn_left);

		forwardButton = (ImageView) findViewById(R.id.setup_btn_right);

		doneButton = (AriakeTextView) findViewById(R.id.setup_btn_done);

		// Each setButtonStates call later replaces or clears these listeners.
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);

		doneButton.setOnClickListener(this);
		progressText = (AriakeTextView) findViewById(R.id.setup_progress);

	}

}
