/*
 * Lists the notices delivered by the server and records that the user has seen them. When the view
 * is created it reports a screen event, stamps the last notify date with the current time, cancels
 * matching status-bar notifications, loads and filters the notice list, raises the stored
 * last-notified id to the first notice's id and clears the unread flag. The id read before that
 * raise is kept in lastNotifiedId, so the adapter bolds only notices that arrived since the
 * previous visit. Tapping a row opens the notice viewer with the notice id and a language that has
 * a summary.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.ServerNotificationViewerActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.server.api.Distribution;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.util.ServerNotifier;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * サーバーからのお知らせ情報を表示するフラグメント
 */
public final class ServerInformationFragment extends Fragment {

    /**
     * Last-notified id as stored before this view raised it; ids at or below it render as read.
     * Example: with 10 stored and a newest id of 12, the preference becomes 12 but this field
     * stays 10, so ids 11 and 12 stay bold until the screen is built again.
     */
    int lastNotifiedId;

    /** 表示言語 */
    String language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            final String adjust = "Notification";
            String event = "OverView";
            // The event is "OS_Notification" when the launching intent carries that boolean extra
            // as true, otherwise "OverView"; the first value is "Notification" either way.
            if (intent.getBooleanExtra("OS_Notification", false)) {
                event = "OS_Notification";
            }
            ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious(adjust, event);
        }

        // サーバーからのメッセージ到着通知をキャンセルする
        AppPreferences.putLongPref(this.getActivity(), AppPreferences.PreferenceKey.PreferencesLastServerNotifyDate,
            System.currentTimeMillis());
        ServerNotifier notifier = new ServerNotifier(getActivity().getApplicationContext());
        notifier.cancelByMask(4096);

        // お知らせリストを取得し、表示用のデータを整える
        List<Distribution> infos = ServerNotifier.filterNotifications(getActivity(),
            AriakeApplication.loadInformationItemList());

        // Preferenceの最終通知IDを更新
        lastNotifiedId = AppPreferences.getIntPref(getActivity(),
            AppPreferences.PreferenceKey.PreferencesLastServerNotifyID, -1);
        // Only the first entry's id is compared, and it must parse as a decimal integer or
        // parseInt throws NumberFormatException. An empty list yields -1, which does not beat the
        // default of -1, so the preference is written only when a real id is higher than the
        // stored one.
        int maxNotifiedId = infos.size() > 0 ? Integer.parseInt(infos.get(0).id) : -1;
        if (maxNotifiedId > lastNotifiedId) {
            AppPreferences.putIntPref(getActivity(),
                AppPreferences.PreferenceKey.PreferencesLastServerNotifyID,
                maxNotifiedId);
        }
        // The unread flag is cleared every time, even when the list is empty.
        AppPreferences.putBooleanPref(getActivity(),
            AppPreferences.PreferenceKey.PreferencesHasUnreadNotification, false);

        // Captured once per view; row titles and clicks both use it, so a locale change takes
        // effect only when the view is recreated.
        language = Locale.getDefault().getLanguage();

        View infoView = inflater.inflate(R.layout.server_information, null);
        // ListViewの設定
        ListView infoList = (ListView) infoView.findViewById(R.id.server_info_list_ll);
        // 表示用データをListViewに設定する
        ArrayAdapter<Distribution> adapter = new ArrayAdapter<Distribution>(getActivity(),
            R.layout.server_info_item, infos) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // 生成した行項目を格納する変数
                View view = convertView;
                // 行項目がまだ生成されていなければ生成する
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.server_info_item, null);
                }

                ImageView serverInfoIcon = (ImageView) view.findViewById(R.id.server_info_icon);
                // Rows are recycled through convertView, so the icon is hidden first; otherwise a
                // row with a null, None or unlisted category would keep the icon of the row it
                // reused.
                serverInfoIcon.setVisibility(View.INVISIBLE);

                // リストの位置を指定して、メッセージデータを取得する
                final Distribution data = getItem(position);

                // カテゴリーに対応したアイコンを設定する
                if (data.category != null) {
                    // When fromValue returns null the icon stays hidden and nothing is logged.
                    final Distribution.Category category = Distribution.Category.fromValue(data.category);
                    if (category != null) {
                        switch (category) {
                            case Information:
                                serverInfoIcon.setVisibility(View.VISIBLE);
                                serverInfoIcon.setImageResource(R.drawable.notification_icon_general);
                                break;
                            case Contents:
                                serverInfoIcon.setVisibility(View.VISIBLE);
                                serverInfoIcon.setImageResource(R.drawable.notification_icon_blog);
                                break;
                            case Maintenance:
                                serverInfoIcon.setVisibility(View.VISIBLE);
                                serverInfoIcon.setImageResource(R.drawable.notification_icon_trouble);
                                break;
                            case None:
                                break;
                            default:
                                AppLogger.logDebug("ServerInfomation", "unknown category type:" + category);
                                break;
                        }
                    }
                }

                // 日付
                Calendar c = Calendar.getInstance();
                // data.date is taken as milliseconds since the epoch; year, zero-based Calendar
                // month and day are read in the default time zone and handed to the formatter.
                c.setTimeInMillis(data.date);
                AriakeTextView date = (AriakeTextView) (view.findViewById(R.id.server_info_date));
                date.setText(String.format("%s", DateFormatter.formatLongDate(
                    getContext(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))));

                // お知らせの概要
                AriakeTextView title = (AriakeTextView) (view.findViewById(R.id.server_info_title));
                String text = data.summary.get(language);
                // Falls back to the English summary when the display language has none; if neither
                // exists the title is set to null.
                title.setText(text != null ? text : data.summary.get("en"));

                // 既読メッセージはサマリーの表示を変更しておく
                if (Integer.parseInt(data.id) <= lastNotifiedId) {
                    // Ids at or below the pre-update lastNotifiedId count as read and get the
                    // normal typeface; newer ones are bold. Both branches set the typeface because
                    // the row view may be recycled.
                    title.setTypeface(Typeface.DEFAULT);
                } else {
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                }

                return view;
            }
        };

        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read back from the list view and cast, since it is the
                // ArrayAdapter set on the list below.
                ArrayAdapter<Distribution> adapter = (ArrayAdapter<Distribution>) parent.getAdapter();
                // リストの位置を指定して、行項目のデータを取得する
                final Distribution data = adapter.getItem(position);
                // サポートしている言語であるか確認する
                String language
                    = data.summary.get(ServerInformationFragment.this.language) != null ? ServerInformationFragment.this.language
                    : "en";

                // サーバーお知らせの詳細を表示するアクティビティを呼び出す
                Intent intent = new Intent(getActivity(), ServerNotificationViewerActivity.class);
                intent.putExtra("ServerNotificationViewerActivity.extra.id", data.id);
                // Follows the same rule as the row title: the display language when the notice has
                // a summary in it, otherwise "en".
                intent.putExtra("ServerNotificationViewerActivity.extra.language", language);
                startActivity(intent);
            }
        });

        // リストが空の時のViewを指定する
        infoList.setEmptyView(infoView.findViewById(R.id.server_info_list_emptyview));
        // アダプタを設定する
        infoList.setAdapter(adapter);

        // With the empty view set above, the list shows that view whenever the filtered notices
        // are empty.
        return infoView;
    }
}
