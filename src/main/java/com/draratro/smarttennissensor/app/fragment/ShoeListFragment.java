/*
 * Shows the profile's registered shoes as named rows below an add row. The user can add or rename
 * a shoe through a text input dialog, and in edit mode can delete one after confirmation.
 * refreshList rebuilds all rows from DataAccessManager.getOptions and tags each row with its
 * MediaItem; in edit mode it also tags the row's delete button. onClick stores the tapped row in
 * mEditedView before opening the dialog, and onInput uses that field to choose between renaming
 * and adding, then saves the whole list through onUpdateData. Change callbacks are held only while
 * resumed, and network or SSL errors raised while paused are shown on the next onResume.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.NoteEditDialog;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.List;
import java.util.TimeZone;

/**
 * マイシューズの登録情報表示フラグメント
 */
public class ShoeListFragment extends Fragment
        implements View.OnClickListener, NoteEditDialog.Listener, DataAccessManager.DataChangedCallback {

    /**
     * Set in onCreateView; refreshList needs both this and mScrollView before it can run.
     */
    private LayoutInflater mInflater = null;
    private ScrollView mScrollView = null;
    /**
     * 削除確認ダイアログ
     */
    private AlertDialogFragment mConfirmDialog = null;
    /**
     * シューズ名テキスト入力ダイアログ
     */
    private NoteEditDialog mTextInputDialog = null;
    /**
     * 項目タップ時のView
     */
    private View mEditedView = null;
    /**
     * onPause()実行中判定
     */
    private boolean mPaused = true;
    /**
     * onPause()実行時に通信エラーになった判定
     */
    private boolean mNetworkError = false;
    /**
     * onPause()実行時にSSLエラーになった判定
     */
    private boolean mSslError = false;
    /**
     * 編集中判定
     */
    private boolean mEditFlg;

    /**
     * シューズ情報削除リスナ
     */
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        // The button's tag is set only in edit mode, so outside it a tap finds no shoe and does
        // nothing.
        public void onClick(View view) {
            final MediaItem shoe = (MediaItem)view.getTag();
            if (shoe != null) {
                mConfirmDialog = new AlertDialogFragment();
                mConfirmDialog.setMessageResource(R.string.my_shoes_deletion_dialog_message);
                mConfirmDialog.setPositiveResource(R.string.common_yes);
                mConfirmDialog.setNegativeResource(R.string.common_no);
                mConfirmDialog.setCallback(new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onPositiveClick() {
                        DataAccessManager manager =
                                DataAccessManager.getInstance(getActivity().getApplicationContext());
                        // Removes the first shoe whose ID matches and saves the rest as the
                        // options list; the rows are rebuilt when change ID 4 arrives.
                        List<MediaItem> shoeList = manager.getOptions();
                        for (MediaItem deleteTarget: shoeList) {
                            if (deleteTarget.getId() == shoe.getId()) {
                                shoeList.remove(deleteTarget);
                                break;
                            }
                        }
                        manager.addListener(mDataListener);
                        manager.onUpdateData(null, null, shoeList);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                mConfirmDialog.showDialog(getFragmentManager());
            }
        }
    };

    /**
     * Added to DataAccessManager before each save made by this fragment.
     */
    private DataAccessManager.DataListener mDataListener =
            new DataAccessManager.DataListener() {
    };

    /**
     * マイシューズリスト更新処理
     */
    private void refreshList() {
        // Get the current list of shoes registered to the profile
        List<MediaItem> shoeList = DataAccessManager.getInstance(
                getActivity().getApplicationContext()).getOptions();

        // Set the layout view object that holds all the shoes
        LinearLayout list = (LinearLayout)mScrollView.findViewById(R.id.gear_list_ll);
        // All rows are discarded and rebuilt from the current options list.
        list.removeAllViews();

        // Create an "add shoes" element and show it at the top of the list
        LinearLayout columnList = (LinearLayout)mInflater.inflate(R.layout.gear_list_raw, null);
        list.addView(columnList);
        View columnView = columnList.findViewById(R.id.gear_item);
        ImageView iconImageView = (ImageView)columnView.findViewById(R.id.gear_icon); // icon;
        iconImageView.setImageResource(R.drawable.profile_add_racquet);
        TextView modelText = (TextView)columnView.findViewById(R.id.gear_model_name); // add_shoes
        modelText.setVisibility(View.VISIBLE);
        modelText.setText(R.string.my_shoes_add);
        // In edit mode the add row is hidden and shoe rows get no tap listener, which leaves
        // deletion as the only action.
        if (mEditFlg) {
            columnView.setVisibility(View.GONE);
        }
        columnView.findViewById(R.id.gear_manufacturer_name).setVisibility(View.GONE);
        columnView.findViewById(R.id.gear_summary).setVisibility(View.GONE);
        // Hide delete button
        columnView.findViewById(R.id.delete_button).setVisibility(View.GONE);
        columnView.setOnClickListener(this);
        // The null tag marks the add row, so onClick treats the tap as an add request.
        columnView.setTag(null);

        // iterate through all the registered shoes
        for (MediaItem shoe: shoeList) {
            // set the data in the layout view
            columnList = (LinearLayout)mInflater.inflate(R.layout.gear_list_raw, null);
            list.addView(columnList);
            columnView = columnList.findViewById(R.id.gear_item);
            columnView.setVisibility(View.VISIBLE);
            iconImageView = (ImageView)columnView.findViewById(R.id.gear_icon);// icon
            iconImageView.setImageResource(R.drawable.profile_shoes);
            TextView nameText = (TextView)columnView.findViewById(R.id.gear_manufacturer_name); // manufacturer_name
            nameText.setText(shoe.getName());
            nameText.setVisibility(View.VISIBLE);
            // show the delete button in edit mode
            ImageView buttonView = (ImageView)columnView.findViewById(R.id.delete_button); // delete
            if (mEditFlg) {
                // 削除ボタン表示
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setTag(shoe);
            }

            // The row tag doubles as the edit target in onClick and onInput.
            columnView.setTag(shoe);
            columnView.findViewById(R.id.gear_model_name).setVisibility(View.GONE);
            columnView.findViewById(R.id.gear_summary).setVisibility(View.GONE);
            // Outside edit mode, tapping a row opens the rename dialog; in edit mode the rows do
            // not react.
            if (!mEditFlg) {
                // シューズ項目タップイベント登録
                columnView.setOnClickListener(this);
            }
            // Set on every row, but mDeleteListener acts only when the button was tagged in edit
            // mode.
            buttonView.setOnClickListener(mDeleteListener);
        }
    }

    /**
     * 通信エラー時に保持する関数
     */
    private void updatePendingNetworkError() {
        // Shows the network error dialog while resumed; otherwise it sets mNetworkError so
        // onResume shows it later.
        if (!mPaused) {
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setMessageResource(R.string.setup_msg_networkerr);
            dialogFragment.setNegativeText(getResources().getString(R.string.common_ok));
            dialogFragment.showDialog(getFragmentManager());
            mNetworkError = false;
        } else {
            mNetworkError = true;
        }
    }

    /**
     * SSL error の際に保持する関数
     */
    private void handleSslError() {
        // Shows the SSL dialog at once while resumed; otherwise it keeps mSslError set for
        // onResume.
        if (!mPaused) {
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setMessageResource(R.string.common_ssl_error_msg);
            dialogFragment.setNegativeText(getResources().getString(R.string.common_ok));
            dialogFragment.showDialog(getFragmentManager());
            mSslError = false;
        } else {
            mSslError = true;
        }
    }

    @Override
    public void onDataChanged(int aId) {
        // Only change ID 4 rebuilds the list; every other ID is ignored.
        if (aId == 4) {
            refreshList();
        }
    }

    @Override
    public void onInput(String shoeName) {
        // An empty or null name cancels both adding and renaming, and mEditedView is cleared in
        // that case.
        if (shoeName == null || shoeName.isEmpty()) {
            mEditedView = null;
            return;
        }
        // The new object is used only when adding; renaming replaces it with the MediaItem tagged
        // on mEditedView.
        MediaItem item = new MediaItem();
        if (mEditedView != null) {
            item = (MediaItem)mEditedView.getTag();
        } else {
            // 現在時刻をベースに新しいIDを作成
            long toKey = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            // Gives local wall-clock milliseconds by adding the default time zone's offset at that
            // instant. Example: 1,000,000 ms with an offset of 3,600,000 ms gives 4,600,000.
            toKey = toKey + tz.getOffset(toKey);
            // This value is what a later rename matches on in onInput, so it serves as the shoe's
            // key.
            item.setDuration(toKey);
        }
        item.setName(shoeName);
        DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
        manager.addListener(mDataListener);
        List<MediaItem> shoeList = manager.getOptions();

        if (mEditedView != null) {
            int posIdx = 0;
            // Replaces the first entry whose duration equals the edited item's; if none matches,
            // nothing is replaced.
            for (MediaItem shoeItem : shoeList) {
                if (shoeItem.getDuration() == item.getDuration()) {
                    shoeList.set(posIdx, item);
                    break;
                }
                posIdx++;
            }
            // 操作中IDクリア
            mEditedView = null;
        } else {
            // No limit is checked here; the 10-shoe limit is enforced in onClick before the add
            // dialog opens.
            shoeList.add(item);
        }
        // Only the shoe list is sent; the first two arguments are passed as null.
        manager.onUpdateData(null, null, shoeList);
    }

    /**
     * Return whether the shoe list is in edit mode or not.
     */
    public boolean isEditMode() {
        return mEditFlg;
    }

    /**
     * Toggle shoes edit mode.
     */
    public void toggleEditMode() {
        // Edit mode changes which rows, buttons and listeners are active, so the whole list is
        // rebuilt.
        mEditFlg = !mEditFlg;
        this.refreshList();
    }

    public void onClick(View view) {
        // A tagged view is a shoe row; tapping it opens the dialog filled with the current name
        // for renaming.
        if (view.getTag() != null) {
            MediaItem shoe = (MediaItem)view.getTag();
            mEditedView = view;
            // 編集ダイアログ表示
            mTextInputDialog = new NoteEditDialog();
            mTextInputDialog.setTitleResource(R.string.my_shoes_edit_shoes_dialog_title);
            mTextInputDialog.setMessageResource(R.string.my_shoes_add_shoes_dialog_message);
            // The dialog limits names to 20 characters, for both renaming and adding.
            mTextInputDialog.setMaxLength(20);
            mTextInputDialog.setInputText(shoe.getName());
            mTextInputDialog.setInputListener(this);
            mTextInputDialog.showDialog(getFragmentManager());
        } else if (DataAccessManager.getInstance(getActivity().getApplicationContext()).getOptions().size() < 10) {
            // Clearing mEditedView makes onInput add a new shoe instead of renaming one.
            mEditedView = null;
            mTextInputDialog = new NoteEditDialog();
            mTextInputDialog.setTitleResource(R.string.my_shoes_add_shoes_dialog_title);
            mTextInputDialog.setMessageResource(R.string.my_shoes_add_shoes_dialog_message);
            mTextInputDialog.setMaxLength(20);
            mTextInputDialog.setInputListener(this);
            mTextInputDialog.showDialog(getFragmentManager());
        } else {
            // Reached when 10 or more shoes are registered.
            mConfirmDialog = new AlertDialogFragment();
            mConfirmDialog.setMessageResource(R.string.my_shoes_cannot_add_dialog_message);
            mConfirmDialog.setPositiveResource(R.string.common_ok);
            mConfirmDialog.showDialog(getFragmentManager());
        }
    }

    /**
     * マイシューズ画面を生成する関数
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container.
        mScrollView = (ScrollView)inflater.inflate(R.layout.gear_list, null);

        return mScrollView;
    }

    @Override
    public void onPause() {
        DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
        // With the callback removed, changes made while paused are not drawn until onResume
        // rebuilds the list.
        manager.removeDataChangedCallback(this);
        mPaused = true;
        super.onPause();
    }

    /**
     * 状態を復旧する関数
     */
    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
        manager.addDataChangedCallback(this);

        // Runs after the callback is registered, so changes made while paused are shown.
        refreshList();

        // Pending errors are replayed after mPaused is false, so the handlers show their dialogs
        // instead of setting the flags again.
        if (mNetworkError) {
            updatePendingNetworkError();
        }
        if (mSslError) {
            handleSslError();
        }
    }
}
