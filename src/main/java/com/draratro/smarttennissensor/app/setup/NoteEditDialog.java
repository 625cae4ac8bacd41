package com.draratro.smarttennissensor.app.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.EventListener;

/**
 * The Class NoteEditDialog.<br/>
 * テキスト入力用のダイアログです。
 * 
 * 
 */
public class NoteEditDialog extends AlertDialogFragment
        implements TextWatcher {

    /**
     * Created in onCreate. Before that, setInputText stores its text in pendingText instead.
     */
    private EditText editText;

    /** The input filters. */
    private InputFilter[] filters = null;

    /** The input type. */
    private int inputType = InputType.TYPE_CLASS_TEXT;

    /** the number of lines of edit text (default 0: no limit) */
    private int maxLines = 0;

    /** The allow empty. */
    private boolean allowEmpty = false;

    /**
     * Holds text set before editText exists. It is applied in onCreate after the filters, so the
     * length limit applies to it.
     */
    private String pendingText = null;

    /** The input listener. */
    private Listener inputListener;

    /**
     * The listener interface for receiving input events.
     * 
     */
    public interface Listener extends EventListener {

        /**
         * On input.<br/>
         * OKが選択された場合に、引数は入力されたテキストになります。
         * 
         * @param text the entered text
         */
        void onInput(String text);
    }

    /**
     * Sets the listener.<br/>
     * リスナーを登録します。
     * 
     * @param listener the note input listener
     */
    public void setInputListener(Listener listener) {
        this.inputListener = listener;
    }

    /**
     * The onShowListener.<br/>
     * ダイアログの表示時に、自動的にソフトキーボードの表示をするためのリスナーです。
     */
    private DialogInterface.OnShowListener showListener =
            new DialogInterface.OnShowListener() {

                /*
                 * (非 Javadoc)
                 * @see
                 * android.content.DialogInterface.OnShowListener#onShow(
                 * android.content.DialogInterface)
                 */
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm =
                            (InputMethodManager) NoteEditDialog.this.getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                    // Assumes the fragment is still attached when the dialog is shown, since
                    // getActivity is used.
                    imm.showSoftInput(NoteEditDialog.this.editText, 0);

                }
            };

    /*
     * (非 Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /*
     * (非 Javadoc)
     * @see
     * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int,
     * int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // With empty input allowed, the OK button is never changed here. Otherwise it is enabled
        // only while the text is non-empty.
        if (!this.allowEmpty) {
            if (s.length() > 0) {
                setPositiveEnabled(true);
            } else {
                setPositiveEnabled(false);
            }
        }
    }

    /*
     * (非 Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /*
     * (非 Javadoc)
     * @see AlertDialogFragment#onNegative()
     */
    @Override
    protected void onNegative() {
        dismiss();
    }

    /*
     * (非 Javadoc)
     * @see AlertDialogFragment#onPositive()
     */
    @Override
    protected void onPositive() {

        if (this.inputListener != null) {
            // The text is passed as typed and may be empty when allowEmpty is true.
            this.inputListener.onInput(this.editText.getText().toString());
        }
        dismiss();
    }

    /**
     * Sets the allow empty.<br/>
     * ダイアログOKを有効にするか無効にするかを決定します。
     * 
     * @param allow true=有効
     */
    public void setAllowEmpty(boolean allow) {
        this.allowEmpty = allow;
        // Passing false disables OK even if text is present, until the next text change or
        // onResume.
        setPositiveEnabled(this.allowEmpty);
    }

    /**
     * Sets the input text.<br/>
     * ダイアログの入力文字列を初期設定します。
     * 
     * @param defaultText 初期入力文字列
     */
    public void setInputText(String defaultText) {
        if (this.editText == null) {
            this.pendingText = defaultText;
        } else {
            this.editText.setText(defaultText);
        }
    }

    /**
     * メッセージの最大文字数を設定します。
     * 
     * @param maxLength 最大文字数
     */
    public void setMaxLength(int maxLength) {
        // Replaces any earlier limit. It only takes effect when set before onCreate applies the
        // filters.
        this.filters = new InputFilter[1];
        this.filters[0] = new InputFilter.LengthFilter(maxLength);
    }

    /**
     * Sets the input type.<br/>
     * テキストの入力タイプを設定してください。
     * 
     * @param type 文字入力タイプ
     */
    public void setInputType(int type) {
        this.inputType = type;
        if (this.editText != null) {
            this.editText.setInputType(this.inputType);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.editText == null) {
            this.editText = new EditText(getActivity());
        }
        this.editText.setInputType(this.inputType);
        if (this.filters != null) {
            this.editText.setFilters(this.filters);
        }
        this.editText.addTextChangedListener(this);
        if (this.pendingText != null) {
            this.editText.setText(this.pendingText);
        }
        if (this.maxLines != 0) {
            this.editText.setMaxLines(this.maxLines);
        }

        // 独自 View の登録
        setCustomView(this.editText);

        // OK and Cancel overwrite any button text set earlier. A button resource id still wins,
        // because it is resolved later, in onCreateDialog.
        setPositiveText(getResources().getString(android.R.string.ok));
        setNegativeText(getResources().getString(android.R.string.cancel));
    }

    /*
     * (非 Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.
     * Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Attached to each new dialog so the keyboard opens every time it is shown.
        dialog.setOnShowListener(this.showListener);
        return dialog;
    };

    /*
     * (非 Javadoc)
     * @see AlertDialogFragment#onResume()
     */
    @Override
    public void onResume() {
        // Runs after super so the text check overrides the stored positiveEnabled that super
        // re-applies.
        super.onResume();
        if (!this.allowEmpty) {
            if (this.editText.getText().length() > 0) {
                setPositiveEnabled(true);
            } else {
                setPositiveEnabled(false);
            }
        }
    }
}
