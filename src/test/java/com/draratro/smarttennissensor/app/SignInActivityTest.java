/*
 * Builds the sign-in activity and waits for its web view to load the sign-in page. It then plays
 * the page's redirect by calling the web view client's shouldOverrideUrlLoading with the app's
 * callback address and an account parameter. The activity finishes with result code 2 and a
 * SignInInfo extra, which is saved through AppPreferences before the signed-in check. The sign-out
 * activity, started with type SwitchUser, then shows a dialog; its positive button leads to the
 * startup screen with no sign-in left.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Signing in through the web sign-in page (stand-in account player1), then signing out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class SignInActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before connecting, so ServerAccessManager and the other managers
        // start without state from an earlier test.
        AppTestUtil.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
    }

    @Test
    public void signsInFromTheWebPageAndSignsOut() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        WebView web = (WebView) signIn.findViewById(R.id.login_webview);
        // The page is loaded after the activity prepares it, so the looper is idled up to 300
        // times, 10 ms apart, until a load is recorded.
        for (int i = 0; i < 300 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("signin.html"));

        // the page returns to the app's redirect address with the account it signed in
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "com.draratro.smarttennissensor://websso?account=player1");
        // The redirect carrying account=player1 is what ends the activity, and awaitFinished waits
        // for that.
        AppTestUtil.awaitFinished(signIn);
        assertEquals(2, shadowOf(signIn).getResultCode());
        SignInInfo info = shadowOf(signIn).getResultIntent()
                .getParcelableExtra("com.draratro.smarttennissensor.app.SignInActivity.SIGNIN_INFO");
        // The account from that redirect gives account type SEN.
        assertEquals(AccountHelper.AccountType.SEN, info.getAccountType());
        // The returned info is saved here; the null argument is passed as the second saved value.
        AppPreferences.saveSignInInfo(context, info, null);
        assertTrue(ServerAccessManager.getInstance(context).isSignedIn());

        SignOutActivity signOut = Robolectric.buildActivity(SignOutActivity.class,
                new Intent(context, SignOutActivity.class).putExtra("SignOutActivity.Type", "SwitchUser")).setup().get();
        // Idling shows the confirmation dialog, whose positive button is then clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppTestUtil.awaitStarted(signOut);
        // Confirming leads back to the startup screen.
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        // After sign-out, ServerAccessManager no longer reports a signed-in account.
        assertFalse(ServerAccessManager.getInstance(context).isSignedIn());
    }
}
