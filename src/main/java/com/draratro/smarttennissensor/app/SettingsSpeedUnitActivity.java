/*
 * Lets the user pick the speed unit from a single-choice dialog and saves the choice as a
 * preference. On creation it lists every `Country.SpeedUnit` by its display string, preselects the
 * saved unit (`KPH` when none is saved) and shows the dialog. A dialog is created only when the
 * fragment manager has none showing, so recreating the activity does not stack a second one.
 * Choosing an item stores that unit's enum name and finishes; each button or dismissal callback
 * also finishes the activity.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.data.Country;

import java.util.ArrayList;
import java.util.List;

public final class SettingsSpeedUnitActivity extends BaseActivity2 implements BaseDialogFragment.DialogCallback, SingleChoiceDialogFragment.ChoiceSelectListener {
    /**
     * 画面の作成を行います.
     * @param savedInstanceState 保存されていた状態
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SingleChoiceDialogFragment.isShowing(getSupportFragmentManager())) {
            // Show speed unit selection dialog
            showSpeedUnitDialog();
        }
    }

    /**
     * {@link SingleChoiceDialogFragment.ChoiceSelectListener} です.
     * 決定ボタンが押されたときに呼び出されます.
     * @param dialogId 表示されていたダイアログのID
     * @param selectIndex 選択されたアイテムのインデックス値
     */
    @Override
    public void onChoiceSelected(final int dialogId, final int selectIndex) {
        // `values()` returns units in declaration order, the same order `showSpeedUnitDialog` used
        // to build the item list, so `selectIndex` maps straight back to the unit the user saw at
        // that position.
        Country.SpeedUnit[] unitList = Country.SpeedUnit.values();
        AppPreferences.putStringPref(
                this,
                AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
                unitList[selectIndex].name());
        // The activity exists only to host the dialog, so it closes once the choice is saved.
        finish();
    }

    /**
     * オプション選択ダイアログの「キャンセル」が選択された時に呼び出されるメソッド.
     * @param dialogId 選択されたときのダイアログID
     */
    @Override
    public void onNegativeClick(final int dialogId) {
        finish();
    }

    /**
     * オプション選択ダイアログの「OK」が選択された時に呼び出されるメソッド.
     * @param dialogId 選択されたときのダイアログID
     */
    @Override
    public void onPositiveClick(final int dialogId) {
        finish();
    }

    /**
     * オプション選択ダイアログが閉じられた時に呼び出されるメソッド.
     * @param dialogId 選択されたときのダイアログID
     */
    @Override
    public void onCancelled(final int dialogId) {
        finish();
    }

    /**
     * スピードの単位選択ダイアログを表示します.
     */
    private void showSpeedUnitDialog() {
        // The preference holds the enum name, not a display string, so the lookup below compares
        // with `name()`; `KPH` is used when nothing is stored yet.
        String savedUnit = AppPreferences.getStringPref(
                this,
                AppPreferences.PreferenceKey.PreferencesUnitOfSpeed,
                Country.SpeedUnit.KPH.name());

        SingleChoiceDialogFragment dialog;
        DialogBuilder builder = new DialogBuilder(this, 0);
        int selectIndex;

        Country.SpeedUnit[] unitList = Country.SpeedUnit.values();
        List<String> tmpItems = new ArrayList<String>();
        for (Country.SpeedUnit unit : unitList) {
            // Items are added in `values()` order, so item i is the label of `unitList[i]`.
            tmpItems.add(getResources().getString(unit.nameRes));
        }

        // Search saved speed unit index (equals the number of units if not found).
        for (selectIndex = 0; selectIndex < unitList.length; selectIndex++) {
            // For example, with units declared `KPH`, `MPH` and saved value `"MPH"`, the loop
            // stops at `selectIndex` 1.
            if (unitList[selectIndex].name().equals(savedUnit)) {
                break;
            }
        }

        // Create initial dialog
        dialog = builder.setItemsList(tmpItems)
                        .setDefaultIndex(selectIndex)
                        .setTitleRes(R.string.settings_application_unit_of_speed)
                        .setNegativeButtonRes(R.string.common_cancel)
                        .buildSingleChoiceDialog();

        // The dialog's own tag is what `SingleChoiceDialogFragment.isShowing` can later find in
        // `onCreate`.
        dialog.show(getSupportFragmentManager(), dialog.getDialogTag());
    }
}
