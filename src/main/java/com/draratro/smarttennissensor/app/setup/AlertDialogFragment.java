package com.draratro.smarttennissensor.app.setup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;

import java.util.EventListener;

/**
 * The Class AlertDialogFragment.<br/>
 * 共通のアラートダイアログを提供します.
 *
 */
@SuppressWarnings("unused")
@Deprecated
public class AlertDialogFragment extends DialogFragment {

    private View customView = null;

    private TitleBuilder builder = null;

    /** The dialog title. */
    protected String title = null;

    /** The message. */
    protected String message = null;

    private String negativeText = null;

    private String positiveText = null;

    private AlertDialogListener callback = null;

    /**
     * -1 means the value is unset. A resource id set here overrides any text from setTitle2 each
     * time the dialog is created, and the same rule applies to the message and button resources
     * below.
     */
    private int titleResId = -1;

    private int messageResId = -1;

    private int negativeResId = -1;

    private int positiveResId = -1;

    /** The positive enabled. */
    protected boolean positiveEnabled = true;

    /** The negative enabled. */
    protected boolean negativeEnabled = true;

    /**
     * Read in onCreateDialog, so it only takes effect when set before the dialog is created.
     */
    boolean noTitle = false;

    private TextView messageView;

    private boolean cancelable = true;

    /**
     * The listener interface for receiving alertDialog events.
     * The object is registered with setCallback.
     */
    public interface AlertDialogListener extends EventListener {

        /**
         * On positive click.
         */
        void onPositiveClick();

        /**
         * On negative click.
         */
        void onNegativeClick();

        /**
         * On cancelled.
         */
        void onCancelled();
    }

