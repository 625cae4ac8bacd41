/*
 * Shows import progress as a dialog fragment whose content depends on the mode field. When mode is
 * 1, onCreateDialog fills a custom progress layout through setupProgressLayout and then lets the
 * parent class build the dialog. For any other mode it builds a platform ProgressDialog with a
 * spinner. updateProgress and markComplete can be called from any thread: they post their work to
 * the UI thread and skip any view that was never looked up. markComplete shows the total stored
 * earlier by setTotal.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

public class ProgressDialog2 extends AlertDialogFragment {

    // Dialogの現在のモード.
    private int mode = 1;

    //キャンセルテキスト
    private String cancelText;

    //キャンセルボタンリスナ
    private DialogInterface.OnClickListener cancelListener;

    //プログレスバー
    private ProgressBar progressBar;
    //メッセージテキストビュー1
    private AriakeTextView messageView;
    //メッセージテキストビュー2
    private AriakeTextView percentView;
    //合計
    private int total;


    /**
     * 新しいProgressDialogを生成します.
     *
     * @return 生成されたオブジェクト
     */
    private Dialog createProgressDialog() {

        // Builds the spinner-style platform dialog with a custom indeterminate drawable and no
        // title bar, using the inherited message and, if set, the title.
        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_anime));
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setMessage(message);
        if (title != null) {
            progress.setTitle(title);
        }
        // The only way out of this dialog is the negative button, because both the dialog and the
        // fragment are made non-cancelable below.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, cancelText, cancelListener);
        progress.setCancelable(false);

        //ダイアログのキャンセルを不可にする
        setCancelable(false);

        return progress;
    }

    /**
     * インポート時のダイアログ生成
     */
    private void setupProgressLayout() {
        // Without a title the fragment dismisses itself and looks up no views. The three view
        // fields then stay null, so later progress updates do nothing because of their null
        // checks.
        if (title == null) {
            AppLogger.logDebug("SensorSyncProgressDialog", "[createSensorDataImportProgressDialog] title==null. call dismiss()");
            dismiss(); //タイトルがないダイアログは表示しない
        } else {
            super.setCustomLayout(R.layout.sensor_status_dialog_progress);
            // These views come from the custom view set on the line above, so setCustomLayout must
            // run before them. The count text view is hidden, but it still receives updates.
            progressBar = (ProgressBar) getCustomView().findViewById(R.id.sensor_dialog_progress_bar);
            messageView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_progress_text);
            messageView.setVisibility(View.GONE);
            percentView = (AriakeTextView) getCustomView().findViewById(R.id.sensor_dialog_progress_percent);
            setTitle2(title);
        }
    }

    /**
     * プログレスをセットします.
     *
     * @param count 現在の数値
     * @param max   最大数
     */
    public void updateProgress(final int count, final int max) {
        // When the fragment is detached, getActivity returns null and the update is dropped.
        // Otherwise the view changes are posted to the UI thread, because callers may be on a
        // worker thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (progressBar != null) {
                            progressBar.setMax(max);
                            progressBar.setProgress(count);
                        }
                        if (messageView != null) {
                            String t = Integer.toString(max);
                            String c = Integer.toString(count);
                            messageView.setText(c + "/" + t);
                        }
                        if (percentView != null) {
                            // Integer division truncates; for example, count 3 and max 8 gives 300
                            // / 8 = 37%. A max of 0 throws ArithmeticException, which the catch
                            // below absorbs after the bar and count text have already been set.
                            // count * 100 is computed in int.
                            int r = (count * 100) / max;
                            String rs = Integer.toString(r);
                            percentView.setText(rs + "%");
                        }

                    } catch (ArithmeticException ex) {
                        //NOP
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 100%状態にセットします.
     */
    public void markComplete() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // A max and progress of 1 fill the bar no matter which max earlier updates
                        // used.
                        if (progressBar != null) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                        }
                        if (messageView != null) {
                            // Uses the value from setTotal, so without that call the text reads
                            // "0/0".
                            messageView.setText(total + "/" + total);
                        }
                        if (percentView != null) {
                            percentView.setText("100%");
                        }

                    } catch (ArithmeticException ex) {
                        //NOP
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 合計をセットします.
     *
     * @param total 合計
     */
    public void setTotal(int total) {
        // Only read by markComplete to build the "total/total" text.
        this.total = total;
    }

    /**
     * Dialogオブジェクトを生成します.
     *
     * @param savedInstanceState データ
     * @return 生成されたオブジェクト
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;
        // mode starts at 1, so the custom layout path is taken unless the field holds another
        // value when the dialog is created.
        switch (mode) {
            case 1:
                setupProgressLayout();

                //Dialogの作成
                dialog = super.onCreateDialog(savedInstanceState);

                break;
            default:
                dialog = createProgressDialog();
        }
        return dialog;
    }
}
