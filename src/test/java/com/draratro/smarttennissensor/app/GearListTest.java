/*
 * Drives the My rackets and My shoes lists through their own UI. The tests click rows and build
 * any started activity by hand from its recorded intent. They answer dialogs through their buttons
 * and then check both the list rows and DataAccessManager. setUp resets the singletons, stores an
 * account key and makes AsyncTasks run inline, all before any activity is built. Row 0 of either
 * list is the add row, so a list of n items has n + 1 children.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.RacketSelectFragment;
import com.draratro.smarttennissensor.athlete.ShadowAthlete;
import com.draratro.smarttennissensor.data.MediaItem;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A racket is added to and removed from My rackets; shoes are added, renamed and deleted in My shoes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class, shadows = ShadowAthlete.class)
public class GearListTest {
    private Context context;
    /**
     * Fetched after the reset in setUp, so each test holds the fresh instance.
     */
    private DataAccessManager dam;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ((ServiceBoundApplication) context).connect();
        AppTestUtil.resetSingletons();
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.AccountKey, "user-hash");
        // AsyncTask bodies run at once on the caller, so a save has finished when the following
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        dam = DataAccessManager.getInstance(context);
    }

    /**
     * Runs everything queued on the main looper; clicks and dialog buttons post their follow-up
     * work there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row i of a gear list (row 0 is the "add" row). */
    private static View row(android.app.Activity activity, int i) {
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.gear_list_ll);
        // Each child of the list layout wraps its clickable item, so the lookup goes into the
        // child by the gear_item id.
        return rows.getChildAt(i).findViewById(R.id.gear_item);
    }

    private static int rowCount(android.app.Activity activity) {
        return ((LinearLayout) activity.findViewById(R.id.gear_list_ll)).getChildCount();
    }

    private static void clickEdit(android.app.Activity activity) {
        // A fake menu item with id 1 goes to onOptionsItemSelected; the tests press the rows'
        // delete buttons right after it.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        idle();
    }

    private static AlertDialog latestDialog() {
        // ShadowDialog tracks the dialog shown last; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first walk that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Types a name into the shown NoteEditDialog and presses OK. */
    private static void enterName(String name) {
        AlertDialog dialog = latestDialog();
        // The search starts at the window's decor view, so no layout id of the dialog's content is
        // needed.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** "Add a racket", then the maker and series of the master list's one model, then Save. */
    private void addRacket(MyRacketListActivity list) throws Exception {
        row(list, 0).performClick();
        // Robolectric does not start the activity; it records the intent, and the test builds the
        // registration screen from it.
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(RacketRegistrationActivity.class.getName(), add.getComponent().getClassName());
        RacketRegistrationActivity registration = Robolectric.buildActivity(RacketRegistrationActivity.class, add).setup().get();
        // Waits up to 300 rounds of 10 ms for the summaries to be non-null; if they never arrive
        // the loop just ends and the selection below runs anyway.
        for (int i = 0; i < 300 && dam.getDataSummaries() == null; i++) {   // the master racket list download
            idle();
            Thread.sleep(10);
        }
        // One more drain runs work that was posted after the summaries arrived, before the
        // fragment is used.
        idle();
        RacketSelectFragment select = (RacketSelectFragment) registration.getSupportFragmentManager()
                .findFragmentById(R.id.setup_save_cancel_content);
        select.onChoiceSelected(0, 0);
        // The series picker is opened before a choice is made from it.
        registration.findViewById(R.id.racket_registration_spinner_series).performClick();
        select.onChoiceSelected(1, 0);   // a series of one model selects it at once
        registration.findViewById(R.id.setup_save_cancel_btn_save).performClick();
        idle();
    }

    @Test
    public void addsAndRemovesRacket() throws Exception {
        MyRacketListActivity list = Robolectric.buildActivity(MyRacketListActivity.class).setup().get();
        addRacket(list);
        addRacket(list);
        // Each add registers one sensor model, so two adds give two, and the first carries the
        // master list's model id.
        assertEquals(2, dam.getSensorModels().size());
        assertEquals("Y0001", dam.getSensorModels().get(0).getCategory().getModelId());
        // Two racket rows plus the add row.
        assertEquals(3, rowCount(list));
        assertEquals("A 100 300g", ((TextView) row(list, 1).findViewById(R.id.gear_model_name)).getText().toString());

        clickEdit(list);
        // Delete asks for confirmation, which the positive button gives below.
        row(list, 1).findViewById(R.id.delete_button).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, dam.getSensorModels().size());
        assertEquals(2, rowCount(list));
    }

    @Test
    public void addsRenamesAndDeletesShoes() {
        MyShoesListActivity list = Robolectric.buildActivity(MyShoesListActivity.class).setup().get();
        // The add row opens the name dialog; entering a name creates the first shoe.
        row(list, 0).performClick();
        idle();
        enterName("Court Runner");
        // Row 1 is now that shoe, and clicking it opens the same dialog for a rename.
        row(list, 1).performClick();
        idle();
        enterName("Clay Runner");
        List<MediaItem> shoes = dam.getOptions();
        // The rename changed the one shoe rather than adding a second.
        assertEquals(1, shoes.size());
        assertEquals("Clay Runner", shoes.get(0).getName());

        clickEdit(list);
        row(list, 1).findViewById(R.id.delete_button).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dam.getOptions().size());
    }

    @Test
    public void addAfterCancelledRenameAddsAnotherShoe() {
        MyShoesListActivity list = Robolectric.buildActivity(MyShoesListActivity.class).setup().get();
        row(list, 0).performClick();
        idle();
        enterName("Court Runner");
        row(list, 1).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        row(list, 0).performClick();
        idle();
        enterName("Clay Runner");
        assertEquals(2, dam.getOptions().size());
    }
}
