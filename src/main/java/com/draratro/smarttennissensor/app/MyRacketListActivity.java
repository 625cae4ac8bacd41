package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RacketListFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * My rackets: hosts RacketListFragment.
 * The action bar's Edit/Done item turns the list's edit (delete) mode on and off.
 */
public class MyRacketListActivity extends SensorStatusBarActivity {

    private static final int MENU_EDIT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.my_racket_title);
        if (savedInstanceState == null) {
            setContent2(new RacketListFragment());
        }
    }

    private RacketListFragment getList() {
        return (RacketListFragment) getSupportFragmentManager().findFragmentById(R.id.ariake_activity_content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean editing = getList() != null && getList().isEditMode();
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, editing ? R.string.gear_done : R.string.gear_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT && getList() != null) {
            getList().toggleEditMode();
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
