/*
 * Lets the user pick a racket in three cascading steps (manufacturer, then series, then model),
 * each through a single-choice dialog, and reports the current model, or null, to a listener.
 * Building the view starts a background download of the master racket list. When it completes,
 * manufacturer summaries are read from the local data manager into a key-to-summary map and into
 * parallel name and key lists that feed the first dialog. Dialog results come back through
 * onChoiceSelected with ids 0, 1 and 2 for the three levels. Download start and completion are
 * deferred while paused through pendingLoad and pendingUpdate, which onResume replays, and
 * enableSetupLayout must run before onCreateView.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.ProgressDialogFragment;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.LocalizedText;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.data.RacketSeries;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.MakerList;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.server.net.LoadTask;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.RacketImageUtil;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

/**
 * ラケット選択ビュー.<br />
 * ラケットの選択を行います。選択結果を{@link RacketSelectListener}にて通知します。（ここではModelまでしか選択していません。）
 *
 */
public class RacketSelectFragment extends Fragment
        implements View.OnClickListener, BaseDialogFragment.DialogCallback,
        SingleChoiceDialogFragment.ChoiceSelectListener {
    /** ラケットが選択された状態にあることを通知するリスナ. */
    public static interface RacketSelectListener extends EventListener {
        /**
         * ラケットモデルが選択された状態にあることを通知します.<br />
         * {@link RacketSeries#getModelCount()}が1の場合は、製品シリーズの選択時にも通知されます.
         * @param selected 選択されたラケット. 未選択状態ならnull
         */
        void onModelSelected(RacketModel selected);
    }
    /**
     * Optional; every notification checks it for null first, so selections still update the views
     * when no listener is set.
     */
    private RacketSelectListener listener;
    /**
     * Read only in onCreateView to choose between the setup layout and the normal one; set only by
     * enableSetupLayout.
     */
    private boolean setupLayout;

    // 共通要素
    private AriakeTextView manufacturerText;
    /**
     * The spinners are clickable containers; the series and model ones start INVISIBLE and are
     * shown only once the level above has been chosen.
     */
    private RelativeLayout manufacturerSpinner;
    private AriakeTextView seriesText;
    private RelativeLayout seriesSpinner;
    private AriakeTextView modelText;
    private RelativeLayout modelSpinner;
    private ImageView racketImage;

    // データ
    private LocalizedText selectedManufacturer = null;
    /**
     * Null until selectSeries runs; the model spinner click queries models by this series' name.
     */
    private RacketSeries selectedSeries = null;
    /**
     * Parallel to manufacturerKeys: position i in the manufacturer dialog shows
     * manufacturerNames[i] and selects manufacturerKeys[i].
     */
    private List<String> manufacturerNames;
    private List<RacketSeries> seriesList;
    /**
     * Holds whatever list was last shown or looked up, so selectModel indexes the same list the
     * dialog displayed.
     */
    private List<RacketModel> modelList;
    /**
     * Null until a download completes with data, and also null when the data manager returns no
     * summaries.
     */
    private HashMap<String, LocalizedText> manufacturerMap;
    private List<String> manufacturerKeys;
    private DataAccessManager dataManager;
    /**
     * The indexes are -1 while nothing is chosen and are passed as the dialogs' default index;
     * choosing a higher level resets the lower ones to -1.
     */
    private int manufacturerIndex = -1;
    private int seriesIndex = -1;
    private int modelIndex = -1;

    // ダウンロード関連
    private ProgressDialogFragment progressDialog;
    /**
     * At most one task is kept; cancelMasterUpdate drops the old one before a new one is created.
     */
    private LoadTask<Void, MakerList> masterUpdateTask;

    // フラグ関連
    private boolean paused = true;
    /**
     * Because paused starts true, the startMasterUpdate call from onCreateView (which runs before
     * onResume) only sets pendingLoad, and the real download begins in onResume.
     */
    private boolean pendingLoad = false;
    private boolean pendingUpdate = false;

    /**
     * マスタ更新タスクをキャンセルします.
     */
    private void cancelMasterUpdate() {
        if (masterUpdateTask != null) {
            // Clearing the field makes repeat calls no-ops and lets startMasterUpdate create a
            // fresh task.
            masterUpdateTask.cancel(true);
            masterUpdateTask = null;
        }
    }

    /**
     * 選択したメーカーに従って製品シリーズを表示します.<br />
     * リスナがあれば{@link RacketSelectListener#onModelSelected(RacketModel) }が通知されます（モデルは未選択状態）
     * @param index メーカー一覧の選択インデックス
     */
    private void selectManufacturer(final int index) {
        manufacturerIndex = index;
        // Lower levels are reset so the series and model dialogs open with nothing preselected
        // after a manufacturer change.
        seriesIndex = -1;
        modelIndex = -1;
        // index is a position in manufacturerKeys, so this needs buildManufacturerLists to have
        // run; the key then selects the summary from the map.
        selectedManufacturer = manufacturerMap.get(manufacturerKeys.get(manufacturerIndex));
        manufacturerText.setText(selectedManufacturer.getText());
        // メーカーアイコン設定
        final int imageId = RacketImageUtil.getRacketTypeIcon(selectedManufacturer.getKey());
        racketImage.setImageResource(imageId);
        // 製品シリーズを表示
        seriesSpinner.setVisibility(View.VISIBLE);
        // The series label goes back to its placeholder prompt because any earlier series belonged
        // to the previous manufacturer.
        seriesText.setText(getResources().getString(R.string.racket_registration_series));
        // リスナーの更新
        if (listener != null) {
            // Null tells the listener no model is chosen any more, since the manufacturer changed.
            listener.onModelSelected(null);
        }
        // モデルは非表示
        modelSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * メーカー一覧を構築します.<br />
     * {@link #manufacturerNames}、{@link #manufacturerKeys}が設定されます。
     */
    private void buildManufacturerLists() {
        // Without a map the lists cannot be built, so the user is offered a fresh download
        // instead.
        if (manufacturerMap == null) {
            showRetryDialog();
        } else {
            manufacturerNames = new ArrayList<String>(manufacturerMap.size());
            manufacturerKeys = new ArrayList<String>(manufacturerMap.size());
            // Keys are listed in the fixed order H, P, S, W, Y, and only when present in the map;
            // any other key in the map is left out. Example: a map holding only P and Y gives keys
            // [P, Y], so dialog index 1 selects Y.
            if (manufacturerMap.get("H") != null) {
                manufacturerKeys.add("H");
                manufacturerNames.add(manufacturerMap.get("H").getText());
            }
            if (manufacturerMap.get("P") != null) {
                manufacturerKeys.add("P");
                manufacturerNames.add(manufacturerMap.get("P").getText());
            }
            if (manufacturerMap.get("S") != null) {
                manufacturerKeys.add("S");
                manufacturerNames.add(manufacturerMap.get("S").getText());
            }
            if (manufacturerMap.get("W") != null) {
                manufacturerKeys.add("W");
                manufacturerNames.add(manufacturerMap.get("W").getText());
            }
            if (manufacturerMap.get("Y") != null) {
                manufacturerKeys.add("Y");
                manufacturerNames.add(manufacturerMap.get("Y").getText());
            }
        }
    }

    /**
     * 製品シリーズの選択を表示します.<br />
     * モデルが一つの場合は選択結果を表示します。選択結果はリスナにも通知されます。
     * @param index 製品シリーズ一覧から選択されたインデックス
     */
    private void selectSeries(final int index) {
        // index is a position in seriesList as filled by the last series spinner click, matching
        // the dialog shown.
        seriesIndex = index;
        modelIndex = -1;
        selectedSeries = seriesList.get(seriesIndex);
        seriesText.setText(selectedSeries.getName());

        RacketModel selected = null;

        // A series with one model is auto-selected, but only if the lookup by series name also
        // returns exactly one model; otherwise the placeholder is shown and null is reported.
        if (selectedSeries.getModelCount() == 1) {
            // 製品シリーズ配下のモデルが一つの場合
            modelList = DataAccessManager.getInstance(getActivity())
                            .getTagsByName(selectedSeries.getName());
            if (modelList != null && modelList.size() == 1) {
                modelIndex = 0;
                selected = modelList.get(0);
            }
        }
        // モデルを表示
        modelSpinner.setVisibility(View.VISIBLE);
        String modelText = selected == null
                            ? getResources().getString(R.string.racket_registration_model)
                            : selected.getName();
        this.modelText.setText(modelText);
        // リスナーの更新
        if (listener != null) {
            // Reports the auto-selected model, or null when the user must still choose one.
            listener.onModelSelected(selected);
        }
    }

    /**
     * 進捗ダイアログを表示します.
     */
    private void showProgress() {
        // Stored in a field so finishMasterUpdate can dismiss this same dialog when the download
        // ends.
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(getResources().getString(R.string.racket_registration_downloading));
        // Not cancelable, so the user cannot leave the progress state before the task finishes.
        progressDialog.setCancelableLegacy(false);
        progressDialog.hideTitle();
        progressDialog.showDialog(getFragmentManager());
    }

    /**
     * リトライダイアログを表示します.<br />
     * リトライボタン押下で{@link #startMasterUpdate()}を呼び出し、
     * マスタデータの再ダウンロードを行います.
     */
    private void showRetryDialog() {
        final AlertDialogFragment alert = new AlertDialogFragment();
        alert.hideTitle();
        alert.setMessageResource(R.string.setup_msg_networkerr);
        alert.setPositiveResource(R.string.racket_registration_download_retry_button);
        // Not cancelable and only a retry button, so the sole way out is another download attempt.
        alert.setCancelable(false);
        AlertDialogFragment.AlertDialogListener listener = new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onCancelled() { /** do nothing */ }
            @Override
            public void onPositiveClick() {
                // Retry goes through startMasterUpdate, so when paused it is deferred to onResume.
                startMasterUpdate();
            }
            @Override
            public void onNegativeClick() { /** do nothing */ }
        };
        alert.setCallback(listener);
        alert.showDialog(getFragmentManager());
    }

    /**
     * マスタ更新を開始します.<br />
     * 一時停止中の場合は、再開時に開始します.
     */
    private void startMasterUpdate() {
        // While paused, only pendingLoad is set; onResume calls this method again.
        if (!paused) {
            AppLogger.logDebug("RacketSelect", "update master racketlist start");
            cancelMasterUpdate();
            // The task is built with the application context rather than the activity.
            masterUpdateTask = new LoadTask<Void, MakerList>(getActivity().getApplicationContext()) {
                @Override
                protected void onPreLoad() {
                    // ローディング開始
                    showProgress();
                }

                @Override
                protected MakerList loadInBackground(ServerAccessManager manager,
                        Void params) throws ServerAccessException {
                    // The returned list reaches none of the callbacks below; completion rebuilds
                    // the data from the local data manager instead.
                    return manager.updateMasterRacketList2();
                }

                @Override
                protected void onLoadFailed(ServerAccessException e) {
                    /** do nothing */
                }

                @Override
                protected void onLoadCancelled() {
                    // A cancelled download is marked pending so the next onResume starts it again.
                    pendingLoad = true;
                }

                @Override
                protected void onLoadComplete() {
                    // ローディング終了
                    finishMasterUpdate();
                }
            };
            masterUpdateTask.execute();
            // Cleared so onResume does not start a second download.
            pendingLoad = false;
        } else {
            pendingLoad = true;
        }
    }

    /**
     * 選択したモデルの設定を行います.<br />
     * リスナがあれば<code>selected</code>を指定して{@link RacketSelectListener#onModelSelected(RacketModel)}を通知しています。
     * @param index モデル一覧の選択インデックス
     */
    private void selectModel(final int index) {
        modelIndex = index;

        // index is a position in modelList as filled by the model spinner click or by
        // selectSeries.
        final RacketModel selected = modelList.get(modelIndex);
        modelText.setText(selected.getName());

        if (listener != null) {
            listener.onModelSelected(selected);
        }
    }

    /**
     * マスタダウンロード完了時の処理です.<br />
     * {@link #manufacturerMap}と{@link #manufacturerNames}、{@link #manufacturerKeys}の
     * 構築を行います.<br />
     * 構築できなかった場合は、{@link #showRetryDialog()}を呼び出します.
     */
    private void finishMasterUpdate() {
        // If the task finishes while paused, pendingUpdate is set and onResume calls this again,
        // which also defers dismissing the progress dialog.
        if (!paused) {
            // progressDialog was set by showProgress in the task's onPreLoad.
            progressDialog.clearAndDismiss(getFragmentManager());
            manufacturerMap = loadRacketMap();
            // A null or empty map leads to the retry dialog; only a non-empty map builds the
            // lists.
            if (manufacturerMap == null || manufacturerMap.size() <= 0) {
                showRetryDialog();
            } else {
                buildManufacturerLists();
            }
            pendingUpdate = false;
        } else {
            pendingUpdate = true;
        }
    }

    /**
     * {@link #manufacturerMap}を構築します.
     * @return 構築した{@link #manufacturerMap}. データが無い場合はnull
     */
    private HashMap<String, LocalizedText> loadRacketMap() {
        // Summaries are keyed by their key; if two share a key, the later one replaces the
        // earlier.
        HashMap<String, LocalizedText> map = new HashMap<>();
        List<LocalizedText> summaries = dataManager.getDataSummaries();
        if (summaries != null && !summaries.isEmpty()) {
            for (LocalizedText summary : summaries) {
                map.put(summary.getKey(), summary);
            }
        } else {
            // A null or empty summary list yields null rather than an empty map.
            map = null;
        }
        return map;
    }

    /**
     * セットアップ場面のレイアウトを有効にします.かならず{@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}の前に呼び出すこと.
     */
    public void enableSetupLayout() {
        // Must be called before onCreateView, because the layout is chosen only there.
        setupLayout = true;
    }

    @Override
    public void onChoiceSelected(int dialogId, int selectedIndex) {
        // Dialog ids match those given to DialogBuilder in onClick: 0 manufacturer, 1 series, 2
        // model.
        switch (dialogId) {
        case 0:
            selectManufacturer(selectedIndex);
            break;
        case 1:
            selectSeries(selectedIndex);
            break;
        case 2:
            selectModel(selectedIndex);
            break;
        default:
            break;
        }

    }

    /**
     * リスナ設定.<br />
     * @param listener 設定対象
     */
    public void setListener(final RacketSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPositiveClick(int dialogId) {
        // do nothing
    }

    @Override
    public void onNegativeClick(int dialogId) {
        // do nothing
    }

    @Override
    public void onCancelled(int dialogId) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.racket_registration_spinner_manufacturer:
            // Dialog id 0 routes the choice to selectManufacturer through onChoiceSelected.
            DialogBuilder builder = new DialogBuilder(this, 0);
            final SingleChoiceDialogFragment dialog = builder.setItemsList(manufacturerNames)
                    .setDefaultIndex(manufacturerIndex)
                    .setTitleRes(R.string.racket_manufacturer_list_dialog_title)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .buildSingleChoiceDialog();
            dialog.show(getFragmentManager(), dialog.getDialogTag());
            break;
        case R.id.racket_registration_spinner_series:
            // 選択メーカーから製品シリーズの一覧を取得
            seriesList = DataAccessManager.getInstance(getActivity())
                            .getTagsFor(selectedManufacturer);
            // With no series, nothing is shown and the failure is only logged.
            if (seriesList != null && seriesList.size() > 0) {
                // 名称の一覧に変換してダイアログに表示
                List<String> seriesNames = new ArrayList<String>(seriesList.size());
                for (RacketSeries series : seriesList) {
                    seriesNames.add(series.getName());
                }
                builder = new DialogBuilder(this, 1);
                final SingleChoiceDialogFragment seriesDlg =
                        builder.setItemsList(seriesNames)
                                .setDefaultIndex(seriesIndex)
                                .setTitleRes(R.string.racket_series_list_dialog_title)
                                .setNegativeButtonRes(R.string.common_cancel)
                                .buildSingleChoiceDialog();
                seriesDlg.show(getFragmentManager(), seriesDlg.getDialogTag());
            } else {
                AppLogger.logError("RacketSelect", "RacketSeriesList is no data...");
            }
            break;
        case R.id.racket_registration_spinner_model:
            // selectedSeries is set by selectSeries, and this spinner is only visible once a
            // series was chosen.
            modelList = DataAccessManager.getInstance(getActivity())
                            .getTagsByName(selectedSeries.getName());

            // With no models, nothing is shown and the failure is only logged.
            if (modelList != null && modelList.size() > 0) {
                // 名称の一覧に変換してダイアログに表示
                List<String> modelNames = new ArrayList<String>(modelList.size());
                for (RacketModel model : modelList) {
                    modelNames.add(model.getName());
                }
                builder = new DialogBuilder(this, 2);
                final SingleChoiceDialogFragment modelDlg =
                        builder.setItemsList(modelNames)
                                .setDefaultIndex(modelIndex)
                                .setTitleRes(R.string.racket_model_list_dialog_title)
                                .setNegativeButtonRes(R.string.common_cancel)
                                .buildSingleChoiceDialog();
                modelDlg.show(getFragmentManager(), modelDlg.getDialogTag());
            } else {
                AppLogger.logError("RacketSelect", "RacketModelList is no data...");
            }
            break;
        default:
            break;
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The layout choice depends on setupLayout, which is why enableSetupLayout must come
        // first.
        final View base = inflater.inflate(
                setupLayout ? R.layout.setup_racket : R.layout.racket_select, null);

        // ボタン関連
        // メーカー選択ボタン
        manufacturerText = (AriakeTextView) base.findViewById(R.id.racket_registration_manufacturer);
        manufacturerSpinner = (RelativeLayout) base.findViewById(R.id.racket_registration_spinner_manufacturer);
        manufacturerSpinner.setOnClickListener(this);
        manufacturerSpinner.setVisibility(View.VISIBLE);
        // 製品シリーズ選択ボタン
        seriesText = (AriakeTextView) base.findViewById(R.id.racket_registration_series);
        seriesSpinner = (RelativeLayout) base.findViewById(R.id.racket_registration_spinner_series);
        seriesSpinner.setOnClickListener(this);
        // Series and model stay hidden until selectManufacturer and selectSeries reveal them in
        // turn.
        seriesSpinner.setVisibility(View.INVISIBLE);
        // モデル選択ボタン
        modelText = (AriakeTextView) base.findViewById(R.id.racket_registration_model);
        modelSpinner = (RelativeLayout) base.findViewById(R.id.racket_registration_spinner_model);
        modelSpinner.setOnClickListener(this);
        modelSpinner.setVisibility(View.INVISIBLE);

        // Used by loadRacketMap once the download completes.
        dataManager = DataAccessManager.getInstance(getActivity().getApplicationContext());

        // ラケット画像
        racketImage = (ImageView) base.findViewById(R.id.racket_registration_image);

        // マスタ更新
        startMasterUpdate();

        return base;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the download together with the views whose dialog and fields its callbacks update.
        cancelMasterUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, startMasterUpdate and finishMasterUpdate only set their pending flags.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A deferred start is replayed first, then a deferred completion. Example: if the task
        // finished while paused, pendingUpdate is true and this dismisses the progress dialog and
        // builds the manufacturer lists.
        if (pendingLoad) {
            startMasterUpdate();
        }
        if (pendingUpdate) {
            finishMasterUpdate();
        }
    }


}
