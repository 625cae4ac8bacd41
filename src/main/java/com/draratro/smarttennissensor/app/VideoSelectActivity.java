/*
 * Lists videos from an internal or an external source, switching by replacing the list fragment in
 * the content container. The title arrow and the back key leave the screen from the internal list
 * and return to it from the external list. The external icon is shown only on the internal list
 * and opens a popup whose item switches to the external list. Each of these actions does nothing
 * unless the current list is active, and marks it inactive before acting. The screen starts on the
 * internal list.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.VideoSelectFragment;
import com.draratro.smarttennissensor.app.fragment.VideoSelectFragment.SourceType;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;

/**
 * VideoSelectFragmentを保有するactivityです。
 *
 */
public class VideoSelectActivity extends BaseActivity2 {
    private ImageView titleArrow;
    private ImageView externalIcon;

    private VideoSelectFragment listFragment;
    /**
     * Source of the list currently shown; read by the title arrow to decide between leaving and
     * switching back.
     */
    private SourceType currentSource;

    /**
     * Creates a new fragment each time, so the list starts fresh; any fragment already in the
     * container is removed first.
     */
    private void switchSource(SourceType type) {
        currentSource=type;
        if (currentSource.equals(SourceType.Internal)) {
            // The external icon is only offered on the internal list, so the popup cannot be
            // reached from the external list.
            externalIcon.setVisibility(View.VISIBLE);
        } else {
            externalIcon.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ariake_activity_content);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment != null) {
            transaction.remove(fragment);
        }
        listFragment = VideoSelectFragment.create(type, 16);
        transaction.replace(R.id.ariake_activity_content, listFragment,
                listFragment.getScreenName());
        // Commit allowing state loss so a switch after state has been saved does not throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * リストの表示をインタラクティブにする。
     */
    private void setListInteractive(boolean value) {
        // Null only before the first switchSource call in onCreate.
        if (listFragment != null) {
            listFragment.setActive(value);
        }
    }

    /**
     * リスト画面を表示しているか。
     */
    private boolean isListReady() {
        // Returns false when there is no list, so every guarded action is ignored then.
        if (listFragment != null) {
            return listFragment.isActive();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the list is not active the back press is ignored entirely, including leaving the
        // screen.
        if (isListReady()) {
            setListInteractive(false);
            if (listFragment != null) {
                // From the external list, back returns to the internal one; from the internal list
                // it takes the default action.
                if (listFragment.getSourceType() == SourceType.External) {
                    switchSource(SourceType.Internal);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_select_activity);
        titleArrow = (ImageView) findViewById(R.id.video_select_title_arrow);
        titleArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same rule as back: leave from the internal list, otherwise return to the
                // internal list.
                if (isListReady()) {
                    setListInteractive(false);
                    if(currentSource ==SourceType.Internal){
                        VideoSelectActivity.this.finish();
                    }else{
                        switchSource(SourceType.Internal);
                    }
                }
            }
        });
        externalIcon = (ImageView) findViewById(R.id.video_select_title_external_video_icon);
        externalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isListReady()) {
                    // Wraps the activity in the action bar menu style so the popup is drawn with
                    // that theme.
                    ContextThemeWrapper ctw = new ContextThemeWrapper(
                            VideoSelectActivity.this,
                            R.style.AriakeActionBarMenuStyle);
                    PopupMenu popup = new PopupMenu(ctw, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.video_sekect_menu_popup,
                            popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Checked again at click time because the list may have become
                            // inactive while the popup was open.
                            if (isListReady()) {
                                setListInteractive(false);
                                switch (item.getItemId()) {
                                case R.id.video_select_menu_item_show_external:
                                    switchSource(SourceType.External);
                                    break;
                                default:
                                    break;
                                }
                            }
                            // Every item is reported as handled, including ones with no case.
                            return true;
                        }
                    });
                }
            }
        });
        // Starts on the internal list, which also makes the external icon visible.
        switchSource(SourceType.Internal);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
