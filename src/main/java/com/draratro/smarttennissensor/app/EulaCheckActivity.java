/*
 * Gates navigation behind the EULA. At create time, if the launching intent names a target screen
 * and the agreement is already recorded, the screen forwards at once. Otherwise it shows the terms
 * fragment. When that fragment reports through onFragmentSelected, the agreement fragment is
 * stacked on top of it. When the agreement fragment reports back, stopSensing maps the
 * KEY_TARGET_CLASS extra to an EulaCheckType screen, starts that screen and finishes. With no
 * target, stopSensing sets result code 2 and finishes.
 */
package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.EulaFragment;
import com.draratro.smarttennissensor.app.fragment.EulaFragment2;
import com.draratro.smarttennissensor.app.fragment.TermsOfServiceFragment;
import com.draratro.smarttennissensor.app.setup.BaseActivity2;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.EulaUtil;

public class EulaCheckActivity extends BaseActivity2 implements EulaFragment2.EulaListener {

    /**
     * 遷移先の画面を表す一覧
     */
    public enum EulaCheckType {
        TimeLine,
        SignIn,
        RacketAssignment,
        SensorFWUpdate,
        ServerSync,
        ServerNotification
    }

    /**
     * The extra holds the name of an EulaCheckType constant as a string. stopSensing passes it to
     * valueOf, which throws IllegalArgumentException for any string that matches no constant, such
     * as a differently cased name.
     */
    static final String KEY_TARGET_CLASS = "com.draratro.smarttennissensor.app.EulaCheckActivity_KEY_TARGET_CLASS";

    /**
     * 遷移先の画面開始処理と、EulaCheckActivityのfinishを行う。
     */
    private void stopSensing() {
        // 遷移先クラスを取得。
        Intent intent = getIntent();
        // A null intent leaves targetClassName null, so the else branch runs. A non-null
        // targetClassName therefore also means the intent was non-null when it is read again
        // below.
        String targetClassName = null;
        if (intent != null) {
            targetClassName = intent.getStringExtra(KEY_TARGET_CLASS);
        }

        if (null != targetClassName) {
            // getIntentで取得したStringが一致したIntentを起動する。
            EulaCheckType eulaType = EulaCheckType.valueOf(intent.getStringExtra(KEY_TARGET_CLASS));
            switch (eulaType) {
            case TimeLine:
                intent = new Intent(this, HomeActivity.class);
                break;

            case SignIn:
                intent = new Intent(this, SetupActivity.class);
                break;

            case RacketAssignment:
                intent = new Intent(this, RacketAssignmentActivity.class);
                // With FLAG_ACTIVITY_SINGLE_TOP, if the target is already at the top of the task,
                // Android hands it the intent through onNewIntent instead of creating a second
                // instance. Only these three targets get the flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            case SensorFWUpdate:
                intent = new Intent(this, SensorFwUpdateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            case ServerSync:
                intent = new Intent(this, ServerSyncActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;

            case ServerNotification:
                intent = new Intent(this, ServerNotificationActivity.class);
                // Only the notification screen receives the "OS_Notification" extra, set to true.
                intent.putExtra("OS_Notification", true);
                break;
            }
            startActivity(intent);
        } else {
            // 遷移先の指定がない場合
            setResult(2);
        }
        // finish runs in both branches, so this screen never stays in the back stack after
        // forwarding.
        finish();
    }

    /**
     * EULAを同意、不同意後の遷移処理。
     */
    @Override
    public void onFragmentSelected(Fragment page) {
        // The terms page reporting in causes the agreement fragment to replace it. Because of
        // addToBackStack, the back key returns to the terms page instead of leaving.
        if (page instanceof TermsOfServiceFragment) {
            // 規約の確認を行う。
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.ariake_activity_content, EulaFragment.newInstance());
            transaction.addToBackStack((String) null);
            // commitAllowingStateLoss lets the replace go ahead even after the activity state has
            // been saved. The change may then be lost on restore.
            transaction.commitAllowingStateLoss();
        } else if (page instanceof EulaFragment){
            // OKボタン：表示画面の処理を行う。
            // バックキー：Activityを終了する。
            stopSensing();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug("EulaCheckActivity", "[onCreate] called.");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String targetClassName = null;
        if (intent != null) {
            targetClassName = intent.getStringExtra(KEY_TARGET_CLASS);
        }
        // Both conditions are required. With no target extra, the EULA flow is shown even when the
        // agreement was already given.
        if ((null != targetClassName) && EulaUtil.isAgreed(getApplicationContext())) {
            // Eulaに同意済みなのでActivityを遷移させる
            stopSensing();
        } else {
            // Eulaに未同意の場合、通常フローでのEula表示を行う。
            setContentView(R.layout.ariake_noactionbar_activity);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            TermsOfServiceFragment tourReminder = TermsOfServiceFragment.newInstance();
            transaction.replace(R.id.ariake_activity_content, tourReminder);
            transaction.commitAllowingStateLoss();
        }
    }
}
