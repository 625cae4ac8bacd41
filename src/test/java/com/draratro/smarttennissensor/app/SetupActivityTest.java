/*
 * Runs SetupActivity end to end under Robolectric, from sign-in to the Home screen, with the app's
 * service connected and the Athlete layer shadowed; it also checks the skip path on its own.
 * Before each test, setUp turns Bluetooth on with one bonded device and starts the service. The
 * helpers wait on conditions by pumping the main looper, the Athlete shadow and real time
 * together, because pages change after background work rather than at once. At the end, the long
 * test checks that the profile, the racket and the paired sensor were stored and that setup was
 * marked complete.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.app.fragment.PairingMovieFragment;
import com.draratro.smarttennissensor.app.fragment.PairingTutorialFragment;
import com.draratro.smarttennissensor.app.fragment.RacketSelectFragment;
import com.draratro.smarttennissensor.app.fragment.SetupPowerOnFragment;
import com.draratro.smarttennissensor.app.fragment.SetupRacketTutorialFragment;
import com.draratro.smarttennissensor.app.fragment.UserInfoEditorFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.MatchInfo;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The setup wizard from sign-in to Home: profile, racket, attach, a test swing, pairing, power-on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class SetupActivityTest {
    private Context context;
    private IAriakeService service;
    private SetupActivity setup;

    @Before
    public void setUp() throws Exception {
        AppTestUtil.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        // Bluetooth is on and the sensor is bonded; the service searches it as at the app's start
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        service = ((ServiceBoundApplication) context).connect();
        service.start();
        // the pairing movie plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Polls for up to 500 rounds. Each round moves the main looper's clock by 100 ms, drains the
     * Athlete shadow and sleeps 10 ms of real time so background threads can run, which allows
     * about 50 s of looper time before the final assert fails the test.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            ShadowAthlete.idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        assertTrue(done.call());
    }

    private Fragment page() {
        return setup.getSupportFragmentManager().findFragmentById(R.id.ariake_activity_content);
    }

    private void awaitPage(final Class<?> type) throws Exception {
        // Waits until the content container holds a fragment of the given class.
        await(() -> type.isInstance(page()));
    }

    private void click(int id) {
        setup.findViewById(id).performClick();
        // Idles right after the click, so any work the click posts has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the single-choice dialog that is open. */
    private void choose(int row) {
        ((SingleChoiceDialogFragment) setup.getSupportFragmentManager().findFragmentByTag(
                "AriakeSingleChoiceDialogFragment")).onItemClick(null, null, row, row);
        // Idles after the pick, as click does, so the choice has taken effect before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walksFromSignInToHome() throws Exception {
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Waits for the service to report state 2 before the first page is used.
        await(() -> service.getState() == 2);

        // 1 sign-in: the web sign-in page returns the stand-in's account player1; no promotion to cancel, no user to select
        assertEquals(View.GONE, setup.findViewById(R.id.setup_login_signin_cancel_btn).getVisibility());
        assertFalse(setup.findViewById(R.id.setup_login_select_user_btn).isEnabled());
        click(R.id.setup_login_signin_btn);
        Intent signIn = shadowOf(setup).getNextStartedActivityForResult().intent;
        // Result code 2 carries the SignInInfo that ServerAccessManager.signIn returns for
        // player1, as the sign-in activity's result.
        shadowOf(setup).receiveResult(signIn, 2, new Intent().putExtra("com.draratro.smarttennissensor.app.SignInActivity.SIGNIN_INFO",
                ServerAccessManager.getInstance(context).signIn("account=player1")));
        awaitPage(SetupActivity.ProfileExpositionFragment.class);
        click(R.id.setup_btn_right);

        // 3 profile: birth date and country from the service's profile; name, height, weight, hand, state
        awaitPage(UserInfoEditorFragment.class);
        UserInfoEditorFragment editor = (UserInfoEditorFragment) page();
        ((EditText) setup.findViewById(R.id.user_info_editor_nickname)).setText("Taro");
        editor.onNumberSelected(5, 175);   // the height and weight pickers
        editor.onNumberSelected(4, 70);
        click(R.id.user_info_editor_handed_area);
        // Row 1 of the handedness dialog and row 0 of the area dialog are picked.
        choose(1);
        click(R.id.user_info_editor_area);
        choose(0);
        click(R.id.setup_btn_right);

        // 4 racket from the master racket list: maker, then a series of one model
        awaitPage(RacketSelectFragment.class);
        await(() -> DataAccessManager.getInstance(context).getDataSummaries() != null);
        click(R.id.racket_registration_spinner_manufacturer);
        choose(0);
        click(R.id.racket_registration_spinner_series);
        choose(0);
        // Maker row 0 and series row 0 give the one model, shown as "A 100 300g".
        assertEquals("A 100 300g", ((TextView) setup.findViewById(R.id.racket_registration_model)).getText().toString());
        click(R.id.setup_btn_right);

        // 5 attach the sensor, 6 a test swing is counted
        awaitPage(SetupActivity.AttachSensorFragment.class);
        click(R.id.setup_btn_right);
        awaitPage(SetupRacketTutorialFragment.class);
        // The swing is sent only once the service reports state 6.
        await(() -> service.getState() == 6);
        // Builds 20 rows of 6 floats: column 2 is 1 in every row except row 15, where it is 20,
        // and column 5 rises by 100 per row, from 0 to 1900.
        float[] samples = new float[20 * 6];
        for (int i = 0; i < 20; i++) {
            samples[i * 6 + 2] = i == 15 ? 20f : 1f;   // impact at row 15
            samples[i * 6 + 5] = 100f * i;
        }
        // The shot is stamped with the current time and carries the sample array through the
        // Athlete shadow.
        ShadowAthlete.swing(new ShadowAthlete.Shot(System.currentTimeMillis(), 100, samples));
        final TextView count = (TextView) setup.findViewById(R.id.setup_live_monitor_shotcount);
        // One swing with a single peak must raise the live monitor's shot count to exactly 1.
        await(() -> count.getText().toString().equals("1"));
        click(R.id.setup_btn_right);

        // 7 pairing in the Bluetooth settings, then the movie and its congratulations
        awaitPage(PairingTutorialFragment.class);
        click(R.id.setup_btn_right);
        Intent settings = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // Result code 0 comes back from the settings, and the wizard then moves on to the pairing
        // movie.
        shadowOf(setup).receiveResult(settings, 0, null);
        awaitPage(PairingMovieFragment.class);
        SurfaceView movie = (SurfaceView) setup.findViewById(R.id.setup_pairing_movie);
        // The test fires every registered surface callback itself on the fake holder and then
        // emits a 320x240 surface change, so the fragment's surface set-up runs.
        for (SurfaceHolder.Callback c : shadowOf(movie).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(movie.getHolder());
        }
        shadowOf(movie).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 240);
        final String congratulations = context.getString(R.string.tutorial_movie_msg);
        // getDialog is checked as well, because a dialog fragment can be found by its tag before
        // its dialog has been created.
        await(() -> {
            Fragment d = setup.getSupportFragmentManager().findFragmentByTag("AriakeDialog");
            return d != null && ((AlertDialogFragment) d).getDialog() != null && congratulations.equals(
                    ((TextView) ((AlertDialogFragment) d).getDialog().findViewById(android.R.id.message)).getText().toString());
        });
        ((AlertDialogFragment) setup.getSupportFragmentManager().findFragmentByTag("AriakeDialog"))
                .getDialog().findViewById(android.R.id.button1).performClick();

        // 8 power-on, 9 done
        awaitPage(SetupPowerOnFragment.class);
        click(R.id.setup_btn_right);
        awaitPage(SetupActivity.SetupCompleteFragment.class);
        click(R.id.setup_btn_done);

        // Done must start HomeActivity; awaitStarted returns the intent that was started.
        Intent home = AppTestUtil.awaitStarted(setup);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        DataAccessManager dam = DataAccessManager.getInstance(context);
        PlayerProfile profile = dam.getProfile();
        assertEquals("Taro", profile.getLastName());
        assertEquals(175f, profile.getHeight(), 0.01f);
        assertEquals(1990, profile.getBirthYear());
        // the racket chosen from the master list is the user's and the paired sensor's
        assertEquals("Y0001", dam.getSensorModels().get(0).getCategory().getModelId());
        // The sensor is looked up by its id, and its notes must hold Y0001, the model id of the
        // one registered racket, written when the paired sensor was ready.
        MatchInfo sensor = dam.getSensorById("SNS0001A2B3C4");
        assertEquals("Y0001", sensor.getNotes());
        // The flag is read with false as its default, so a missing preference fails the test.
        assertTrue(AppPreferences.getBooleanPref(context, AppPreferences.PreferenceKey.PreferencesSetupComplete, false));
    }

    /** "Yes" in the pairing-failed dialog skips pairing: the wizard goes on to its last page. */
    @Test
    public void skippedPairingGoesOnToTheLastPage() throws Exception {
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user1");
        DayOverViewActivityTest.saveProfile(context);   // signed in and saved at steps 1 and 3
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // onSkipPairing is called directly on the activity, without walking the pages or opening a
        // dialog, and must still land on the completion page.
        setup.onSkipPairing();
        awaitPage(SetupActivity.SetupCompleteFragment.class);
    }
}
