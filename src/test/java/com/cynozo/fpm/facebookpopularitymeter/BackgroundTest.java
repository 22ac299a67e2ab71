package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynozo.fpm.stubs.SignInStandIn;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundTest extends AppTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Opens the app once, so it schedules its alarm, then signs in as the alarm would find the
     * user later.
     */
    private Intent scheduledCheck() throws Exception {
        Robolectric.setupActivity(MyTabbedActivity.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        SignInStandIn.signIn(graph);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Runs the check that the alarm starts, with friendsBefore stored and the app last opened
     * daysAway days ago, until it has stored the stand-in's 6 friends.
     */
    private List<Notification> runCheck(Intent check, int friendsBefore, long daysAway) throws Exception {
        notifications.cancelAll();
        prefs.edit().putInt("friends_count", friendsBefore)
                .putLong("last_opened", System.currentTimeMillis() - daysAway * DAY).apply();
        Robolectric.buildService(QuietService.class, check).create().startCommand(0, 1);
        ((Thread) ReflectionHelpers.getStaticField(QuietService.class, "workingThread")).join(20000);
        assertTrue(waitFor(() -> prefs.getInt("friends_count", -1) == 6));
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void aDropInFriendsPostsTheUnfriendNotificationThatOpensThePopularityLevel() throws Exception {
        Intent check = scheduledCheck();
        assertEquals(0, runCheck(check, 5, 0).size());

        List<Notification> posted = runCheck(check, 8, 0);
        assertEquals(1, posted.size());
        Notification unfriend = posted.get(0);
        assertEquals("Unfriend detected", shadowOf(unfriend).getContentTitle().toString());
        assertEquals("Your friends went from 8 to 6 :(", shadowOf(unfriend).getBigText().toString());

        Intent tap = shadowOf(unfriend.contentIntent).getSavedIntent();
        assertEquals(MyTabbedActivity.class.getName(), tap.getComponent().getClassName());
        prefs.edit().putString("FRAGMENT_TO_LOAD", "topPhotosFragment").apply();
        MyTabbedActivity opened = Robolectric.buildActivity(MyTabbedActivity.class, tap).setup().get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PopularityLevelFragment);
    }

    @Test
    public void aWeekAwayPostsTheReminderAndStoresNow() throws Exception {
        Intent check = scheduledCheck();
        assertEquals(0, runCheck(check, 6, 6).size());

        List<Notification> posted = runCheck(check, 6, 8);
        assertEquals(1, posted.size());
        assertEquals("Hey there!", shadowOf(posted.get(0)).getContentTitle().toString());
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_opened", 0) < DAY);
    }

    @Test
    public void switchedOffUnfriendNotificationsLeaveOnlyTheReminder() throws Exception {
        Intent check = scheduledCheck();
        prefs.edit().putBoolean("key_unfriended_enabled", false).apply();
        List<Notification> posted = runCheck(check, 8, 8);
        assertEquals(1, posted.size());
        assertEquals("Hey there!", shadowOf(posted.get(0)).getContentTitle().toString());
    }
}
