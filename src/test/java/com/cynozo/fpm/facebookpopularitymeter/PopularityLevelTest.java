package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.stubs.SignInStandIn;
import com.cynozo.fpm.utilities.BitMapManager;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PopularityLevelTest extends AppTest {

    /*
     * From stubs/graph-data.json: 6 friends; 13 posts with 42 reactions and 11 shares, whose top
     * 10 have 40 reactions; 12 uploaded photos whose top 10 have 35. Each part-score adds 1, so
     * score = round(ln(41 + 36 + 6 / 4 + 1) * 100000). Bea Moreno reacted to 10 posts.
     */
    private static final String SCORE = "437576";

    /**
     * Callers sign in first; the wait ends once the score text is non-empty and no round is
     * running.
     */
    private MyTabbedActivity open() throws Exception {
        final MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        assertTrue(waitFor(() -> text(activity, R.id.pop_level_score).length() > 0 && !PopularityLevelFragment.requesting));
        return activity;
    }

    private static String text(MyTabbedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scoresTheUserPostsTheScoreAndShowsTheStats() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = open();

        // Worked value of SCORE: 41 + 36 + 1.5 + 1 = 79.5, ln 79.5 ≈ 4.375757, and times 100000
        // that rounds to 437576.
        assertEquals(SCORE, text(activity, R.id.pop_level_score));
        assertEquals(Integer.valueOf(SCORE), waitForStoredScore());
        assertEquals("6", text(activity, R.id.friends_count_value));
        assertEquals("13", text(activity, R.id.total_posts_value));
        assertEquals("12", text(activity, R.id.photos_count_value));
        assertEquals("42", text(activity, R.id.reactions_count_value));
        assertEquals("11", text(activity, R.id.shares_count_value));
        assertEquals("Bea Moreno", text(activity, R.id.friend_name));
        assertEquals("10 reactions", text(activity, R.id.friend_likes_count));
        assertEquals(activity.getString(R.string.congratz_), text(activity, R.id.update_current_process));
        // Fill-after keeps the arrow at its end angle once the animation finishes.
        RotateAnimation rest = (RotateAnimation) activity.findViewById(R.id.popularometer_arrow).getAnimation();
        assertTrue(rest.getFillAfter());
        // The end angle is the score times the given factor, converted from radians to degrees,
        // and is read from the animation's private field with a tolerance of 0.01.
        assertEquals(Math.toDegrees(3.1415926535897933e-06 * 437576), (float) ReflectionHelpers.getField(rest, "mToDegrees"), 0.01);

        // swipe to refresh: a new round over the same data gives the same result
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // onRefresh is called on the fragment in the container itself, which implements
        // OnRefreshListener, rather than through a swipe gesture.
        assertTrue(waitFor(() -> !PopularityLevelFragment.requesting));
        assertEquals(SCORE, text(activity, R.id.pop_level_score));
        assertEquals("42", text(activity, R.id.reactions_count_value));
        assertEquals("10 reactions", text(activity, R.id.friend_likes_count));

        // the next open shows the stored stats while it cannot reach the Graph API
        graph.stop();
        MyTabbedActivity next = Robolectric.setupActivity(MyTabbedActivity.class);
        assertEquals("13", text(next, R.id.total_posts_value));
        assertEquals("6", text(next, R.id.friends_count_value));
        assertEquals("Bea Moreno", text(next, R.id.friend_name));
    }

    /**
     * The waitFor result is ignored; if the score is never stored, this returns null and the
     * caller's assertEquals fails.
     */
    private Integer waitForStoredScore() throws Exception {
        waitFor(() -> graph.storedScore("100001") != null);
        return graph.storedScore("100001");
    }

    @Test
    public void keptPostsStaySortedLowestFirstWithTies() throws Exception {
        // postsList is static and shared by every test, so it is emptied before and after.
        PopularityLevelFragment.postsList.clear();
        for (int reactions : new int[] {5, 1, 9, 5, 3}) {
            PopularityLevelFragment.postsList.add(new Post(new JSONObject().put("reactions",
                    new JSONObject().put("summary", new JSONObject().put("total_count", reactions)))));
        }
        int[] kept = new int[5];
        for (int i = 0; i < 5; i++) {
            kept[i] = PopularityLevelFragment.postsList.get(i).getNumReactions();
        }
        // Inserting 5, 1, 9, 5, 3 must read back in ascending order, with the two 5s next to each
        // other.
        assertArrayEquals(new int[] {1, 3, 5, 5, 9}, kept);
        PopularityLevelFragment.postsList.clear();
    }

    @Test
    public void declinedPublishPermissionShowsTheDialogAndAsksAgain() throws Exception {
        // The second list holds the declined permissions, here publish_actions only.
        SignInStandIn.signIn(graph, Arrays.asList("user_friends", "user_posts", "user_photos"),
                Collections.singletonList("publish_actions"));
        MyTabbedActivity activity = open();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, and the login activity does not start until the positive
        // button is clicked.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the click start the login before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
    }

    @Test
    public void failedRequestShowsTheConnectionErrorAndStopsTheSpinner() throws Exception {
        SignInStandIn.signIn(graph);
        graph.stop();
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        assertTrue(waitFor(() -> !PopularityLevelFragment.requesting));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh);
        // Refreshing is turned on by hand so that the test can see the fragment turn it off after
        // the failure.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        assertTrue(waitFor(() -> !PopularityLevelFragment.requesting));

        assertFalse(swipe.isRefreshing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connection_error_dialog_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The failed round leaves the score text empty.
        assertEquals("", text(activity, R.id.pop_level_score));
    }

    @Test
    public void aScreenRecreatedDuringARoundStopsTheCounterOfTheOldOne() throws Exception {
        SignInStandIn.signIn(graph);
        // The 1000 ms delay on me/posts keeps the first round running while the activity is
        // recreated.
        graph.delay("me/posts", 1000);
        ActivityController<MyTabbedActivity> controller = Robolectric.buildActivity(MyTabbedActivity.class).setup();
        PopularityLevelFragment old = (PopularityLevelFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        controller.recreate();
        assertTrue(waitFor(() -> !PopularityLevelFragment.requesting));

        // The old fragment's loadingThread must end within a 2000 ms join even though its screen
        // is gone.
        old.loadingThread.join(2000);
        assertFalse(old.loadingThread.isAlive());
    }

    /**
     * The user leaves the screen while its profile picture is on the way.
     */
    private MyTabbedActivity leaveWhileThePictureLoads() throws Exception {
        SignInStandIn.signIn(graph);
        // The picture is removed from the cache so that it has to be fetched, and the 3000 ms
        // delay keeps it in flight while tab 1 is selected.
        BitMapManager.removePictureFromCache("100001");
        graph.delay("me/picture", 3000);
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Idling the main looper applies the tab switch before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPictureThatComesAfterTheUserLeftIsKept() throws Exception {
        leaveWhileThePictureLoads();
        // The late picture must still end up in the cache for id 100001.
        assertTrue(waitFor(() -> BitMapManager.getBitmapIfInCache("100001") != null));
    }

    @Test
    public void aPictureThatFailsAfterTheUserLeftShowsNoError() throws Exception {
        MyTabbedActivity activity = leaveWhileThePictureLoads();
        graph.stop();
        assertTrue(waitFor(() -> !PopularityLevelFragment.requesting));
        // The failure must not disturb the screen the user moved to.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TopReactionsFragment);
    }
}
