/*
 * Base for activities with an action bar. onCreate swaps the bar's title for a custom text view,
 * fills the content frame with the layout from getLayoutId, and registers with the application so
 * the sensor service reference arrives later. The lifecycle overrides release that service on
 * pause, resume and user leave, and toggle a flag that tells whether fragment transactions may
 * still be committed. The setContent variants check that flag and only log when commits are
 * blocked. requestAppPermissions asks for storage, camera and microphone access, first showing an
 * explanation dialog whose OK button requests them when the platform says a rationale is due.
 */
package com.draratro.smarttennissensor.app.setup;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;

/**
 * アクションバーを持つタイプのアクティビティの基本クラス.<br/>
 * 
 *
 */
public abstract class BaseActivity extends BaseDrawerActivity {
    /**
     * The Menu.<br>
     * サブクラスで MenuItem の表示/非表示 の操作をするためのメンバ
     */
    protected Menu menu;

    /**
     * Looked up in onCreate; setContentLayout and addContentView rely on onCreate having run,
     * otherwise this is still null.
     */
    private FrameLayout contentFrame = null;

    /**
     * False from onPause or onSaveInstanceState until onResume or onRestoreInstanceState.
     * Committing a fragment transaction after state has been saved throws IllegalStateException,
     * so the setContent methods skip the commit while this is false.
     */
    private boolean canCommitFragments = true;

    /** The sensor service. */
    protected IAriakeService sensorService = null;

    /**
     * Holds the last string passed to setActionBarTitle; setTitleResource does not update it.
     */
    private String title;

    /**
     * Created in onCreate, so both title setters must be called only after onCreate.
     */
    private AriakeTextView titleView;

    /**
     * Once setActionBarSpinner runs, this replaces the title view as the action bar's custom view.
     */
    private Spinner spinner;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private AriakeApplication.ServiceListener serviceListener = new AriakeApplication.ServiceListener() {
        @Override
        public void onServiceReady(IAriakeService service) {
            // Until this runs, sensorService is null and stopSensing does nothing.
            sensorService = service;
        }
    };

