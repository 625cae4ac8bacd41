/*
 * Drives the app's entry screens under Robolectric, with the service connection set up through
 * ServiceBoundApplication. Each test starts from reset singletons and builds one activity from its
 * intent. It then checks which activity that screen starts next and that the screen finishes
 * itself.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.util.EulaUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher routes a first run to the welcome screen; the EULA gate records the agreement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class StartupActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the application connects, so the connection starts from
        // reset state rather than from one left by an earlier test.
        AppTestUtil.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
    }

    @Test
    public void firstRunGoesFromSplashToWelcome() throws Exception {
        // The launcher intent is resolved from the manifest, so this checks which activity the app
        // declares as its entry, not only that StartupActivity can start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());

        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // AppTestUtil.awaitStarted returns the intent the splash starts next, rather than whatever
        // has been started at this instant.
        Intent next = AppTestUtil.awaitStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eulaGateRecordsAgreementAndOpensTarget() throws Exception {
        // The target is passed as the enum constant's name; with SignIn, this gate opens
        // SetupActivity, as the end of the test checks.
        Intent intent = new Intent(context, EulaCheckActivity.class)
                .putExtra(EulaCheckActivity.KEY_TARGET_CLASS, EulaCheckActivity.EulaCheckType.SignIn.name());
        EulaCheckActivity gate = Robolectric.buildActivity(EulaCheckActivity.class, intent).setup().get();

        // terms of service, then the privacy policy
        gate.findViewById(R.id.eula_agree_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One agreement is not enough: nothing is recorded until the second click.
        assertTrue(!EulaUtil.isAgreed(context));
        gate.findViewById(R.id.eula_agree_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EulaUtil.isAgreed(context));
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
