package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynozo.fpm.structures.Photo;
import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.structures.TopPosts;
import com.cynozo.fpm.stubs.SignInStandIn;
import com.cynozo.fpm.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopListsTest extends AppTest {

    /*
     * stubs/graph-data.json by reactions, ties in the order Graph gives them (newest first):
     * posts 503 and 507 have 6, 501 and 513 5, 505 and 512 4, 502 and 509 3, 506 and 510 2;
     * 504 and 511 (1) and 508 (0) fall out. Uploaded photos 2006 has 6, 2003 and 2012 5, 2001
     * and 2009 4, 2005 and 2011 3, 2002 and 2008 2, 2004 1; 2010 (1, later) and 2007 (0) fall out.
     */
    static final List<String> TOP_POSTS = Arrays.asList("100001_503", "100001_507", "100001_501", "100001_513",
            "100001_505", "100001_512", "100001_502", "100001_509", "100001_506", "100001_510");
    /**
     * Uploaded photos in the expected order.
     */
    static final List<String> TOP_PHOTOS = Arrays.asList("2006", "2003", "2012", "2001", "2009", "2005", "2011",
            "2002", "2008", "2004");

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Opens the app on the given screen and runs the scan it starts to its end.
     */
    MyTabbedActivity openAndScan(int screen) throws Exception {
        // The screen argument is a string resource id, and its text is the value the activity
        // reads from FRAGMENT_TO_LOAD.
        prefs.edit().putString("FRAGMENT_TO_LOAD", RuntimeEnvironment.getApplication().getString(screen)).apply();
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        startNextService(MyForegroundService.class);
        // The snackbar only appears when the scan ends, so it also marks the end of the scan.
        assertTrue(waitFor(() -> snackbar(activity) != null));
        return activity;
    }

    /**
     * Null while no snackbar view exists.
     */
    static String snackbar(MyTabbedActivity activity) {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Ids in the list's current order.
     */
    static List<String> postIds() {
        List<String> ids = new ArrayList<>();
        for (Post post : TopPosts.getPostsList()) {
            ids.add(post.getId());
        }
        return ids;
    }

    static List<String> photoIds() {
        List<String> ids = new ArrayList<>();
        for (Photo photo : TopPhotos.getPhotosList()) {
            ids.add(photo.getId());
        }
        return ids;
    }

    static RecyclerView laidOut(MyTabbedActivity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // An exact 1080 by 20000 size gives room for every row, so getChildAt reaches all ten
        // cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    static String text(View card, int id) {
        TextView view = (TextView) card.findViewById(id);
        // Returns null for a view that is not VISIBLE, so hidden card fields are checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void topPostsShowTheTenMostReactedBestFirstAndComeBackFromStorage() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = openAndScan(R.string.FRAGMENT_TOP_POSTS);

        assertEquals(TOP_POSTS, postIds());
        RecyclerView list = laidOut(activity, R.id.my_recycler_view);
        assertEquals(10, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Road trip album", text(first, R.id.card_message));
        assertEquals("Time Out Market; Lisbon, Portugal", text(first, R.id.card_place));
        assertEquals("at", text(first, R.id.card_at));
        assertEquals("Bea Moreno", text(first, R.id.card_taggedfriends));
        assertEquals("6 reactions", text(first, R.id.card_numreactions));
        assertEquals("You posted 3 photos", text(first, R.id.card_youposted));
        // The first card shows the "one" ribbon.
        assertEquals(R.drawable.num_one, shadowOf(((ImageView) first.findViewById(R.id.card_ribbon_number)).getDrawable()).getCreatedFromResId());
        View second = list.getChildAt(1);
        assertNull(text(second, R.id.card_with));
        // The youposted text changes by card: "You posted 3 photos" on the first, "some photos" on
        // the second, plain "You posted" on the seventh.
        assertEquals("You posted some photos", text(second, R.id.card_youposted));
        assertEquals("You posted", text(list.getChildAt(6), R.id.card_youposted));
        assertEquals("Posts Updated Successfully", snackbar(activity));

        // the next open shows the stored list, best first (ties in any order), and fetches nothing
        List<Integer> reactions = new ArrayList<>();
        // The reaction counts are recorded by position because ties may come back from storage in
        // another order.
        for (Post post : TopPosts.getPostsList()) {
            reactions.add(post.getNumReactions());
        }
        graph.stop();
        MyTabbedActivity next = Robolectric.setupActivity(MyTabbedActivity.class);
        // A stored list means that no scan service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The ids are compared as a set and the counts by position, so ties may swap but the order
        // by reactions must hold.
        assertEquals(new HashSet<>(TOP_POSTS), new HashSet<>(postIds()));
        for (int i = 0; i < 10; i++) {
            assertEquals(reactions.get(i).intValue(), TopPosts.getPostsList().get(i).getNumReactions());
        }
        assertEquals(10, laidOut(next, R.id.my_recycler_view).getChildCount());
    }

    @Test
    public void topPhotosShowTheTenMostReactedUploadedPhotosBestFirst() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = openAndScan(R.string.FRAGMENT_TOP_PHOTOS);

        assertEquals(TOP_PHOTOS, photoIds());
        RecyclerView list = laidOut(activity, R.id.my_recycler_view_photos);
        View first = list.getChildAt(0);
        assertEquals("Trevi Fountain; Rome, Italy", text(first, R.id.card_place));
        assertEquals("Bea Moreno, Eli Park", text(first, R.id.card_taggedfriends));
        assertEquals("6 reactions", text(first, R.id.card_numreactions));
        // The second photo has no place, so its place field is hidden.
        assertNull(text(list.getChildAt(1), R.id.card_place));
        assertEquals("Photos Updated Successfully", snackbar(activity));
    }

    @Test
    public void tappingACardOpensItsLinkOrTheProfilePage() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = openAndScan(R.string.FRAGMENT_TOP_POSTS);
        RecyclerView list = laidOut(activity, R.id.my_recycler_view);

        list.getChildAt(0).performClick();
        Intent noLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, noLink.getAction());
        // The first card has no link, so it opens the profile page instead.
        assertEquals("http://www.facebook.com/me", noLink.getDataString());
        list.getChildAt(1).performClick();
        // The second card, post 507, opens its own link.
        assertEquals("https://www.facebook.com/100001/posts/507", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshClearsAndFetchesAgainButNotWhileAScanRuns() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = openAndScan(R.string.FRAGMENT_TOP_POSTS);
        SwipeRefreshLayout.OnRefreshListener screen =
                (SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // While the service is marked as running, refresh is refused with a toast and the list
        // keeps its 10 posts.
        MyForegroundService.setRunning(true, TopReactionsFragment.TAG);
        screen.onRefresh();
        assertEquals("Posts are updating, please wait", ShadowToast.getTextOfLatestToast());
        assertEquals(10, TopPosts.getPostsList().size());
        MyForegroundService.setRunning(false, TopReactionsFragment.TAG);

        screen.onRefresh();
        // Once no scan is running, refresh empties the list at once and starts a new scan.
        assertEquals(0, TopPosts.getPostsList().size());
        startNextService(MyForegroundService.class);
        // The scan is complete once the list is saved again.
        assertTrue(waitFor(() -> prefs.contains(activity.getString(R.string.preferences_top_post))));
        assertEquals(TOP_POSTS, postIds());
    }

    @Test
    public void aScanAddsThePostsNewerThanTheSavedDateAndStopsAtTheFirstPageWithoutAny() throws Exception {
        SignInStandIn.signIn(graph);
        Context context = RuntimeEnvironment.getApplication();
        TopPosts.clearTopPost(context);
        // The seed is one saved post and a most-recent date; the scan must add the newer posts to
        // it.
        String saved = "[{\"id\":\"kept\"}]";
        // post 503 is the third newest
        prefs.edit().putString(context.getString(R.string.preferences_top_post), saved)
                .putString(context.getString(R.string.most_recent_post_date), Utils.stringToDate("2016-12-10T18:03:00+0000").toString()).apply();
        TopPosts.getInstance().load(context, null);

        // The service is built directly with the posts tag and started, without an activity.
        Robolectric.buildService(MyForegroundService.class, new Intent(context, MyForegroundService.class)
                .putExtra(MyForegroundService.EXTRA_TAG, TopReactionsFragment.TAG)).create().startCommand(0, 1);
        // The saved value changes from the seed only when the scan saves its result.
        assertTrue(waitFor(() -> !saved.equals(prefs.getString(context.getString(R.string.preferences_top_post), saved))));
        // New posts by reactions, 503 (6), 501 (5), 505 (4), 502 (3), 504 (1), with the seeded
        // post last.
        assertEquals(Arrays.asList("100001_503", "100001_501", "100001_505", "100001_502", "100001_504", "kept"), postIds());
    }

    @Test
    public void aBrokenPageEndsThePostsAndPhotosScans() throws Exception {
        SignInStandIn.signIn(graph);
        // Every answer on both endpoints is broken, yet each scan must still save its list and
        // clear its running flag.
        graph.breakAnswers("me/posts");
        graph.breakAnswers("me/photos");
        prefs.edit().putString("FRAGMENT_TO_LOAD", RuntimeEnvironment.getApplication().getString(R.string.FRAGMENT_TOP_POSTS)).apply();
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        startNextService(MyForegroundService.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting tab 2 opens the photos screen, which asks for a second service run.
        shadowOf(Looper.getMainLooper()).idle();
        startNextService(MyForegroundService.class);

        assertTrue(waitFor(() -> prefs.contains(activity.getString(R.string.preferences_top_post))
                && prefs.contains(activity.getString(R.string.preferences_top_photos))
                && !MyForegroundService.isRunning(TopReactionsFragment.TAG) && !MyForegroundService.isRunning(TopPhotosFragment.TAG)));
    }

    @Test
    public void noPostsShowTheNoResultsImage() throws Exception {
        SignInStandIn.signIn(graph);
        prefs.edit().putString("days_date_limit", "1").apply();
        MyTabbedActivity activity = openAndScan(R.string.FRAGMENT_TOP_POSTS);

        assertEquals(0, TopPosts.getPostsList().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_results_posts).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_recycler_view).getVisibility());
    }

    @Test
    public void offlineShowsTheConnectionErrorAndStartsNoScan() throws Exception {
        SignInStandIn.signIn(graph);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        prefs.edit().putString("FRAGMENT_TO_LOAD", "topPhotosFragment").apply();
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals(activity.getString(R.string.connection_error_dialog_body),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Offline, the connection error shows and no scan service starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * What TopPosts and TopPhotos share: insertion by reactions, ties after the entries already
     * there, one entry an id, at most 10 with the dropped ids remembered, and a save/load round trip.
     */
    private void checkTopList(Consumer<JSONObject> put, Supplier<List<String>> ids, Predicate<String> deleted,
                              Runnable saveAndLoad) throws Exception {
        // Worked case: the first ten fill the list; "i1" again with 100 is ignored and keeps its
        // place at 9; "low" with 0 is below all ten and is dropped; "top" with 10 goes first and
        // pushes out i3 (1). i0 and i2 tie at 5 and keep their order of arrival.
        int[] reactions = {5, 9, 5, 1, 7, 3, 8, 2, 6, 4};
        for (int i = 0; i < reactions.length; i++) {
            put.accept(item("i" + i, reactions[i]));
        }
        put.accept(item("i1", 100));
        put.accept(item("low", 0));
        put.accept(item("top", 10));

        List<String> expected = Arrays.asList("top", "i1", "i6", "i4", "i8", "i0", "i2", "i9", "i5", "i7");
        assertEquals(expected, ids.get());
        // Dropped ids are remembered: "low" and "i3" are in the deleted list, while i0, still in
        // the list, is not.
        assertTrue(deleted.test("low"));
        assertTrue(deleted.test("i3"));
        assertFalse(deleted.test("i0"));
        saveAndLoad.run();
        // After save and load the same ten ids come back and "top" is still first; ties may change
        // order.
        assertEquals(new HashSet<>(expected), new HashSet<>(ids.get()));
        assertEquals("top", ids.get().get(0));
    }

    /**
     * The same JSON shape for posts and photos: id plus reactions.summary.total_count.
     */
    private static JSONObject item(String id, int reactions) throws JSONException {
        return new JSONObject().put("id", id).put("reactions", new JSONObject().put("summary", new JSONObject().put("total_count", reactions)));
    }

    @Test
    public void topPostsKeepTheTenMostReacted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The list is cleared and loaded from empty storage so it starts with no entries.
        TopPosts.clearTopPost(context);
        TopPosts.getInstance().load(context, null);
        checkTopList(json -> TopPosts.getInstance().putElement(new Post(json), context), TopListsTest::postIds,
                TopPosts::isInDeletedList, () -> {
                    // The round trip goes through the app's own storage.
                    TopPosts.getInstance().save(context);
                    TopPosts.getInstance().load(context, null);
                });
    }

    @Test
    public void topPhotosKeepTheTenMostReacted() throws Exception {
        // The photo list is cleared and loaded from empty storage so the shared checks start from
        // nothing.
        Context context = RuntimeEnvironment.getApplication();
        TopPhotos.clearTopPhotos(context);
        TopPhotos.getInstance().load(context, null);
        // The same checks, through TopPhotos and Photo.
        checkTopList(json -> TopPhotos.getInstance().putElement(new Photo(json), context), TopListsTest::photoIds,
                TopPhotos::isInDeletedList, () -> {
                    TopPhotos.getInstance().save(context);
                    TopPhotos.getInstance().load(context, null);
                });
    }
}
