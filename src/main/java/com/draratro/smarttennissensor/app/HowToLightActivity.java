/*
 * Steps through the LED-state guide pages held in a HowToLightFragment inside the setup page
 * frame. Every page change, whether from the forward and back actions or from the fragment's
 * listener callbacks, calls updateNavigation to refresh the progress bar and button states.
 * Pressing back on the first page or pressing done finishes the screen.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.HowToLightFragment;
import com.draratro.smarttennissensor.app.setup.SetupPage;

/**
 * LED状態確認画面
 */
public class HowToLightActivity extends SetupPage implements HowToLightFragment.PageChangeListener {

    // コンテンツ用Fragment
    private HowToLightFragment ledGuideFragment;

    /**
     * Progress is shown 1-based. For example, page index 2 of 5 shows 3 of 5. Only the last page
     * gets button state 7 in place of 2.
     */
    private void updateNavigation() {

        // プログレスバーの表示更新
        showProgressPlain(ledGuideFragment.getCurrentPageIndex() + 1, ledGuideFragment.getPageCount());

        // ボタンの状態更新
        if (ledGuideFragment.getCurrentPageIndex() == ledGuideFragment.getPageCount() - 1) {
            setButtonStates(1, 7);
        } else {
            setButtonStates(1, 2);
        }
    }

    @Override
    protected void onForwardAction() {
        ledGuideFragment.showNextPage();
        updateNavigation();
        super.onForwardAction();
    }

    @Override
    protected void onBackAction() {
        // On the first page, back closes the screen instead of turning a page. super.onBackAction
        // still runs after finish.
        if (ledGuideFragment.getCurrentPageIndex() == 0) {
            finish();
        } else {
            ledGuideFragment.showPreviousPage();
            updateNavigation();
        }
        super.onBackAction();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ledGuideFragment = new HowToLightFragment();
        // The listener is set before the fragment is installed, so onFlipperReady and the page
        // callbacks reach this activity.
        ledGuideFragment.setPageChangeListener(this);

        setActionBarTitle(getString(R.string.howtouse_title_led));
        setContent2(ledGuideFragment);
    }

    @Override
    protected void onResume() {
        // Runs again on resume so the progress bar and buttons match the current page when the
        // screen returns to the front.
        updateNavigation();
        super.onResume();
    }

    @Override
    public void onPageBackward() {
        updateNavigation();
    }
}
