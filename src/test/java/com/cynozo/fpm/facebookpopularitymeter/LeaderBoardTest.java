package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cynozo.fpm.stubs.SignInStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LeaderBoardTest extends AppTest {

    private MyTabbedActivity openLeaderBoard() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        // Without the stored-score check, the leaderboard could be built before the user's 437576
        // is posted, and the Alex Rivera row would be missing.
        assertTrue(waitFor(() -> graph.storedScore("100001") != null && !PopularityLevelFragment.requesting));
        return activity;
    }

    @Test
    public void listsTheScoresHighestFirstAndBackReturns() throws Exception {
        MyTabbedActivity activity = openLeaderBoard();
        activity.findViewById(R.id.share_button).performClick();
        // The leaderboard loads asynchronously, so the view is read only once it exists and its
        // adapter holds at least one item.
        assertTrue(waitFor(() -> activity.findViewById(R.id.leaderboard_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.leaderboard_recycler_view)).getAdapter().getItemCount() > 0));

        // the friends' scores in stubs/graph-data.json and the user's own, posted by the popularity level screen
        RecyclerView list = TopListsTest.laidOut(activity, R.id.leaderboard_recycler_view);
        // Each row is read as "name score" so the whole order, ties included, is compared in one
        // assertion: Carl Young and Dana Kim both have 455000 and are expected in that order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(TopListsTest.text(list.getChildAt(i), R.id.leaderboard_name) + " " + TopListsTest.text(list.getChildAt(i), R.id.leaderboard_score));
        }
        assertEquals(Arrays.asList("Bea Moreno 612345", "Carl Young 455000", "Dana Kim 455000", "Alex Rivera 437576",
                "Eli Park 301000", "Fay Lopez 98000"), rows);

        activity.onBackPressed();
        // The waitFor result is not asserted here; the next line asserts the same condition so a
        // failure is reported there.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PopularityLevelFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PopularityLevelFragment);
    }

    @Test
    public void failedRequestShowsTheConnectionError() throws Exception {
        MyTabbedActivity activity = openLeaderBoard();
        graph.stop();
        activity.findViewById(R.id.share_button).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(activity.getString(R.string.connection_error_dialog_body),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
