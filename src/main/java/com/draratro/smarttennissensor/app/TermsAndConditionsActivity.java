/*
 * Shows one legal document (terms of service, privacy policy or personal data, taken from the
 * EULA_TYPE_KEY extra and defaulting to terms) in a WebView that loads bundled HTML assets for a
 * chosen region. The starting region comes from an exact match of the configuration locale; with
 * no match it falls back to Japan and opens the region picker at once. Tapping the spinner row
 * opens a single-choice dialog listing every region label. The chosen index is mapped back to a
 * region, which reloads the page and relabels the spinner.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 利用規約を表示するActivity.
 */
public class TermsAndConditionsActivity extends SensorStatusBarActivity implements View.OnClickListener,
        SingleChoiceDialogFragment.ChoiceSelectListener {

    /**
     * 表示するEULAを保持.
     */
    public enum EulaType {
        /**
         * Terms Of Service.
         */
        TOS("tos/", R.string.about_terms_and_conditions),
        /**
         * Privacy Policy.
         */
        PP("pp/", R.string.about_privacy_policy),
        /**
         * Personal Data.
         */
        PD("pd/", R.string.about_personal_data);

        /**
         * Asset folder for this document, ending in a slash so loadEulaPage can append the region
         * file name directly.
         */
        String path;
        /**
         * String resource used both as the screen title and as the title label.
         */
        int titleRes;

        EulaType(String path, int titleRes) {
            this.path = path;
            this.titleRes = titleRes;
        }
    }

    /**
     * 地域ごとのEULAを保持.
     */
    private enum EulaRegion {
        /**
         * 日本
         */
        JA_JP(0, Locale.JAPAN, "ja_JP", R.string.terms_and_conditions_eula_jp),
        /**
         * アメリカ(英語)
         */
        US_EN(1, Locale.US, "en_US", R.string.terms_and_conditions_eula_us_en),
        /**
         * カナダ(英語)
         */
        CA_EN(2, Locale.CANADA, "en_CA", R.string.terms_and_conditions_eula_ca_en),
        /**
         * カナダ(フランス語)
         */
        CA_FR(3, Locale.CANADA_FRENCH, "fr_CA", R.string.terms_and_conditions_eula_ca_fr),
        /**
         * イギリス(英語)
         */
        UK_EN(4, Locale.UK, "en_UK", R.string.terms_and_conditions_eula_uk_en),
        /**
         * イタリア
         */
        IT_IT(5, Locale.ITALY, "it_IT", R.string.terms_and_conditions_eula_it_it),
        /**
         * スペイン
         */
        ES_ES(6, new Locale("es", "ES"), "es_ES", R.string.terms_and_conditions_eula_es_es),
        /**
         * アイルランド
         */
        IE_EN(7, new Locale(Locale.ENGLISH.getLanguage(), "IE"), "en_IE", R.string.terms_and_conditions_eula_ie_en),
        /**
         * フランス
         */
        FR_FR(8, Locale.FRANCE, "fr_FR", R.string.terms_and_conditions_eula_fr_fr),
        /**
         * ドイツ
         */
        DE_DE(9, Locale.GERMANY, "de_DE", R.string.terms_and_conditions_eula_de_de),
        /**
         * スイス(ドイツ語)
         */
        CH_DE(10, new Locale(Locale.GERMAN.getLanguage(), "CH"), "de_CH", R.string.terms_and_conditions_eula_ch_de),
        /**
         * スイス(フランス語)
         */
        CH_FR(11, new Locale(Locale.FRENCH.getLanguage(), "CH"), "fr_CH", R.string.terms_and_conditions_eula_ch_fr),
        /**
         * スイス(イタリア語)
         */
        CH_IT(12, new Locale(Locale.ITALIAN.getLanguage(), "CH"), "it_CH", R.string.terms_and_conditions_eula_ch_it),
        /**
         * オーストリア
         */
        AT_DE(13, new Locale(Locale.GERMAN.getLanguage(), "AT"), "de_AT", R.string.terms_and_conditions_eula_at_de),
        /**
         * オーストラリア
         */
        AU_EN(14, new Locale(Locale.ENGLISH.getLanguage(), "AU"), "en_AU", R.string.terms_and_conditions_eula_au_en),
        /**
         * ニュージーランド
         */
        NZ_EN(15, new Locale(Locale.ENGLISH.getLanguage(), "NZ"), "en_NZ", R.string.terms_and_conditions_eula_nz_en);

        /**
         * index runs 0 to 15 in declaration order, so it equals each constant's position in
         * values() and in getLabels. path is the asset file stem and need not match the locale:
         * UK_EN matches Locale.UK (en_GB) but loads en_UK.html.
         */
        String path;
        int index;
        Locale locale;
        int labelRes;

        /**
         * Constructor.
         *
         * @param index       Spinner内での番号
         * @param locale      ロケール
         * @param pathForText テキストの保存先
         * @param labelRes    ラベルのid
         */
        EulaRegion(int index, Locale locale, String pathForText, int labelRes) {
            this.index = index;
            this.locale = locale;
            this.path = pathForText;
            this.labelRes = labelRes;
        }

        /**
         * スピナーのIndexでアイテムを検索.
         *
         * @param index 検索するインデックス
         * @return 引数にマッチするアイテム
         * @throws IllegalArgumentException 見つからなかったとき
         */
        static EulaRegion findByIndex(int index) {
            // Linear scan; an index that matches no region throws IllegalArgumentException, so
            // this never returns null.
            EulaRegion rt = null;
            for (EulaRegion e : EulaRegion.values()) {
                if (e.index == index) {
                    rt = e;
                    break;
                }
            }
            if (rt == null) {
                throw new IllegalArgumentException();
            }
            return rt;
        }

        /**
         * {@code Locale}でアイテムを検索.
         *
         * @param locale 検索するロケール
         * @return Localeにマッチするアイテム
         * @throws NullPointerException 引数にnullを渡したとき
         */
        static EulaRegion findByLocale(Locale locale) {
            // Locale.equals compares the whole locale, so only exact pairs match: en_GB finds
            // UK_EN, while a bare "en" or en_IN returns null.
            if (locale == null) {
                throw new NullPointerException();
            }
            for (EulaRegion e : EulaRegion.values()) {
                if (e.locale.equals(locale)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * 文字列を取得.
         *
         * @param context The context.
         * @return リソースから取得した文字列
         */
        static List<String> getLabels(Context context) {
            // Labels are added in values() order, so list position i holds the label of the region
            // whose index is i, which lets the dialog's default and chosen indexes line up.
            List<String> list = new ArrayList<>();
            for (EulaRegion e : EulaRegion.values()) {
                list.add(context.getString(e.labelRes));
            }
            return list;
        }

    }

    /**
     * 表示するEULAのタイプ.
     */
    private EulaType eulaType = EulaType.TOS;
    /**
     * 選択された地域.
     */
    private EulaRegion selectedRegion;
    private WebView webView;
    private AriakeTextView spinnerText;
    private RelativeLayout spinner;



    private void loadEulaPage(String country) {
        if (country == null) {
            webView.setVisibility(View.INVISIBLE);
        } else {
            String path = "file:///android_asset/eula/" + eulaType.path + country + ".html";
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(path);
        }
    }

    /**
     * The isShowing check keeps a second tap from stacking another picker. The dialog is built
     * non-cancelable inside and outside, so it closes through a choice or the cancel button, and
     * it starts with the current region preselected.
     */
    private void onLeftButtonClick() {
        // ダイアログ表示.
        if (!SingleChoiceDialogFragment.isShowing(getSupportFragmentManager())) {
            SingleChoiceDialogFragment fragment =
                    new DialogBuilder(this, 0).setItemsList(EulaRegion.getLabels(this))
                            .setDefaultIndex(selectedRegion.index).setTitleRes(R.string.terms_and_conditions_select_eula)
                            .setNegativeButtonRes(R.string.common_cancel).setCancelable(false).setOutsideCancelable(false)
                            .buildSingleChoiceDialog();
            fragment.show(getSupportFragmentManager(), fragment.getDialogTag());
        }
    }

    @Override
    public void onChoiceSelected(int requestCode, int index) {
        // requestCode is ignored because this activity opens only one kind of picker.
        EulaRegion region = EulaRegion.findByIndex(index);
        if (region != null) {
            selectedRegion = region;
            // ページを再描画.
            loadEulaPage(region.path);
            // ラベルを変更.
            spinnerText.setText(region.labelRes);
        } else {
            AppLogger.logError("TermsAndConditionsActivity", "invalid index. index:" + index);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.terms_and_conditions;
    }

    @Override
    public void onClick(View v) {
        onLeftButtonClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // valueOf throws for a value that is not an EulaType name; a missing extra keeps TOS.
            String typeText = intent.getStringExtra("com.draratro.smarttennissensor.app.EULA_TYPE_KEY");
            if (typeText != null) {
                eulaType = EulaType.valueOf(typeText);
            }
        }
        // タイトル設定.
        setTitleResource(eulaType.titleRes);
        // タイトルラベルの変更.
        TextView label = (TextView) findViewById(R.id.text_field_title);
        label.setText(eulaType.titleRes);
        // EULA選択スピナー.
        spinner = (RelativeLayout) findViewById(R.id.terms_and_conditions_spiner);
        spinner.setOnClickListener(this);
        spinnerText = (AriakeTextView) findViewById(R.id.terms_and_conditions_spiner_text);
        // 本文表示部
        webView = (WebView) findViewById(R.id.terms_and_conditions_scroll_text);
        webView.getSettings().setAllowFileAccess(true);
        // 現在の国に応じたEULAを表示.
        Configuration conf = getResources().getConfiguration();
        selectedRegion = EulaRegion.findByLocale(conf.locale);
        // With no exact match, Japan is preselected and the picker opens immediately, but no page
        // is loaded until a region is chosen.
        if (selectedRegion == null) {
            selectedRegion = EulaRegion.JA_JP;
            onLeftButtonClick();
            spinnerText.setText(EulaRegion.JA_JP.labelRes);
        } else {
            spinnerText.setText(selectedRegion.labelRes);
            loadEulaPage(selectedRegion.path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
