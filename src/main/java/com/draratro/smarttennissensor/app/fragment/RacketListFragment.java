/*
 * Shows the profile's registered rackets as rows in a scroll view, with an add row on top. The
 * user can pick one racket, and in edit mode can delete rackets after a confirmation dialog.
 * refreshList rebuilds every row from DataAccessManager and tags each racket row with its Marker.
 * It then redraws the checkboxes and restarts loader 0, so showShotCounts can fill each row's
 * summary with the shot count for its model ID. Later passes walk gear_list_ll, where a null tag
 * marks the add row. The change callback is registered only between onResume and onPause, and save
 * or SSL errors that arrive while paused are kept in flags and shown on the next onResume.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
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
import com.draratro.smarttennissensor.app.RacketRegistrationActivity;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.data.Marker;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.dataaccess.ItemCountLoader;
import com.draratro.smarttennissensor.view.util.RacketImageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * マイギアのラケットの登録情報表示フラグメント
 */
public class RacketListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, DataAccessManager.DataChangedCallback {

    /**
     * ラケット選択リスナ
     */
    public interface RacketSelectionListener {
        /**
         * Called from onClick with the tapped row's Marker, after the selected ID has been
         * updated, and only outside edit mode.
         */
        public void onRacketChosen(Marker chosenRacket);
    }

    /**
     * 全ラケット選択解除リスナ
     */
    public interface SelectionClearedListener {
        /**
         * Called at the end of refreshList when no drawn row matches the selected ID, including
         * when selection is disabled or no ID is set.
         */
        public void onSelectionCleared();
    }

    /**
     * Kept from onCreateView and reused by refreshList to inflate one gear_list_raw row per racket
     * plus the add row.
     */
    private LayoutInflater mInflater;
    /**
     * Root returned by onCreateView; refreshList, showShotCounts and setSelectedRacketId all look
     * up gear_list_ll inside it, so they need onCreateView to have run first.
     */
    private ScrollView mScrollView;
    /**
     * ラケットの(更新の)選択時のリスナ
     */
    private RacketSelectionListener mListener;
    /**
     * ラケットがない場合のリスナ
     */
    private SelectionClearedListener mEmptyListener;
    /**
     * 選択済みのラケットID
     */
    private String mSelectedRacketId;
    /**
     * 選択の有効/無効
     */
    private boolean mSelectionEnabled = false;
    /**
     * 登録ラケットリスト
     */
    private List<Marker> mRacketList;
    /**
     * The loader last built by onCreateLoader; refreshList stops and destroys it before asking for
     * a new one.
     */
    private ItemCountLoader mShotCountLoader;
    /**
     * onPause()実行中判定
     */
    private boolean mPaused = true;
    /**
     * onPause()実行時に更新しようとして失敗した判定
     */
    private boolean mRefresh = false;
    /**
     * onPause()実行時に保存エラーになった判定
     */
    private boolean mSaveError = false;
    /**
     * onPause()実行時にSSLエラーになった判定
     */
    private boolean mSslError = false;
    /**
     * 編集中判定
     */
    private boolean mEditFlg = false;

