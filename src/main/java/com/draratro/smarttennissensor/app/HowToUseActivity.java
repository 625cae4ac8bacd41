package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.HowToUseFragment;
import com.draratro.smarttennissensor.app.setup.SetupPage;

/**
 * How-to-use guide pages. The extra "MenuType" is the guide mode of HowToUseFragment (0 is the
 * online guide, any other value the offline guide).
 */
public class HowToUseActivity extends SetupPage implements HowToUseFragment.PageFlipListener {

    private HowToUseFragment guideFragment;

    private void updateNavigation() {
        showProgressPlain(guideFragment.getCurrentPageIndex() + 1, guideFragment.getPageCount());
        if (guideFragment.getCurrentPageIndex() == guideFragment.getPageCount() - 1) {
            setButtonStates(1, 7);
        } else {
            setButtonStates(1, 2);
        }
    }

    @Override
    protected void onForwardAction() {
        guideFragment.showNextPage();
        updateNavigation();
    }

    @Override
    protected void onBackAction() {
        if (guideFragment.getCurrentPageIndex() == 0) {
            finish();
        } else {
            guideFragment.showPreviousPage();
            updateNavigation();
        }
    }

    @Override
    protected void onDoneAction() {
        finish();
    }

    @Override
    public void onFlipperReady() {
        updateNavigation();
    }

    @Override
    public void onPageForward() {
        updateNavigation();
    }

    @Override
    public void onPageBackward() {
        updateNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guideFragment = new HowToUseFragment();
        guideFragment.setGuideMode(getIntent().getIntExtra("MenuType", 0));
        guideFragment.setPageChangeListener(this);
        setTitleResource(R.string.howtouse_title);
        setContent2(guideFragment);
    }
}
