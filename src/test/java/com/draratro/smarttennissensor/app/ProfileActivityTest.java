/*
 * Checks under Robolectric that the profile screen shows a saved profile and that
 * UserInfoEditorActivity either writes an edit to DataAccessManager or withholds it. setUp clears
 * the singletons and stores an account key and a full profile, so each test starts from the same
 * saved record. The tests then drive real views by id, run the main looper after each click so
 * posted work finishes, and read the result back from the data layer.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The profile shows the user's data; an edit made in UserInfoEditorActivity is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class ProfileActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        PlayerProfile p = new PlayerProfile();
        p.setLastName("Taro");
        p.setBirthDate(1990, 0, 1);
        p.setGender(PlayerProfile.GenderType.MALE);
        p.setDominantHand(PlayerProfile.HandPreference.RIGHT_HAND);
        p.setHeight(170f);
        p.setWeight(65f);
        p.setAreaCode("JP-13");
        p.setId(1L);
        DataAccessManager.getInstance(context).saveProfile(p);
    }

    @Test
    public void showsProfileAndSavesEdit() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The nickname view shows the profile's last name, "Taro".
        assertEquals("Taro", ((TextView) profile.findViewById(R.id.profile_user_information_nickname)).getText().toString());

        profile.findViewById(R.id.profile_user_information_area).performClick();
        // The click on the area row must start UserInfoEditorActivity, and its intent is reused to
        // build the editor.
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserInfoEditorActivity.class.getName(), edit.getComponent().getClassName());

        UserInfoEditorActivity editor = Robolectric.buildActivity(UserInfoEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.user_info_editor_nickname)).setText("Hanako");
        editor.findViewById(R.id.setup_save_cancel_btn_save).performClick();
        // Runs the work that the save click posts, so the profile is stored before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Hanako", DataAccessManager.getInstance(context).getProfile().getLastName());
        // Height is left untouched in the editor and stays at 170, so the save keeps the fields it
        // did not change.
        assertEquals(170f, DataAccessManager.getInstance(context).getProfile().getHeight(), 0.01f);
        // A successful save closes the editor.
        assertEquals(true, editor.isFinishing());
    }

    @Test
    public void newCountryWithResidencesIsNotSavedWithoutOne() {
        UserInfoEditorActivity editor = Robolectric.buildActivity(UserInfoEditorActivity.class).setup().get();
        editor.findViewById(R.id.user_info_country_area).performClick();
        // Lets the country dialog's fragment transaction commit so the dialog can be found by tag;
        // the row is then picked by calling its click handler with the USA position as both
        // position and id.
        shadowOf(Looper.getMainLooper()).idle();
        ((SingleChoiceDialogFragment) editor.getSupportFragmentManager().findFragmentByTag(
                "AriakeSingleChoiceDialogFragment")).onItemClick(null, null, Country.USA.ordinal(), Country.USA.ordinal());
        // Save is tried with the new country but with no residence chosen for it.
        editor.findViewById(R.id.setup_save_cancel_btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored area code is still the JP-13 from setUp and the editor stays open, which
        // shows the save was refused.
        assertEquals("JP-13", DataAccessManager.getInstance(context).getProfile().getAreaCode());
        assertEquals(false, editor.isFinishing());
    }
}