    /**
     * ラケット情報削除リスナ
     */
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        // The delete button carries the row's Marker as its tag, which refreshList sets only in
        // edit mode.
        public void onClick(View view) {
            final Marker marker = (Marker)view.getTag();
            if (marker != null) {
                AlertDialogFragment dialogFragment = new AlertDialogFragment();

                // The last remaining racket cannot be removed: with one entry or fewer, the dialog
                // only explains this and offers OK, with no callback.
                if (mRacketList.size() <= 1) {
                    dialogFragment.setMessageResource(R.string.my_racket_cannot_delete_dialog_message);
                    dialogFragment.setPositiveResource(R.string.common_ok);
                } else {
                    dialogFragment.setMessageResource(R.string.my_racket_deletion_dialog_message);
                    dialogFragment.setPositiveResource(R.string.common_yes);
                    dialogFragment.setNegativeResource(R.string.common_no);
                    dialogFragment.setCallback(new AlertDialogFragment.AlertDialogListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPositiveClick() {
                            // Works on the list returned by getSensorModels, removes the first
                            // entry whose ID matches the tapped marker, and hands the rest back as
                            // profile entries; the screen changes only when a change callback with
                            // ID 3 triggers refreshList.
                            DataAccessManager manager =
                                    DataAccessManager.getInstance(getActivity().getApplicationContext());
                            List<Marker> markerList = manager.getSensorModels();
                            for (Marker deleteTarget: markerList) {
                                if (deleteTarget.getId() == marker.getId()) {
                                    markerList.remove(deleteTarget);
                                    break;
                                }
                            }
                            // Added here and taken off again in onDestroyView.
                            manager.addListener(mDataListener);
                            manager.onUpdateData(null, DataAccessManager.toProfileEntries(markerList), null);
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
                }

                dialogFragment.showDialog(getFragmentManager());
            }
        }
    };

    /**
     * Listener registered while the racket list is being saved.
     */
    private DataAccessManager.DataListener mDataListener = new DataAccessManager.DataListener() {
    };

    /**
     * Select the racket of the tapped list item.
     *
     * @param selectedMarker The racket {@link Marker} selected by the user
     */
    private void selectRacketFromItem(Marker selectedMarker) {
        // Selection is keyed by the category's model ID, not the marker ID, so every row with the
        // same model shows as checked.
        setSelectedRacketId(selectedMarker.getCategory().getModelId());
    }

    /**
     * Show the correct check buttons according to the selected racket.
     *
     * @param view Element containing the check button.
     * @param marker The racket marker of the item to be shown
     * @return true if the item is the selected racket
     */
    private boolean bindCheckbox(View view, Marker marker) {
        // The checkbox is changed only when selection is enabled and an ID is set; otherwise it
        // stays as inflated and false is returned. Example: with selection on and ID "M2", a row
        // for model M2 gets checkbox_on and returns true, while a row for M5 gets a disabled
        // checkbox_off.
        boolean selected = false;
        if (!mSelectionEnabled) {
            // If selection is NOT enabled, simply don't do anything.
        } else if (mSelectedRacketId != null) {
            ImageView checkbox = (ImageView)view.findViewById(R.id.gear_checkbox);
            if (marker.getCategory().getModelId().equals(mSelectedRacketId)) {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setImageResource(R.drawable.checkbox_on);
                checkbox.setEnabled(true);
                selected = true;
            } else {
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setImageResource(R.drawable.checkbox_off);
                checkbox.setEnabled(false);
            }
        }

        return selected;
    }

    /**
     * Refresh the racket list
     */
    private void refreshList() {
        // Returns early when the fragment is not attached, because getActivity below would give no
        // activity.
        if (!isAdded()) return;

        // Get the current list of rackets registered to the profile
        mRacketList = DataAccessManager.getInstance(getActivity().getApplicationContext()).getSensorModels();

        // Set the layout view object that holds all the rackets
        LinearLayout allRackets = (LinearLayout)mScrollView.findViewById(R.id.gear_list_ll);
        // Every row is discarded and rebuilt, so shot counts shown earlier disappear until the new
        // loader finishes.
        allRackets.removeAllViews();

        // Create an "add racket" element and show it at the top of the list
        LinearLayout newItemList = (LinearLayout)mInflater.inflate(R.layout.gear_list_raw, null);
        // The add row is always child 0 and keeps a null tag; onClick, showShotCounts and
        // setSelectedRacketId use that null tag to tell it apart from racket rows.
        allRackets.addView(newItemList);
        View newRacketItem = newItemList.findViewById(R.id.gear_item);
        ImageView iconImageView = (ImageView)newRacketItem.findViewById(R.id.gear_icon); // icon
        iconImageView.setImageResource(R.drawable.profile_add_racquet);
        TextView modelText = (TextView)newRacketItem.findViewById(R.id.gear_model_name); // add_rackt
        modelText.setVisibility(View.VISIBLE);
        modelText.setText(R.string.my_racket_add);
        newRacketItem.findViewById(R.id.gear_manufacturer_name).setVisibility(View.GONE);
        newRacketItem.findViewById(R.id.gear_summary).setVisibility(View.GONE);
        // Hide delete button
        newRacketItem.findViewById(R.id.delete_button).setVisibility(View.GONE);
        newRacketItem.setOnClickListener(this);
        newRacketItem.setTag(null);

        // In edit mode the add row is hidden, so new rackets can only be added outside edit mode.
        if (mEditFlg) {
            // Clear the item registration button
            newRacketItem.setVisibility(View.GONE);
        }

        // iterate through all the registered rackets
        ArrayList<String> modelIdList = new ArrayList<String>();
        // Becomes true if any racket row matches the selected ID; checked after the loop to decide
        // whether to report a cleared selection.
        boolean isSelected = false;
        for (final Marker marker: mRacketList) {
            // set the data in the layout view
            LinearLayout list = (LinearLayout)mInflater.inflate(R.layout.gear_list_raw, null);
            allRackets.addView(list);
            View view = list.findViewById(R.id.gear_item);
            view.setVisibility(View.VISIBLE);
            iconImageView = (ImageView)view.findViewById(R.id.gear_icon); // icon
            iconImageView.setImageResource(
                    RacketImageUtil.getProfileRacketIcon(marker.getCategory().getManufacturer().getKey()));
            isSelected |= bindCheckbox(view, marker);
            TextView nameText = (TextView)view.findViewById(R.id.gear_manufacturer_name); // manufacturer_name
            nameText.setText(marker.getCategory().getManufacturer().getText());
            nameText.setVisibility(View.VISIBLE);
            modelText = (TextView)view.findViewById(R.id.gear_model_name); // model_name
            modelText.setText(marker.getCategory().getModelName());
            modelText.setVisibility(View.VISIBLE);
            TextView summaryText = (TextView)view.findViewById(R.id.gear_summary); // summary
            // Model IDs are collected in list order and passed to the loader, which returns counts
            // keyed by the same IDs.
            modelIdList.add(marker.getCategory().getModelId());
            // Only made visible here; its text is written by showShotCounts once the counts
            // arrive.
            summaryText.setVisibility(View.VISIBLE);

            view.setTag(marker);
            view.setOnClickListener(this);

            // Delete buttons get a tag and listener only in edit mode; outside it they keep the
            // layout's default state.
            if (mEditFlg) {
                // Show the delete button
                ImageView buttonView = (ImageView)view.findViewById(R.id.delete_button); // delete
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setTag(marker);
                buttonView.setOnClickListener(mDeleteListener);
            }
        }

        // In the case there was a loader currently started, stop it
        if (mShotCountLoader != null) {
            // initLoader reuses an existing loader with the same ID and ignores new arguments, so
            // the old loader is destroyed first for the new model ID list to take effect.
            if (mShotCountLoader.isStarted()) {
                mShotCountLoader.stopLoading();
            }
            getActivity().getLoaderManager().destroyLoader(0);
        }

        // Launch AsyncLoader to display how many shots each racket has hit
        Bundle param = new Bundle();
        param.putStringArrayList("racketIdList", modelIdList);
        // ラケット版打数表示処理開始
        getActivity().getLoaderManager().initLoader(0, param, this);

        // Example: selection is enabled with ID "M9", but no registered racket has model M9, so
        // isSelected stays false and the owner is told the selection is cleared.
        if (mEmptyListener != null) {
            // If the selection is empty
            if (!isSelected) {
                // Raise event
                mEmptyListener.onSelectionCleared();
            }
        }
    }

    /**
     * データ変更を保持する関数
     */
    private void updatePendingRefresh() {
        // In onResume this runs after mPaused is cleared, so there it resets the flag; refreshList
        // has already run by then.
        if (!mPaused) {
            mRefresh = false;
        } else {
            mRefresh = true;
        }
    }

    /**
     * 保存エラー時に保持する関数
     */
    private void handleSaveError() {
        // Shows the dialog at once while resumed; otherwise it sets mSaveError so onResume shows
        // it later, and the flag is cleared once shown.
        if (!mPaused) {
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setMessageResource(R.string.setup_msg_saveerr);
            dialogFragment.setNegativeText(getResources().getString(R.string.common_ok));
            dialogFragment.showDialog(getFragmentManager());
            mSaveError = false;
        } else {
            mSaveError = true;
        }
    }

    /**
     * SSL error の際に保持する関数
     */
    private void handleSslError() {
        // Same deferral as handleSaveError: the SSL dialog is shown at once while resumed,
        // otherwise kept in mSslError for onResume.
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

    /**
     * ラケット変更時の処理する関数
     *
     * @param changeId 変更対象項目の識別子
     */
    @Override
    public void onDataChanged(int changeId) {
        // Only change ID 3 rebuilds the list; every other ID is ignored.
        if (changeId == 3) {
            refreshList();
        }
    }

    @Override
    public Loader<Map<String, Integer>> onCreateLoader(int arg0, Bundle param) {
        // The bundle comes from refreshList and holds the model IDs under "racketIdList".
        ArrayList<String> modelIdList = param.getStringArrayList("racketIdList");
        mShotCountLoader = new ItemCountLoader(getActivity().getApplicationContext(), modelIdList);
        mShotCountLoader.forceLoad();  // ここでonLoadInBackgroundが実行される
        return mShotCountLoader;
    }

    @Override
    public void onLoadFinished(Loader load, Object data) {
        // The result maps model ID to shot count, as produced by the ItemCountLoader built in
        // onCreateLoader.
        Map<String, Integer> shotCountMap = (Map<String, Integer>)data;
        showShotCounts(load, shotCountMap);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
    }

    /**
     * Walks every row of gear_list_ll, takes the first child of each row wrapper as the item view,
     * and writes the count for its marker's model ID. Rows whose model ID is missing from the map
     * keep their current summary. Example: an entry of 42 for M2 sets that row's summary to 42, a
     * space, then the common_shots string.
     */
    public void showShotCounts(Loader<Map<String, Integer>> loader, Map<String, Integer> shotCountMap) {
        // set the data in the layout view
        LinearLayout allRackets = (LinearLayout)mScrollView.findViewById(R.id.gear_list_ll);
        // show the shot count of each registered racket
        int modelCount = allRackets.getChildCount();
        for (int index = 0; index < modelCount; ++index) {
            LinearLayout list = (LinearLayout)allRackets.getChildAt(index);
            View view = list.getChildAt(0);
            Marker marker = (Marker)view.getTag();
            if (marker == null) {
                // "add racket" item
                continue;
            }
            Integer shotCount = shotCountMap.get(marker.getCategory().getModelId());
            if (shotCount == null) {
                continue;
            }

            TextView summaryText = (TextView)view.findViewById(R.id.gear_summary); // summary
            summaryText.setText(shotCount + " " + getString(R.string.common_shots));
        }
    }

    /**
     * Return whether the racket list is in edit mode or not.
     */
    public boolean isEditMode() {
        return mEditFlg;
    }

    /**
     * Toggle racket edit mode.
     */
    public void toggleEditMode() {
        // Edit mode changes which rows and buttons are shown, so the whole list is rebuilt.
        mEditFlg = !mEditFlg;
        this.refreshList();
    }

    public void onClick(View view) {
        // A non-null tag means a racket row; taps on it do nothing in edit mode.
        if (view.getTag() != null) {
            if (!mEditFlg) {
                Marker marker = (Marker)view.getTag();
                selectRacketFromItem(marker);

                // Raise event to owner
                if (mListener != null) {
                    mListener.onRacketChosen(marker);
                }
            }
        } else if (mRacketList.size() < 10) {
            // Launch registration page using an explicit Intent
            Intent newActivityIntent = new Intent(getActivity(), RacketRegistrationActivity.class);
            // Reached from the add row while fewer than 10 rackets are registered.
            newActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newActivityIntent);
        } else {
            // Reached when 10 or more rackets are registered, which blocks opening the
            // registration screen.
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            dialogFragment.setMessageResource(R.string.my_racket_cannot_add_dialog_message);
            dialogFragment.setPositiveResource(R.string.common_ok);
            dialogFragment.showDialog(getFragmentManager());
        }
    }

    public void setOnRacketSelectedListener(RacketSelectionListener listener) {
        mListener = listener;
    }

    public void setOnSelectionClearedListener(SelectionClearedListener listener) {
        mEmptyListener = listener;
    }

    /**
     * Set a new selected racket ID and update the screen.
     *
     * @param newSelectionId New selected racket ID
     */
    public void setSelectedRacketId(String newSelectionId) {
        // Only existing rows are redrawn, and neither listener is called; rows built later pick up
        // the stored ID in refreshList.
        mSelectedRacketId = newSelectionId;

        LinearLayout allRackets = (LinearLayout)mScrollView.findViewById(R.id.gear_list_ll);
        int modelCount = allRackets.getChildCount();
        for (int index = 0; index < modelCount; ++index) {
            LinearLayout list = (LinearLayout)allRackets.getChildAt(index);
            View view = list.getChildAt(0);
            final Marker marker = (Marker)view.getTag();

            if (marker == null) {
                // "add racket" item
                continue;
            }

            // Update each element
            bindCheckbox(view ,marker);
        }
    }

    /**
     * Enable the racket selection.
     *
     * @param enable Indicates whether selection is available.
     * @param currentRacketId Current selected racket.
     */
    public void enableSelection(boolean enable, String currentRacketId) {
        mSelectionEnabled = true;
        // The ID is only stored here; the checkboxes show it after the next refreshList or
        // setSelectedRacketId.
        mSelectedRacketId = currentRacketId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        mInflater = inflater;
        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container.
        mScrollView = (ScrollView)inflater.inflate(R.layout.gear_list, null);

        return mScrollView;
    }

    @Override
    public void onDestroyView() {
        DataAccessManager manager = DataAccessManager.getInstance(getActivity().getApplicationContext());
        // Removes the listener that a deletion may have added.
        manager.removeListener(mDataListener);
        super.onDestroyView();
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

        // Runs after the callback is registered, so changes made while paused show up and later
        // changes also trigger a refresh.
        refreshList();

        // Pending flags are replayed only after mPaused is false, so the handlers show their
        // dialogs instead of setting the flags again.
        if (mRefresh) {
            updatePendingRefresh();
        }
        if (mSaveError) {
            handleSaveError();
        }
        if (mSslError) {
            handleSslError();
        }
    }
}
