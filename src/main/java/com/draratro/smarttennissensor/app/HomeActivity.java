/*
 * Hosts the timeline. An action-bar spinner switches between the daily TimeLineFragment and the
 * monthly TimeLineMonthlyFragment, and there are two always-visible menu items, a sensor
 * notification balloon and a first-run landing overlay. suppressSpinnerCallback is true until the
 * first onResume and again after each pause. During those times spinner selections are stored in
 * pendingSpinnerPosition and applied on resume. Sensor updates show or dismiss the sensor
 * notifications and show the balloon when the storage level reaches 100, unless the user has
 * dismissed it. Menu icons are refreshed from sensor readiness and an unread-notification
 * preference.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.MonthlyTimeLine.TimeLineMonthlyFragment;
import com.draratro.smarttennissensor.app.fragment.TimeLineFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.util.SensorNotifier;
import com.draratro.smarttennissensor.view.util.FontUtil;

public class HomeActivity extends SensorStatusBarActivity {

    /**
     * Holds two items, daily and monthly. onTimelineSpinnerSelected matches items by label text,
     * not by position, so only the daily label has to equal timeline_spinner_daily.
     */
    private class TimelineSpinnerAdapter extends ArrayAdapter<TimelineSpinnerAdapter.SpinnerItem> {

        public TimelineSpinnerAdapter() {
            super(getApplicationContext(), android.R.layout.simple_list_item_1);

            add(new SpinnerItem(getString(R.string.timeline_spinner_daily)));
            add(new SpinnerItem(getString(R.string.timeline_spinner_monthly)));
        }

        /**
         * Dropdown rows use black text on white at the title text size. convertView is reused when
         * the spinner supplies one.
         */
        @Override
        public View getDropDownView(int position,
                View convertView, ViewGroup parent) {
            SpinnerItem data = getItem(position);

            if (convertView == null) {
                final LayoutInflater layoutInflater =
                        LayoutInflater.from(getApplicationContext());
                convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(data.text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(FontUtil.getTypeface(getApplicationContext(), FontUtil.FontFace.ROMAN));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.actionbar_textsize_title));
            convertView.setBackgroundColor(Color.WHITE);

            return convertView;
        }

        /**
         * The collapsed spinner uses the smaller spinner text size on a single line, so a long
         * label does not wrap in the action bar.
         */
        @Override
        public View getView(int position,
                View convertView, ViewGroup parent) {
            SpinnerItem data = getItem(position);

            if (convertView == null) {
                final LayoutInflater layoutInflater =
                        LayoutInflater.from(getApplicationContext());
                convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(data.text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(FontUtil.getTypeface(getApplicationContext(), FontUtil.FontFace.ROMAN));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.actionbar_textsize_spiner));
            textView.setSingleLine();

            return convertView;
        }


        class SpinnerItem {
            String text;

            public SpinnerItem(String text) {
                this.text = text;
            }
        }

    }


    /**
     * Both fragments are created once in onCreate, and the same instances are reused on every
     * spinner switch.
     */
    private TimeLineFragment dailyTimeLine;
    private TimeLineMonthlyFragment monthlyTimeLine;
    private TimelineSpinnerAdapter spinnerAdapter;

    private ViewGroup notificationBalloonArea;

    private ImageView notificationBalloonClose;

    /**
     * Set by the close icon or by opening the side menu. It stops later sensor updates from
     * showing the balloon, and is reset to false when the service reports inactive.
     */
    private boolean balloonDismissed = false;

    /**
     * オプションメニューを追加する。
     */
    private void addMenuItems(Menu menu) {
        // Item ids 0 and 1 must match onOptionsItemSelected and the findItem calls in
        // onPrepareOptionsMenu.
        MenuItem sensor = menu.add(0, 0, 0, R.string.drawer_title_sensor_info);
        MenuItemCompat.setShowAsAction(sensor, MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem info = menu.add(0, 1, 1, R.string.about_server_notification);
        MenuItemCompat.setShowAsAction(info, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private View landingView;
    /**
     * A value of -1 means no selection is waiting to be applied.
     */
    private int pendingSpinnerPosition = -1;
    private boolean suppressSpinnerCallback = true;

    /**
     * For example, position 0 carries the daily label, so the daily fragment is shown, and the
     * overlay is shown too if onLeftButtonClick returns true. Any other label shows the monthly
     * fragment.
     */
    private void onTimelineSpinnerSelected(int position) {
        TimelineSpinnerAdapter.SpinnerItem item = spinnerAdapter.getItem(position);
        if (item.text.equals(getString(R.string.timeline_spinner_daily))) {
            setContent2(dailyTimeLine);
            if (onLeftButtonClick()) {
                showOverlay();
            }
        } else {
            setContent2(monthlyTimeLine);
        }
    }

    /**
     * 初回のTimeLine表示で、かつデータがない場合に true を返す
     */
    private boolean onLeftButtonClick() {
        // Returns true only while the first-showing preference is true (it is treated as true when
        // unset) and the total shot count is 0. For example, on first run with 0 shots it returns
        // true and keeps the flag. With 5 shots it clears the flag for good and returns false.
        boolean result = true;
        if (AppPreferences.getBooleanPref(
            getApplicationContext(), AppPreferences.PreferenceKey.PreferencesFirstShowingTimeline, true)) {
            if (DataAccessManager.getInstance(this).getTotalSummary().getShotCount() == 0) {
                return result;
            }
            AppPreferences.putBooleanPref(
                getApplicationContext(), AppPreferences.PreferenceKey.PreferencesFirstShowingTimeline, false);
        }
        return false;
    }

    /**
     * ランディングページを用意する
     */
    private void onRightButtonClick() {
        // ランディングページを表示する
        landingView = inflateOverlay(R.layout.timeline_landing);

        // The close button clears the first-showing flag, so onLeftButtonClick returns false from
        // then on and the overlay is not shown again.
        landingView.findViewById(R.id.timeline_landing_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPreferences.putBooleanPref(
                    getApplicationContext(),
                    AppPreferences.PreferenceKey.PreferencesFirstShowingTimeline, false);
                hideOverlay();
            }
        });

        /*
         * 背景にレイアウトのないエリアではタッチが透過するのを防ぐ
         */
        landingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The empty click listener consumes taps; this line stops those taps from making a click
        // sound.
        landingView.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onSensorInfoChanged(SensorInfo info) {
        super.onSensorInfoChanged(info);

        // With an active service, a sensor with no stored detail shows notification 1025. A known
        // sensor that is not disabled dismisses 1025, and a disabled one shows 1026.
        if (null != service) {
            try {
                if (service.isActive()) {
                    DataAccessManager dm = DataAccessManager.getInstance(getApplicationContext());
                    RacketModel sensorDetail = dm.getSensorDetail(info.getMatchInfo());
                    //未割当センサ通知
                    SensorNotifier notifier = new SensorNotifier(this);
                    if (null == sensorDetail) {
                        notifier.showNotification(1025);
                    } else {
                        if(!info.isDisabled()){
                        	notifier.dismissByCode(1025);
                        }else{
                        	notifier.showNotification(1026);
                        }
                    }
                    // For example, level 100 with balloonDismissed false makes the balloon
                    // visible, while level 99 hides it. An inactive service, a RemoteException or
                    // a null service also hides it.
                    if(100 <= info.getStorageLevel()) {
                        if(!this.balloonDismissed) {
                            this.notificationBalloonArea.setVisibility(View.VISIBLE);
                        }
                    }else {
                        this.notificationBalloonArea.setVisibility(View.GONE);
                    }
                } else {
                    this.notificationBalloonArea.setVisibility(View.GONE);
                    balloonDismissed = false;
                }
            } catch (RemoteException e) {
                this.notificationBalloonArea.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }else {
            this.notificationBalloonArea.setVisibility(View.GONE);
        }
        // Runs on every sensor change so onPrepareOptionsMenu can switch the sensor icon to match
        // isSensorReady.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected boolean isDrawerEnabled() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.home;
    }

    @Override
    protected void onSideMenuOpened() {
        super.onSideMenuOpened();
        // Opening the drawer only sets the flag. A balloon that is already visible stays shown,
        // but later updates will not make it visible again.
        balloonDismissed = true;
    }

    @Override
    protected void onSideMenuClosed() {
        super.onSideMenuClosed();
        // Closing the drawer re-runs onPrepareOptionsMenu to refresh both icons.
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(" ");

        // ページを初期化する
        dailyTimeLine = new TimeLineFragment();
        monthlyTimeLine = new TimeLineMonthlyFragment();

        spinnerAdapter = new TimelineSpinnerAdapter();
        setActionBarSpinner(spinnerAdapter, new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While suppressed, only the latest position is remembered. onResume applies it.
                if (suppressSpinnerCallback) {
                    pendingSpinnerPosition = position;
                } else {
                    onTimelineSpinnerSelected(position);
                    pendingSpinnerPosition = -1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        notificationBalloonArea = (ViewGroup)findViewById(R.id.sensor_notification_ballon_msg_area);
        notificationBalloonArea.setVisibility(View.GONE);
        // The balloon starts hidden. Tapping it opens the left drawer.
        notificationBalloonArea.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                HomeActivity.this.drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        notificationBalloonClose = (ImageView)findViewById(R.id.sensor_notification_ballon_close);
        notificationBalloonClose.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                HomeActivity.this.notificationBalloonArea.setVisibility(View.GONE);
                // Hiding by the close icon sets the flag, so later storage-full updates leave the
                // balloon hidden until the service goes inactive.
                balloonDismissed = true;
            }
        });
        // ランディングページを表示
        onRightButtonClick();
    }

    /**
     * オプションメニュー作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addMenuItems(menu);
        return true;

    }

    /**
     * オプションメニュー選択処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 0 and 1 come from addMenuItems. Any other id goes to the base class, and the handled
        // ones return true to consume the event.
        switch (item.getItemId()) {
        case 0:
            //センサー情報
            onSensorMenuSelected();
            break;
        case 1:
          //お知らせ
            Intent intent = new Intent();
            intent.setClass(this, ServerNotificationActivity.class);
            startActivity(intent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // ポーズされるのでリスナを無効化する
        suppressSpinnerCallback = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sensorItem = menu.findItem(0);
        MenuItem infoItem = menu.findItem(1);

        int sensorResId = isSensorReady() ?
                R.drawable.ic_sensor_enable : R.drawable.ic_sensor_disable;

        //お知らせステータス更新
        boolean isNotNewNotification = AppPreferences.getBooleanPref(
                getApplicationContext(),
                AppPreferences.PreferenceKey.PreferencesHasUnreadNotification,
                true);

        int infoResId = isNotNewNotification ?
                R.drawable.ic_information_new_black : R.drawable.ic_information_black;

        sensorItem.setIcon(sensorResId);
        infoItem.setIcon(infoResId);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // レジュームされたらリスナを有効化し、後ほど
        // 変更通知されたときにレイアウトを変更する。
        suppressSpinnerCallback = false;

        // Applies a selection that was deferred while paused or before the first resume, then
        // clears it so it is not applied twice.
        if (pendingSpinnerPosition >= 0) {
            onTimelineSpinnerSelected(pendingSpinnerPosition);
            pendingSpinnerPosition = -1;
        }
    }
}
