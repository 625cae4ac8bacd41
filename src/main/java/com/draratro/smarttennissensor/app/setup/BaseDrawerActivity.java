/*
 * Wraps each subclass screen in a shared navigation-drawer layout and sends drawer selections to
 * other screens. onCreate calls the overridden setContentView, which inflates the drawer base
 * layout, puts the subclass layout from getLayoutResId into its content container and sets
 * drawerLayout. Only after that are the drawer fragment, toolbar, overlay and drawer listener
 * wired up. Drawer item and profile selections clear the first-run drawer hint preference, start
 * the target screen with CLEAR_TOP and finish the current screen unless it is HomeActivity.
 * Subclasses decide through isDrawerEnabled whether the drawer works, and can react to open and
 * close through two empty hooks.
 */
package com.draratro.smarttennissensor.app.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AboutActivity;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.HomeActivity;
import com.draratro.smarttennissensor.app.PlayVideoSelectActivity;
import com.draratro.smarttennissensor.app.ProfileActivity;
import com.draratro.smarttennissensor.app.ProgressActivity;
import com.draratro.smarttennissensor.app.ServerSyncActivity;
import com.draratro.smarttennissensor.app.SettingsActivity;
import com.draratro.smarttennissensor.app.SignInConfirmActivity;
import com.draratro.smarttennissensor.app.fragment.NavigationDrawerFragment;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;

public abstract class BaseDrawerActivity extends android.support.v7.app.AppCompatActivity implements NavigationDrawerFragment.DrawerListener {
    
    protected DrawerLayout drawerLayout;
    private NavigationDrawerFragment drawerFragment;
    protected FrameLayout contentContainer;
    protected RelativeLayout overlayLayout;
    /**
     * Called from setContentView while the base onCreate is still running, so an implementation
     * must not depend on state a subclass sets after super.onCreate.
     */
    protected abstract boolean isDrawerEnabled();
    protected abstract int getLayoutResId();

    @Override
    public void onDrawerItemSelected(NavigationDrawerFragment.DrawerItem item) {
        
        // Any drawer choice turns off the first-run hint, so later screens stop opening the drawer
        // on their own in onCreate.
        AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.InformDrawerPresenceFlag,
                false);
        