    /**
     * The click listener of the negative button.
     */
    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The subclass hook runs before the external callback.
            onNegative();
            if (AlertDialogFragment.this.callback != null) {
                AlertDialogFragment.this.callback.onNegativeClick();
            }
        }
    };

    /**
     * The click listener of the positive button.
     */
    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onPositive();

            if (AlertDialogFragment.this.callback != null) {
                AlertDialogFragment.this.callback.onPositiveClick();
            }
        }
    };

    /**
     * Hide title.<br/>
     * タイトル部分を表示しない
     */
    public void hideTitle() {
        this.noTitle = true;
    }

    /**
     * Sets the positive enabled.<br/>
     * Positiveボタンの有効無効を切り替えます。
     *
     * @param enabled true=有効
     */
    public void setPositiveEnabled(boolean enabled) {
        // The value is always stored, so onResume re-applies the latest one. Once the dialog
        // exists, the button is also changed directly.
        this.positiveEnabled = enabled;
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
            if (positiveBtn != null) {
                positiveBtn.setEnabled(enabled);
                positiveBtn.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }
        } else {
            this.positiveEnabled = enabled;
        }

    }

    /**
     * Sets the negative enabled.<br/>
     * Negativeボタンの有効無効を切り替えます。
     *
     * @param enabled true=有効
     */
    public void setNegativeEnabled(boolean enabled) {
        this.negativeEnabled = enabled;
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button negativeBtn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (negativeBtn != null) {
                negativeBtn.setEnabled(enabled);
                negativeBtn.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }
        } else {
            this.negativeEnabled = enabled;
        }
    }

    /**
     * Instantiates a new alert dialog fragment.
     */
    public AlertDialogFragment() {

    }

    /**
     * Closes whichever AlertDialogFragment holds the shared tag, so only one such dialog is
     * visible at a time. The cast fails if another fragment type uses this tag.
     */
    private static void dismissExisting(FragmentManager fm) {
        if (fm != null) {
            final AlertDialogFragment fragment = (AlertDialogFragment) fm.findFragmentByTag("AriakeDialog");
            if (fragment != null) {
                final Dialog dialog = fragment.getDialog();
                if (dialog != null && dialog.isShowing()) {
                    fragment.onDismissing();
                    // Allowing state loss lets this run after the activity has saved its state.
                    fragment.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * builder is null until onCreateDialog, so earlier calls only store the value. Later title
     * changes reach the live title view.
     */
    private void applyTitle() {
        if (this.builder != null && this.title != null) {
            this.builder.setTitleText(this.title);
        }
    }

    /**
     * The message goes to the builder's parameters, which only affect dialogs created after this
     * call.
     */
    private void applyMessage() {
        if (this.builder != null && this.message != null) {
            this.builder.setMessage(this.message);
        }
    }

    /**
     * Sets the title resource.<br/>
     * タイトルを設定します。
     *
     * @param resource the title resource
     */
    public void setTitleResource(int resource) {
        this.titleResId = resource;
    }

    /**
     * Show.<br/>
     * ダイアログを表示します。
     *
     * @param fm the FragmentManager
     */
    public void showDialog(FragmentManager fm) {
        dismissExisting(fm);
        // Any dialog already showing under the tag is dismissed first, then this one is shown
        // under the same fixed tag.
        super.show(fm, "AriakeDialog");
    }

    /**
     * Sets the custom view.<br/>
     * 独自定義 View の登録
     *
     * @param view the new custom view
     */
    public void setCustomView(View view) {
        this.customView = view;
    }

    /**
     * Sets the callback.<br/>
     * コールバックを登録します。
     *
     * @param callback the new callback
     */
    public void setCallback(AlertDialogListener callback) {
        this.callback = callback;
    }

    /**
     * Sets the title.<br/>
     * タイトルをテキストで設定します。
     *
     * @param title the new title
     */
    public void setTitle2(String title) {
        // A null title also sets noTitle. After creation this does not hide a title that is
        // already shown.
        this.title = title;
        if (this.title == null) {
            hideTitle();
        }
        applyTitle();
    }

    /**
     * Sets the back cancelable.<br/>
     * ダイアログをキャンセル可能にするかを設定します。
     *
     * @param cancalble true: キャンセル可 false: キャンセル不可
     */
    public void setBackCancelable(boolean cancalble) {
        this.cancelable = cancalble;
    }

    /**
     * Gets the custom view.<br/>
     * Builderを経由せずに独自定義の view を取得する場合に利用
     * 
     * @return the custom view
     */
    public View getCustomView() {
        return this.customView;
    }

    /**
     * Sets the message resource.<br/>
     * ダイアログのメッセージを設定します。
     * 
     * @param resource メッセージのリソース番号
     */
    public void setMessageResource(int resource) {
        this.messageResId = resource;
    }

    /**
     * Clear all listener and dismiss.
     * 
     * @param fm the fragmentManager
     */
    public void clearAndDismiss(FragmentManager fm) {
        // The callback is cleared first, so this fragment no longer reports clicks or cancels. The
        // dismissal targets whichever fragment currently holds the tag.
        this.callback = null;
        dismissExisting(fm);
    }

    /**
     * Sets the message.<br/>
     * メッセージをテキストで設定します。
     * 
     * @param message the new message
     */
    public void setMessage(String message) {
        this.message = message;
        applyMessage();
    }

    /**
     * Called by positive button clicked.<br/>
     * positiveボタンを押したときにコールされます。
     */
    protected void onPositive() {

    }

    /**
     * Sets the custom layout.<br/>
     * 独自のView をセットする
     *
     * @param layoutId the layout id
     */
    public void setCustomLayout(int layoutId) {
        // getActivity is used here, so the fragment must be attached before this is called.
        setCustomView(getActivity().getLayoutInflater().inflate(layoutId, null));
    }

    /**
     * Sets the negative text.<br/>
     * Negativeボタンのテキストを設定します。
     * 
     * @param s the new negative text
     */
    public void setNegativeText(String s) {
        this.negativeText = s;
    }

    /**
     * Sets the negative resource.<br/>
     * Negativeボタンのテキストを設定します。
     * 
     * @param resource the negative resource
     */
    public void setNegativeResource(int resource) {
        this.negativeResId = resource;
    }

    /**
     * Sets the positive text.<br/>
     * Positiveボタンのテキストを設定します。
     * 
     * @param s the new positive text
     */
    public void setPositiveText(String s) {
        this.positiveText = s;
    }

    /**
     * On dismissing.
     */
    protected void onDismissing() {
    };

    /**
     * Sets the positive resource.<br/>
     * Positiveボタンのテキストを設定します。
     * 
     * @param resource the positive resource
     */
    public void setPositiveResource(int resource) {
        this.positiveResId = resource;
    }

    /**
     * Called by negative button clicked.<br/>
     * negativeボタンを押したときにコールされます。
     */
    protected void onNegative() {
    };

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The callback runs before super. It is not called when cancelable is false and back or
        // outside touch is ignored.
        if (this.callback != null) {
            this.callback.onCancelled();
        }
        super.onCancel(dialog);
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The result of super is discarded. A new builder is made on every creation, so all dialog
        // state must live in the fields.
        super.onCreateDialog(savedInstanceState);
        this.builder = new TitleBuilder(getActivity(), this.noTitle);
        final Resources resources = getResources();
        if (this.titleResId != -1) {
            setTitle2(resources.getString(this.titleResId));
        }
        if (this.title != null) {
            this.builder.setTitleText(this.title);
        } else {
            // A null title hides the whole custom title layout.
            this.builder.setTitleText(null);
        }

        if (this.messageResId != -1) {
            setMessage(resources.getString(this.messageResId));
        }
        if (this.message != null) {
            this.builder.setMessage(this.message);
        }

        if (this.negativeResId != -1) {
            setNegativeText(resources.getString(this.negativeResId));
        }
        if (this.negativeText != null) {
            this.builder.setNegativeButton(this.negativeText, this.negativeClickListener);
        }

        if (this.positiveResId != -1) {
            setPositiveText(resources.getString(this.positiveResId));
        }
        if (this.positiveText != null) {
            this.builder.setPositiveButton(this.positiveText, this.positiveClickListener);
        }
        if (!this.cancelable) {
            // キャンセル不可
            setCancelable(false);

            setBackCancelable(false);
        }
        if (this.customView != null) {
            this.builder.setView(this.customView);
        }

        // requestWindowFeature must come before the dialog is shown, because window features
        // cannot be requested after content is added.
        final Dialog res = this.builder.create();
        if (this.noTitle) {
            res.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return res;

    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onResume()
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onResume() {
        // Returns 0 when the platform has no titleDivider, and then the lookup below finds no
        // view.
        final int dividerId = getResources().getIdentifier("titleDivider", "id", "android");

        if (getDialog() != null) {
            // タイトルの下線を消す
            final View divider = getDialog().findViewById(dividerId);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }

            Window dialogWindow = getDialog().getWindow();

            // MessageのViewを取得する
            if (dialogWindow != null) {
                this.messageView = (TextView) dialogWindow.findViewById(android.R.id.message);
            }

            if (this.messageView != null) {
                // Messageの行間を設定
                this.messageView.setLineSpacing(0, Float.parseFloat(getResources().getString(
                        R.string.text_view_line_spacing)));
            }
        }

        // Applies the stored enabled states. These buttons only exist
        // once the dialog has been created.
        setPositiveEnabled(this.positiveEnabled);
        setNegativeEnabled(this.negativeEnabled);

        super.onResume();
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Override
    @Deprecated
    final public void show(FragmentManager fm, String tag) {
        // Every show goes through showDialog with the fixed tag, so the tag argument is ignored.
        showDialog(fm);
    }

    /**
     * The Class TitleBuilder.
     */
    public class TitleBuilder extends AlertDialog.Builder {

        /** The title layout. */
        private View titleLayout;

        /** The title text. */
        private TextView titleText;

        /**
         * Instantiates a new title builder.
         * 
         * @param context the context
         * @param fromCustomView true でタイトル部分を表示しない
         */
        public TitleBuilder(final Context context, final boolean fromCustomView) {
            // The custom title is always installed. When hidden it stays in place with visibility
            // GONE.
            super(context);
            this.titleLayout = View.inflate(context, R.layout.alert_dialog_title, null);
            this.titleText = (TextView) this.titleLayout.findViewById(R.id.ariake_dilaog_title);
            if (fromCustomView) {
                this.titleLayout.setVisibility(View.GONE);
            }
            setCustomTitle(this.titleLayout);
        }

        /**
         * Sets the title text.
         * 
         * @param resid the resid
         * @return the title builder
         */
        public TitleBuilder setTitleText(int resid) {
            // Neither setter makes the title layout visible again, so once hidden it stays hidden
            // for this builder.
            this.titleText.setText(resid);
            return this;
        }

        /**
         * Sets the title text.
         * 
         * @param text the title text
         * @return the title builder
         */
        public TitleBuilder setTitleText(CharSequence text) {
            if (text == null) {
                this.titleLayout.setVisibility(View.GONE);
            } else {
                this.titleText.setText(text);
            }
            return this;
        }

        /*
         * (非 Javadoc)
         * @see android.app.AlertDialog.Builder#setTitle(int)
         */
        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            // Routes the standard setTitle calls to the custom title view.
            return setTitleText(titleId);
        }

        /*
         * (非 Javadoc)
         * @see android.app.AlertDialog.Builder#setTitle(java.lang.CharSequence)
         */
        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            return setTitleText(title);
        }

    }

}
