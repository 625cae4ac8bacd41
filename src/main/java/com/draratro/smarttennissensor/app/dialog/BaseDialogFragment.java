/*
 * Builds an AlertDialog from a Bundle of arguments and reports button clicks and cancellation to a
 * DialogCallback, tagged with the request code from those arguments. onAttach finds the callback:
 * either the host activity, or a fragment found by the tag stored under KEY_FRAGMENT_TAG.
 * onCreateDialog reads the title, message, button labels and cancel flags and assembles the dialog
 * through TitleAlertBuilder. onResume then hides the platform title divider, sets the message line
 * spacing and reapplies the stored button enabled states. A subclass can put a view in contentView
 * before calling onCreateDialog to embed it, and can override onPositiveAction to run work before
 * the callback hears of a positive click.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

public class BaseDialogFragment extends android.support.v4.app.DialogFragment {

	/**
	 * Requested button states, kept and applied in onResume.
	 */
	protected boolean positiveEnabled = true;
	protected boolean negativeEnabled = true;

	/**
	 * Receiver of click and cancel events. It is set in onAttach and cleared in onDetach, and
	 * stays null when no matching host implements DialogCallback, in which case those events are
	 * dropped.
	 */
	private DialogCallback callback = null;
	private TitleAlertBuilder alertBuilder = null;

	/**
	 * Read from the arguments in onCreateDialog and passed to every callback, so one host can tell
	 * several dialogs apart. It is 0 when the key is absent, because getInt defaults to 0.
	 */
	protected int requestCode;

	public static final String KEY_TITLE = "AriakeDialogFragment_KEY_TITLE";
	public static final String KEY_MESSAGE = "AriakeDialogFragment_KEY_MESSAGE";
	public static final String KEY_DIALOG_REQ_CODE = "AriakeDialogFragment_KEY_DIALOG_REQ_CODE";
	public static final String KEY_POSITIVE_BUTTON_LABEL = "AriakeDialogFragment_KEY_POSITIVE_BUTTON_LABEL";
	public static final String KEY_NEGATIVE_BUTTON_LABEL = "AriakeDialogFragment_KEY_NEGATIVE_BUTTON_LABEL";
	public static final String KEY_CANCELABLE = "AriakeDialogFragment_KEY_CANCELABLE";
	public static final String KEY_OUTSIDE_CANCELABLE = "AriakeDialogFragment_KEY_OUTSIDE_CANCELABLE";

	public static final String KEY_FRAGMENT_TAG = "AriakeDialogFragment_KEY_FRAGMENT_TAG";

	public static final String KEY_CONTENT_VIEW_ID = "AriakeDialogFragment_KEY_CONTENT_VIEW_ID";

	/**
	 * Fixed tag for this dialog type; subclasses such as SingleChoiceDialogFragment override it
	 * with their own name.
	 */
	public String getDialogTag() {
		return "AriakeDialogFragment";
	}

	/**
	 * Stores the flag and, when the dialog already exists, applies it to the positive button at
	 * once. Before the dialog is created getDialog is null, so only the field changes and onResume
	 * applies it later.
	 */
	public void setPositiveEnabled(boolean enabled) {
		this.positiveEnabled = enabled;
		// The cast holds because onCreateDialog here returns the builder's AlertDialog, and
		// subclasses in this package delegate to it.
		AlertDialog alert = (AlertDialog) getDialog();
		if (alert != null) {
			Button positive = alert.getButton(Dialog.BUTTON_POSITIVE);
			if (positive != null) {
				positive.setEnabled(enabled);
				positive.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			// will be applied at onResume
			this.positiveEnabled = enabled;
		}
	}

	/**
	 * Called by the positive click listener before the callback is told. It is empty here;
	 * subclasses can override it to read their own widgets at that point.
	 */
	protected void onPositiveAction() {

	}

	/**
	 * Same pattern as setPositiveEnabled, for the negative button.
	 */
	public void setNegativeEnabled(boolean enabled) {
		this.negativeEnabled = enabled;
		AlertDialog alert = (AlertDialog) getDialog();
		if (alert != null) {
			Button negative = alert.getButton(Dialog.BUTTON_NEGATIVE);
			if (negative != null) {
				negative.setEnabled(enabled);
				negative.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			// will be applied at onResume
			this.negativeEnabled = enabled;
		}
	}

	/**
	 * Optional body view. A subclass sets it before calling super.onCreateDialog, which passes it
	 * to the builder's setView.
	 */
	protected View contentView;

	/**
	 * AlertDialog.Builder that always uses the inflated alert_dialog_title layout as a custom
	 * title, so both setTitle overloads write into its TextView instead of the platform title.
	 * Passing hide as true starts the title container GONE.
	 */
	public class TitleAlertBuilder extends AlertDialog.Builder {

		private View titleContainer;
		private TextView titleView;

		public TitleAlertBuilder(Context context, boolean hide) {
			super(context);

			this.titleContainer = View.inflate(context, R.layout.alert_dialog_title, null);
			this.titleView = (TextView) titleContainer
					.findViewById(R.id.ariake_dilaog_title);

			if (hide) {
				titleContainer.setVisibility(View.GONE);
			}
			
			setCustomTitle(titleContainer);
		}

		@Override
		public AlertDialog.Builder setTitle(int resId) {
			return setTitleRes(resId);
		}

		public TitleAlertBuilder setTitleRes(int resId) {
			titleView.setText(resId);
			return this;
		}

		@Override
		public AlertDialog.Builder setTitle(CharSequence title) {
			return setTitleText(title);
		}

		/**
		 * A null title hides the whole container instead of showing empty text. A non-null title
		 * only sets the text and does not make an already hidden container visible again.
		 */
		public TitleAlertBuilder setTitleText(CharSequence title) {
			if (title == null) {
				titleContainer.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
			}
			return this;
		}
	}

	/**
	 * Implemented by the activity or fragment that opened the dialog; each method receives the
	 * request code given to the builder.
	 */
	public interface DialogCallback {

		abstract void onNegativeClick(int requestCode);

		abstract void onPositiveClick(int requestCode);

		abstract void onCancelled(int requestCode);
	}

	// The fragment is associated with its activity
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// Holds the tag of the fragment that opened the dialog, or null when an activity opened
		// it.
		String caller = getArguments().getString(
				BaseDialogFragment.KEY_FRAGMENT_TAG, null);

		// Without a caller tag, the activity is the callback if it implements the interface.
		// Otherwise three places are tried in turn: this dialog's fragment manager by tag, the
		// parent fragment, and the activity's platform fragment manager.
		if (caller == null && activity instanceof DialogCallback) {
			this.callback = (DialogCallback) activity;
		} else {

			Object f = getFragmentManager().findFragmentByTag(caller);

			if (f == null) {
				// try parent
				f = getParentFragment();
			}

			if (f == null) {
				// try the platform fragment manager
				f = activity.getFragmentManager().findFragmentByTag(caller);
			}

			// The search stops at the first non-null result. A tagged fragment that does not
			// implement DialogCallback therefore ends it with no callback, even if the parent
			// fragment would qualify.
			if (f != null && f instanceof DialogCallback) {
				this.callback = (DialogCallback) f;
			}
		}

	}

	/**
	 * Both button listeners read the callback field when clicked, so a click after onDetach
	 * reaches no one.
	 */
	private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (callback != null) {
				callback.onNegativeClick(requestCode);
			}
		}
	};

	private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// onPositiveAction runs first, so subclass work is done before the host hears of the
			// click.
			onPositiveAction();
			if (callback != null) {
				callback.onPositiveClick(requestCode);
			}
		}
	};

	/**
	 * Back press, or an outside touch when that is allowed, is reported through onCancelled rather
	 * than through the button methods.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (callback != null) {
			callback.onCancelled(requestCode);
		}
		super.onCancel(dialog);
	}

	// Retrieve the arguments from the builder
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The Dialog returned by super is discarded; only the builder's dialog is returned.
		super.onCreateDialog(savedInstanceState);

		Bundle args = getArguments();
		requestCode = args.getInt(KEY_DIALOG_REQ_CODE);
		String title = args.getString(KEY_TITLE, null);
		// A null title both hides the custom title container and requests FEATURE_NO_TITLE on the
		// created dialog.
		boolean showTitle = (title != null);
		String text = args.getString(KEY_MESSAGE, null);
		String positive = args.getString(
				KEY_POSITIVE_BUTTON_LABEL, null);
		String negative = args.getString(
				KEY_NEGATIVE_BUTTON_LABEL, null);
		// Both cancel flags default to true when the arguments lack them.
		boolean cancelable = args.getBoolean(KEY_CANCELABLE, true);
		boolean outsideCancelable = args.getBoolean(KEY_OUTSIDE_CANCELABLE, true);
		int contentViewId = args.getInt(KEY_CONTENT_VIEW_ID, -1);

		alertBuilder = new TitleAlertBuilder(getActivity(), !showTitle);

		if (showTitle) {
			alertBuilder.setTitleText(title);
		}

		if (text != null) {
			alertBuilder.setMessage(text);
		}

		// A button is added only when its label was given, so a dialog built without labels has no
		// buttons.
		if (positive != null) {
			alertBuilder.setPositiveButton(positive, positiveClickListener);
		}

		if (negative != null) {
			alertBuilder.setNegativeButton(negative, negativeClickListener);
		}

		// Cancelability is set on the fragment, which applies it to the dialog it shows. The
		// outside-touch rule is set on the dialog itself after create.
		setCancelable(cancelable);

		if (contentView != null) {
			alertBuilder.setView(contentView);
		}

		Dialog d = alertBuilder.create();
		d.setCanceledOnTouchOutside(outsideCancelable);
		if (!showTitle) {
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		return d;
	}

	// The fragment was detached from its activity
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the dialog from holding on to the detached host.
		callback = null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {

		// The platform divider id is looked up by name because it is not a public constant.
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		if (getDialog() != null) {
			View divider = getDialog().findViewById(titleDividerId);
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
			Window window = getDialog().getWindow();
			if (window != null) {
				this.messageView = (TextView) window.findViewById(android.R.id.message);
			}

			if (messageView != null) {
				String lineSpace = getResources().getString(
						R.string.text_view_line_spacing);
				messageView.setLineSpacing(0f, Float.parseFloat(lineSpace));
			}
		}

		// Reapplies states that were requested before the dialog existed. The dialog exists by
		// now, so these calls update the buttons directly.
		setPositiveEnabled(positiveEnabled);
		setNegativeEnabled(negativeEnabled);
		super.onResume();
	}
	private TextView messageView;
}