        // Stays null for the current screen's own item, for ServerSync and for Web, which start
        // their own intents; null skips the shared navigation below.
        Class<?> activityClass = null;
        ServerAccessManager serverManager = ServerAccessManager.getInstance(getApplicationContext());
        switch(item) {
        case Progress:
            if(!(this instanceof ProgressActivity)) 
                activityClass = ProgressActivity.class;
           break;
        case TimeLine:
            if(!(this instanceof HomeActivity)) {
                activityClass = HomeActivity.class;
                // The DR_TimeLine upload happens only when actually leaving a non-Home screen for
                // the timeline.
                serverManager.uploadCurrentPrevious("DR_TimeLine", " ");
            }
            break;
        case Settings:
            if(!(this instanceof SettingsActivity))
                activityClass = SettingsActivity.class;
            break;
        case ServerSync:

            Intent i;
            // Guests go to sign-in confirmation with CAUSE 101 instead of the sync screen;
            // signed-in users get SINGLE_TOP, so a sync screen already on top is reused.
            if(AccountHelper.isGuest(getApplicationContext())) {
                i = new Intent(getApplicationContext(), SignInConfirmActivity.class);
                i.putExtra("CAUSE", 101);
            } else {
                i = new Intent(getApplicationContext(), ServerSyncActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            startActivity(i);

            break;
            
        case Support:
            if(!(this instanceof AboutActivity))
                activityClass = AboutActivity.class;
            break;
        case MOVIES:
            if(!(this instanceof PlayVideoSelectActivity))
                activityClass = PlayVideoSelectActivity.class;
            break;
        case Web :
            String url = getResources().getString(R.string.url_web);
            AppLogger.logDebug("AriakeNavigationDrawerActivity", "loading url:" + url);
            // NEW_TASK lets the viewer for R.string.url_web open outside this app's task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
             // Start phone default browser
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            serverManager.uploadCurrentPrevious("DR_Web", " ");
            break;
        default:
        
        }
        
        // The drawer is closed for every item, including the ones that launch nothing.
        drawerLayout.closeDrawers();
        if(activityClass!=null) {
            Intent i = new Intent(getApplicationContext(), activityClass);
            // CLEAR_TOP removes the screens above an existing instance of the target, so repeated
            // drawer navigation does not pile up copies.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

            // Keep HomeActivity in the back stack; finish any other activity
            if(!(this instanceof HomeActivity))
                finish();
        }
    }
    
    protected void setDrawerEnabled(boolean enabled) {
        drawerFragment.setDrawerEnabled(enabled);
    }
    
    /**
     * With overlayLayout as root, the views are attached to it and overlayLayout itself is
     * returned, not the new view; this needs onCreate to have set overlayLayout first.
     */
    protected View inflateOverlay(int layoutResId) {
        return this.getLayoutInflater().inflate(layoutResId, overlayLayout);
    }
    
    protected void lockDrawer(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Goes through the overridden setContentView below, which also sets the drawerLayout and
        // contentContainer that the rest of this method uses.
        setContentView(getLayoutResId());

        // navigation drawer
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.drawer_container_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        
        // Enable up button.
        android.support.v7.app.ActionBar aBar = getSupportActionBar();
        // Relies on R.id.tool_bar existing in the inflated layout, so that an action bar is
        // installed just above.
        aBar.setDisplayHomeAsUpEnabled(true);
        aBar.setHomeButtonEnabled(true);
        aBar.setDisplayShowTitleEnabled(true);

        if (isDrawerEnabled()) {
            // Fragment setup is skipped when the drawer is disabled; setContentView has already
            // locked it closed in that case.
            drawerFragment.setUp(this,
                    R.id.drawer_container_fragment,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
            
            // The hint flag defaults to true when it was never stored, so each drawer screen opens
            // the drawer until a drawer item or the profile is chosen.
            if(AppPreferences.getBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.InformDrawerPresenceFlag, true)==true)
                    drawerLayout.openDrawer(Gravity.LEFT);
        }
        
        overlayLayout = (RelativeLayout) findViewById(R.id.base_overlay_layout);

        // Forwards open and close events to the overridable hooks so subclasses need no drawer
        // listener of their own.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                onSideMenuOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                onSideMenuClosed();
            }
        });
    }

    /** Called when the side menu (drawer) has opened. */
    protected void onSideMenuOpened() {}

    /** Called when the side menu (drawer) has closed. */
    protected void onSideMenuClosed() {}

    @Override
    public void setContentView(int layoutResId) {
        // inflate the given layout into the content container of the drawer base layout
        
        getLayoutResId();
        // Inflated with no parent because it becomes the activity's root view through
        // super.setContentView.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(
                R.layout.navigation_drawer_base, null);
        contentContainer = (FrameLayout) drawerLayout
                .findViewById(R.id.content_container);

        getLayoutInflater().inflate(layoutResId, contentContainer, true);

        // Locking closed stops the drawer from being swiped open when the subclass disables it.
        if (isDrawerEnabled() == false) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        super.setContentView(drawerLayout);
    }

    protected void onSensorMenuSelected() {}

    @Override
    public void onProfileClicked() {

        AppPreferences.putBooleanPref(getApplicationContext(), AppPreferences.PreferenceKey.InformDrawerPresenceFlag,
                false);
        
        // Choosing the profile from the profile screen itself only closes the drawer.
        if(!(this instanceof ProfileActivity)) {

            Intent i  = new Intent(getApplicationContext(), ProfileActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            
            // Finish the current activity unless it is HomeActivity
            if(!(this instanceof HomeActivity))
                finish();
        }
        
        drawerLayout.closeDrawers();
    }
    
    protected void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
    }
    
    protected void hideOverlay() {
        // GONE also frees the overlay's layout space, unlike INVISIBLE.
        overlayLayout.setVisibility(View.GONE);
    }
}
