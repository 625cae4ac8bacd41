/*
 * Shows a video list that switches between an internal and an external source, with one
 * VideoSelectFragment in the content container at a time. setVideoSource is the one method that
 * swaps the fragment. It also sets the drawer and sensor-dialog state and refreshes the menu.
 * Options item 0 moves to the external list, and Back returns to the internal one. Both the menu
 * and Back act only while the current fragment reports itself active, and they deactivate it
 * before switching.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.VideoSelectFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

public class PlayVideoSelectActivity extends SensorStatusBarActivity {
    /**
     * Current source; onPrepareOptionsMenu reads it to decide whether menu item 0 is visible.
     */
    private VideoSelectFragment.SourceType videoSource;
    /**
     * Fragment most recently created by setVideoSource; null only before the first call in
     * onCreate.
     */
    private VideoSelectFragment videoListFragment;

    /**
     * Precondition: sourceType is non-null, since videoSource.equals is called on it below.
     */
    private void setVideoSource(VideoSelectFragment.SourceType sourceType) {
        this.videoSource = sourceType;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ariake_activity_content);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Any fragment already in the container is removed in the same transaction before the new
        // one is added, tagged with its screen name.
        if (fragment != null) {
            transaction.remove(fragment);
        }

        this.videoListFragment = VideoSelectFragment.create(sourceType, 1);
        transaction.replace(R.id.ariake_activity_content, this.videoListFragment, this.videoListFragment.getScreenName());
        // commitAllowingStateLoss does not throw when called after the activity state was saved,
        // but this transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();
        // Internal list: drawer indicator and sensor status. External list: up arrow, and the
        // sensor dialog is dismissed.
        if (videoSource.equals(VideoSelectFragment.SourceType.Internal)) {
            setActionBarType(0);
            setSensorStatusVisible(true);
        } else {
            setActionBarType(1);
            setSensorStatusVisible(false);
        }
        // Makes onPrepareOptionsMenu run again, so menu item 0 is shown only for the internal
        // list.
        invalidateOptionsMenu();
    }

    /**
     * 0: the drawer indicator, 1: the up arrow (the external list goes back to the internal one).
     */
    private void setActionBarType(int type) {
        setDrawerEnabled(type == 0);
    }

    /**
     * The sensor status is shown through the sensor dialog; it is closed when the status is hidden.
     */
    private void setSensorStatusVisible(boolean visible) {
        if (!visible) {
            dismissSensorDialog();
        }
    }

    /**
     * Null-checked because it could run before any fragment exists; callers use it to mark the
     * outgoing fragment inactive before each switch.
     */
    private void setFragmentEnabled(boolean enabled) {
        if (this.videoListFragment != null) {
            this.videoListFragment.setActive(enabled);
        }

    }

    /**
     * Back and the menu use this as their guard: it reports only whether a fragment exists and is
     * active, and false blocks both actions.
     */
    private boolean onLeftButtonClick() {
        return this.videoListFragment != null && this.videoListFragment.isActive();
    }

    @Override
    protected boolean isDrawerEnabled() {
        // Always true, so the drawer is allowed on this screen; setActionBarType still turns it on
        // or off per source.
        return true;
    }

    @Override
    public void onBackPressed() {
        // When no fragment is active, Back is swallowed and nothing happens.
        if (this.onLeftButtonClick()) {
            this.setFragmentEnabled(false);
            // From the external list Back returns to the internal list; from the internal list it
            // leaves the activity as usual.
            if (this.videoListFragment != null && this.videoListFragment.getSourceType() == VideoSelectFragment.SourceType.External) {
                this.setVideoSource(VideoSelectFragment.SourceType.Internal);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleResource(R.string.video_list_title);
        // Every launch starts on the internal list.
        this.setVideoSource(VideoSelectFragment.SourceType.Internal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, id 0, order 0; id 0 is the value that onOptionsItemSelected and
        // onPrepareOptionsMenu look up.
        MenuItem item = menu.add(0, 0, 0, R.string.video_comparison_device_video);
        // 0 is MenuItemCompat.SHOW_AS_ACTION_NEVER, so the item sits in the overflow menu.
        MenuItemCompat.setShowAsAction(item, 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true, consuming the event, when the fragment is not active.
        boolean result = true;
        if (this.onLeftButtonClick()) {
            switch (item.getItemId()) {
                case 0:
                    Context context = this.getApplicationContext();
                    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                    int status = android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
                    // 0 is PackageManager.PERMISSION_GRANTED; only then does the external list
                    // open.
                    if (status == 0) {
                        this.setFragmentEnabled(false);
                        this.setVideoSource(VideoSelectFragment.SourceType.External);
                    } else {
                        String permissionToRequest = "android.permission.WRITE_EXTERNAL_STORAGE";
                        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionToRequest);
                        // The rationale dialog explains first; its positive button then requests
                        // the permission.
                        if (shouldShow) {
                            AlertDialogFragment dialog = new AlertDialogFragment();
                            String rationaleMsg = this.getResources().getString(R.string.permission_request_external_storage_message);
                            dialog.setMessage(rationaleMsg);
                            dialog.setPositiveResource(R.string.common_ok);
                            AlertDialogFragment.AlertDialogListener listener = new AlertDialogFragment.AlertDialogListener() {
                                @Override
                                public void onCancelled() {
                                }

                                @Override
                                public void onPositiveClick() {
                                    ActivityCompat.requestPermissions(PlayVideoSelectActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            };
                            dialog.setCallback(listener);
                            dialog.showDialog(this.getSupportFragmentManager());
                        } else {
                            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                            ActivityCompat.requestPermissions(this, permissions, 0);
                        }
                    }
                    break;
            }

            // Reached for every item while the fragment is active, including id 0 after it has
            // been handled.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 was added in onCreateOptionsMenu; a source other than the two checked leaves its
        // visibility unchanged.
        MenuItem menuItem = menu.findItem(0);
        if (this.videoSource == VideoSelectFragment.SourceType.Internal) {
            menuItem.setVisible(true);
        } else if (this.videoSource == VideoSelectFragment.SourceType.External) {
            menuItem.setVisible(false);
        }

        return true;
    }
}
