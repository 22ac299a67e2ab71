/*
 * Checks how the settings screen changes the top lists. openSettings clicks the settings menu item
 * and builds SettingsActivity from the intent that the click started. scanToTheEnd starts the
 * service the activity asked for and waits until that scan has stopped and its list is saved. The
 * tests set a day limit, which empties both lists and limits the next scans by date, and switch on
 * include_tagged mid-scan, which stops a running photo scan, empties the photos, keeps the posts
 * and makes the next scan read tagged photos.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.structures.TopPosts;
import com.cynozo.fpm.stubs.SignInStandIn;
import com.cynozo.fpm.utilities.Utils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

    /**
     * The app's default shared preferences, read here for the saved-list keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private SettingsActivity openSettings(MyTabbedActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void scanToTheEnd(String tag) throws Exception {
        startNextService(MyForegroundService.class);
        // The tag picks the key: the photos tag waits for preferences_top_photos, any other tag
        // waits for preferences_top_post.
        assertTrue(waitFor(() -> !MyForegroundService.isRunning(tag) && prefs.contains(tag.equals(TopPhotosFragment.TAG)
                ? "preferences_top_photos" : "preferences_top_post")));
    }

    @Test
    public void newDayLimitClearsTheListsAndLimitsTheNextScans() throws Exception {
        SignInStandIn.signIn(graph);
        // FRAGMENT_TO_LOAD chooses the screen the activity opens on.
        prefs.edit().putString("FRAGMENT_TO_LOAD", "topReactionsFragment").apply();
        ActivityController<MyTabbedActivity> controller = Robolectric.buildActivity(MyTabbedActivity.class).setup();
        MyTabbedActivity activity = controller.get();
        scanToTheEnd(TopReactionsFragment.TAG);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scanToTheEnd(TopPhotosFragment.TAG);
        // Before the limit both scans fill their lists to the maximum of 10.
        assertEquals(10, TopPosts.getPostsList().size());
        assertEquals(10, TopPhotos.getPhotosList().size());

        // posts and photos after 2016-12-05 only: 501-503 and 2001-2003 (stubs/graph-data.json)
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - Utils.stringToDate("2016-12-05T00:00:00+0000").getTime());
        // The limit is the number of days from now back to that date, computed at run time so that
        // the same posts and photos fall inside it on any day; the activity is paused first, as
        // when the user leaves it for the settings.
        controller.pause();
        SettingsActivity settings = openSettings(activity);
        ((EditTextPreference) settings.findPreference("days_date_limit")).setText(String.valueOf(days));
        // Changing the limit empties both lists right away and removes the saved posts.
        assertEquals(0, TopPosts.getPostsList().size());
        assertEquals(0, TopPhotos.getPhotosList().size());
        assertFalse(prefs.contains("preferences_top_post"));

        // Resuming starts a new scan for the current tab.
        controller.resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scanToTheEnd(TopPhotosFragment.TAG);
        // Best first by reactions: 2003 (5), 2001 (4), 2002 (2).
        assertEquals(Arrays.asList("2003", "2001", "2002"), TopListsTest.photoIds());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        scanToTheEnd(TopReactionsFragment.TAG);
        // Best first by reactions: 503 (6), 501 (5), 502 (3).
        assertEquals(Arrays.asList("100001_503", "100001_501", "100001_502"), TopListsTest.postIds());
    }

    @Test
    public void taggedPhotosSettingStopsARunningPhotoScanAndKeepsThePosts() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        TopPosts.getInstance().load(activity, null);
        // A stored post with 3 reactions that the photo setting must leave alone.
        TopPosts.getInstance().putElement(new Post(new JSONObject("{id: 'kept', reactions: {summary: {total_count: 3}}}")), activity);

        // a photo scan whose first page waits behind a gate on the scan's thread
        HandlerThread thread = new HandlerThread("scan");
        // The scan runs on its own looper so that the gate below can hold it while the main thread
        // changes the setting.
        thread.start();
        MyForegroundService service = Robolectric.buildService(MyForegroundService.class).create().get();
        ServiceHandlerTopPhotos scan = new ServiceHandlerTopPhotos(thread.getLooper(), service, null);
        CountDownLatch gate = new CountDownLatch(1);
        // The gate runnable is queued after the start message, so anything the scan queues
        // afterwards waits until the gate opens.
        scan.sendEmptyMessage(0);
        scan.post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw a checked exception, so an interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });

        ((CheckBoxPreference) openSettings(activity).findPreference("include_tagged")).setChecked(true);
        // The include_tagged box is checked before the gate opens, so the change arrives while the
        // scan is mid-way.
        gate.countDown();
        assertTrue(waitFor(() -> !MyForegroundService.isRunning(TopPhotosFragment.TAG)));
        // Stopping the photo scan empties the photos and leaves the posts list as it was.
        assertEquals(0, TopPhotos.getPhotosList().size());
        assertEquals(Arrays.asList("kept"), TopListsTest.postIds());

        // the next photo scan reads the photos the user is tagged in: 2013 (3 reactions), 2014 (1)
        HandlerThread next = new HandlerThread("tagged");
        // A fresh thread and handler start the next photo scan.
        next.start();
        new ServiceHandlerTopPhotos(next.getLooper(), service, null).sendEmptyMessage(0);
        assertTrue(waitFor(() -> TopPhotos.getPhotosList().size() == 2 && !MyForegroundService.isRunning(TopPhotosFragment.TAG)));
        // Tagged photos by reactions: 2013 (3) before 2014 (1).
        assertEquals(Arrays.asList("2013", "2014"), TopListsTest.photoIds());
    }
}
