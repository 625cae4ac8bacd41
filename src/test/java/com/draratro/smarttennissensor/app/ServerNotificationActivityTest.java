/*
 * Signs in through ServerAccessManager and the sign-in process, then fires the daily alarm that
 * the app's start scheduled. It finds the server-information start command among the started
 * services and delivers it to the running service. It then waits for a posted notification whose
 * text starts with Welcome. Finally it checks that the unread flag is set, that opening the list
 * clears it, and that tapping the single row opens the viewer on notice id 1.
 */
package com.draratro.smarttennissensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.signinprocess.SignInProcessFactory;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.util.EulaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The daily check, armed at the start, downloads the served notices and posts a notification; the list opens one in the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceBoundApplication.class)
public class ServerNotificationActivityTest {

    @Test
    public void dailyCheckNotifiesAndListOpensViewer() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ServiceBoundApplication app = (ServiceBoundApplication) context;
        app.connect();
        ServerAccessManager manager = ServerAccessManager.getInstance(context);
        // The sign-in URL is requested with the app's redirect address before signIn is called;
        // the returned URL is not used.
        manager.getSignInUrl("com.draratro.smarttennissensor://websso");
        SignInInfo info = manager.signIn("account=player1");
        // Runs the sign-in process for the returned info, then a profile is saved and the terms
        // are marked agreed, so the app counts as set up before the alarm fires.
        SignInProcessFactory.create(context, info).execute();
        DayOverViewActivityTest.saveProfile(context);
        EulaUtil.setAgreed(context);

        // the app's start set the first daily alarm; it fires, and the next one is set
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent first = shadowOf(alarms).getNextScheduledAlarm().operation;
        // The first alarm is cancelled before its intent is sent. That way the next scheduled
        // alarm read afterwards can only be one that the firing set, not this one still pending.
        alarms.cancel(first);
        first.send();
        DayOverViewActivityTest.idle();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        Intent check = shadowOf(app).getNextStartedService();
        // Started services are read in order, and entries are skipped until the one whose action
        // is server information.
        while (!"com.draratro.smarttennissensor.service.AriakeService.EXEC_SERVER_INFORMATION".equals(check.getAction())) {
            check = shadowOf(app).getNextStartedService();   // the app's own start comes first
        }
        // The command goes to the controller that connect created, so it runs in the same service
        // instance whose binder the app holds; flags are 0 and startId is 2.
        app.controller.withIntent(check).startCommand(0, 2);
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SensorFwUpdateActivityTest.await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // String.valueOf turns a missing EXTRA_TEXT into the text null, so such a
                // notification is skipped instead of throwing.
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Welcome")) {
                    return true;
                }
            }
            return false;
        });

        assertTrue(AppPreferences.getBooleanPref(context, AppPreferences.PreferenceKey.PreferencesHasUnreadNotification, false));
        ServerNotificationActivity list = Robolectric.buildActivity(ServerNotificationActivity.class).setup().get();
        // Building the list activity clears the unread flag. The default of true makes the check
        // fail if the key were missing instead of false.
        assertFalse(AppPreferences.getBooleanPref(context, AppPreferences.PreferenceKey.PreferencesHasUnreadNotification, true));
        DayOverViewActivityTest.idle();
        ListView items = (ListView) list.findViewById(R.id.server_info_list_ll);
        assertEquals(1, items.getAdapter().getCount());
        // performItemClick with the view of row 0 reaches the list's item listener. The listener
        // starts the viewer with the notice id as a string extra.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("ServerNotificationViewerActivity.extra.id"));
        ServerNotificationViewerActivity viewer = Robolectric.buildActivity(ServerNotificationViewerActivity.class, open).setup().get();
        assertTrue(((TextView) viewer.findViewById(R.id.server_notification_viewer_text)).getText().toString()
                .startsWith("Welcome"));
    }
}