    /**
     * With the drawer off, onOptionsItemSelected finishes the activity when home is tapped.
     */
    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        // This layout must contain the view with id ariake_activity_content, which onCreate looks
        // up and the setContent methods fill.
        return R.layout.ariake_actionbar_activity;
    }

    /**
     * The layout that onCreate puts into the content frame, or 0 for none.
     */
    protected int getLayoutId() {
        // Subclasses return a layout id to have it inflated into the content frame; 0 leaves the
        // frame empty for setContent.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ホームボタンを無効
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // アイコン見えなくするが、タップのみ可能にする
        getSupportActionBar().setHomeButtonEnabled(true);

        // Inflates the custom action bar title layout whose text view replaces the standard title.
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view is passed to setCustomView below instead of being
        // attached to a parent here.
        View v = inflator.inflate(R.layout.ariake_action_bar_title, null);
        titleView = (AriakeTextView) v.findViewById(R.id.actionbar_title);

        // Custom view display must be enabled, or the view set on the next line is not drawn.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(v);
        // The activity's label shows until setActionBarTitle or setTitleResource sets another.
        titleView.setText(getTitle());
        // getTitle is read into titleView on the line before; clearing the activity title here
        // keeps the bar's built-in title text empty, so only the custom view shows a label.
        setTitle("");

        this.contentFrame = (FrameLayout) findViewById(R.id.ariake_activity_content);
        // Only a non-zero id is inflated and appended to the content frame.
        if (getLayoutId() != 0) {
            setContentLayout(getLayoutId());
        }

        ((AriakeApplication) getApplicationContext()).addServiceListener(serviceListener);
    }

    /**
     * Requests for app permissions.
     * アプリに必要なパーミッションを要求します。
     *
     */
    public void requestAppPermissions() {
        // ユーザーの明示的なパーミッション許可が必要
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // このアプリに対する許可が未だされていない場合

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // ここではユーザーに許可を促すダイアログを表示することが推奨される
                showMessageDialog(getResources().getString(R.string.permission_request_external_storage_message));
            } else if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ) {
                // ここではユーザーに許可を促すダイアログを表示することが推奨される
                showMessageDialog(getResources().getString(R.string.permission_request_camera_message));
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                // ここではユーザーに許可を促すダイアログを表示することが推奨される
                showMessageDialog(getResources().getString(R.string.permission_request_microphone_message));
            } else {
                // まだ許可を求める前の場合などの許可をリクエスト
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO
                        },
                        0);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so subclasses can show or hide items later; stays null until the options menu has
        // been created.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ((AriakeApplication) getApplicationContext()).removeServiceListener(serviceListener);
        // Dropping the reference after unregistering makes any later stopSensing a no-op.
        this.sensorService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {

        // Home finishes the activity unless a subclass enables the drawer, in which case the
        // superclass handles the tap.
        case android.R.id.home:
            if (isDrawerEnabled()) {
                res = super.onOptionsItemSelected(item);
            } else {
                finish();
                res = true;
            }
            break;

        default:
            res = (super.onOptionsItemSelected(item));
        }
        return res;
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so no fragment commit is attempted while the activity is
        // paused.
        this.canCommitFragments = false;
        stopSensing();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Commits are allowed again once state has been restored, before onResume also sets the
        // flag.
        this.canCommitFragments = true;
    }

    @Override
    protected void onResume() {
        this.canCommitFragments = true;
        // Releasing on resume as well as on pause and user leave means sensing is stopped whenever
        // this activity comes to the foreground.
        stopSensing();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super has saved state; from here a commit would throw, so setContent refuses
        // until the activity resumes.
        this.canCommitFragments = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so it fires each time the activity becomes visible again, not
        // only on first launch.
        ServerAccessManager.getInstance(getApplicationContext()).uploadLaunchAction();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Called when the user leaves by their own action, such as pressing home, so sensing is
        // released then too.
        stopSensing();
    }

    /**
     * Sets the action bar title.<br/>
     * Actionbarのタイトルを設定します。
     *
     * @param resid the action bar title resource id
     */
    protected void setTitleResource(int resid) {
        // Updates only the view; the title field keeps whatever setActionBarTitle last stored.
        titleView.setText(resid);
    }

    /**
     * Sets the action bar title.<br/>
     * Actionbarのタイトルを設定します。
     *
     * @param title the action bar title
     */
    protected void setActionBarTitle(String title) {
        this.title = title;
        titleView.setText(this.title);
    }

    /**
     * Sets a spinner to the action bar.<br/>
     * アクションバーにスピナーを設定します。
     *
     * @param adapter the spinner adapter
     * @param listener the item selected listener
     */
    protected void setActionBarSpinner(ArrayAdapter adapter, AdapterView.OnItemSelectedListener listener) {
        // The themed context makes the spinner take AriakeActionBarTheme styling; setting it as
        // the custom view replaces the title view from onCreate, so titleView is no longer shown.
        ContextThemeWrapper themeContext = new ContextThemeWrapper(this, R.style.AriakeActionBarTheme);
        this.spinner = new Spinner(themeContext);
        this.spinner.setAdapter(adapter);
        this.spinner.setOnItemSelectedListener(listener);
        getSupportActionBar().setCustomView(this.spinner);
    }

    /**
     * Sets the content of view fragment class instance.<br/>
     * このアクティビティのコンテンツにフラグメントを設定します。
     * 
     * @param fragment Fragment クラスのインスタンス
     */
    protected void setContent(final Fragment fragment) {

        // When commits are blocked the fragment is dropped with only a log entry; the caller has
        // to set it again after resuming.
        if (!this.canCommitFragments) {
            AppLogger.logError("AriakeActionBarActivity",
                    "[setContent] disable fragment commit.");
        } else {
            final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.ariake_activity_content, fragment);
            transaction.commit();
        }
    }

    /**
     * Same as setContent(Fragment) but with a tag, so the fragment can be found later with
     * findFragmentByTag on the platform FragmentManager.
     */
    protected void setContent(final Fragment fragment, String tag) {

        if (!this.canCommitFragments) {
            AppLogger.logError("AriakeActionBarActivity",
                    "[setContent] disable fragment commit.");
        } else {
            final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(
                    R.id.ariake_activity_content,
                    fragment,
                    tag);
            transaction.commit();
        }
    }

    /**
     * ActionBarの下に表示されているFrameContainer（全画面）にFragmentを配置します<br />
     * サポートライブラリのフラグメントを動的に配置する場合はこちらを使用してください<br />
     * @param fragment コンテンツとして配置するFragment
     */
    protected void setContent(final android.support.v4.app.Fragment fragment, String tag) {

        if (!this.canCommitFragments) {
            AppLogger.logError("AriakeActionBarActivity",
                    "[setContent] disable fragment commit.");
        } else {
            // The support and platform fragment managers each track only their own fragments, so
            // this replace does not remove a platform fragment added by the other overloads.
            final android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(
                    R.id.ariake_activity_content,
                    fragment,
                    tag);
            transaction.commit();
        }
    }

    /**
     * @param layoutId the layout resource to inflate and add.
     */
    protected void setContentLayout(int layoutId) {
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflating with a null parent drops the layout_ attributes on the layout's root, so the
        // frame's default layout params apply when it is added.
        addContentView(inflater.inflate(layoutId, null));
    }

    /**
     * @param contentView the content view to add.
     */
    protected void addContentView(View contentView) {
        // Adds on top of existing children; each call stacks another view in the frame.
        this.contentFrame.addView(contentView);
    }

    /**
     * アクションバーの下に表示されているFrameContainer（全画面）にFragmentを配置します<br />
     * サポートライブラリのフラグメントを動的に配置する場合はこちらを使用してください<br />
     * @param fragment コンテンツとして配置するFragment
     */
    protected void setContent2(final android.support.v4.app.Fragment fragment) {

        // Same guard and untagged replace as setContent(Fragment), but through the support
        // fragment manager.
        if (!this.canCommitFragments) {
            AppLogger.logError("AriakeActionBarActivity",
                    "[setContent] disable fragment commit.");
        } else {
            final android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(
                    R.id.ariake_activity_content,
                    fragment);
            transaction.commit();
        }
    }

    /**
     * Hides the action bar.<br/>
     * ActionBarを隠します。
     */
    protected void hideActionBar() {
        // The separator line is optional in the layout, hence the null check below.
        getSupportActionBar().hide();

        // おまけ。AriakeActivityActionbarLine も非表示に
        View line = findViewById(R.id.ariake_activity_actionbar_line);
        if (line != null) {
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the action bar.<br/>
     * ActionBarを表示します。
     */
    protected void showActionBar() {
        getSupportActionBar().show();

        // おまけ。AriakeActivityActionbarLine も表示に
        View line = findViewById(R.id.ariake_activity_actionbar_line);
        if (line != null) {
            line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the height of action bar.<br/>
     * Action Barの高さを返します。
     * 
     * @return the action bar height
     */
    public int getActionBarHeight() {
        // Stays -1 when the theme defines no actionBarSize.
        int height = -1;

        TypedArray actionbarSizeTypedArray = obtainStyledAttributes(new int[] {
                android.R.attr.actionBarSize
        });
        height = actionbarSizeTypedArray.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after reading.
        actionbarSizeTypedArray.recycle();
        return height;
    }

    /**
     * Stops sensing.<br/>
     * センシングをストップします。
     */
    private void stopSensing() {
        if (this.sensorService != null) {
            try {
                // release is a call into the service; a RemoteException is only printed, and the
                // caller carries on.
                this.sensorService.release();
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void showMessageDialog(String message) {
        // showDialog first dismisses any AlertDialogFragment already showing under the same tag,
        // so repeated calls leave only one explanation dialog on screen.
        final AlertDialogFragment dlg = new AlertDialogFragment();
        dlg.setMessage(message);
        dlg.setPositiveResource(R.string.common_ok);
        // The positive button requests the permissions after the explanation has been shown.
        dlg.setCallback(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // Uses request code 0, the same as requestAppPermissions, so results from either
                // path arrive with the same code.
                ActivityCompat.requestPermissions(
                        BaseActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO
                        },
                        0);
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onCancelled() {
            }
        });
        dlg.showDialog(getSupportFragmentManager());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int eventCount = ev.getPointerCount();
        boolean ret = false;
        // The mask keeps the low byte of the action; for example 0x0105, a second pointer going
        // down at index 1, masks to 5, ACTION_POINTER_DOWN. That event is consumed here and never
        // dispatched, so views only see the first finger's down; later move and up events still
        // pass through.
        switch (action & MotionEvent.ACTION_MASK) {
            // マルチタッチは消費
            case MotionEvent.ACTION_POINTER_DOWN:
                ret = true;
                break;
            default:
                ret = super.dispatchTouchEvent(ev);
        }

        return ret;
    }

}
