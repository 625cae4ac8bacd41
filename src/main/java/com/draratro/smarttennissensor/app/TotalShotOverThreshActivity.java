/*
 * Full-screen activity that hosts TotalShotOverThreshFragment with the action bar hidden and
 * ignores the hardware back key.
 */
package com.draratro.smarttennissensor.app;

import android.os.Bundle;
import android.view.KeyEvent;

import com.draratro.smarttennissensor.app.fragment.TotalShotOverThreshFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;

/**
 * 総ショット数がしきい値を超えたときに表示されるActivity.
 */
public class TotalShotOverThreshActivity extends SensorStatusBarActivity {

    /**
     * Shows the milestone fragment full screen, with the action bar hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent2(new TotalShotOverThreshFragment());
        getSupportActionBar().hide();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            // 戻るボタンは無効
            case KeyEvent.KEYCODE_BACK:
                // The back key-down never reaches the superclass, so the default back handling
                // that starts there does not run and the activity stays open.
                result = false;
                break;
            // それ以外は親クラスで処理
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
