package com.cynozo.fpm.facebookpopularitymeter;

import android.widget.TextView;

import com.cynozo.fpm.stubs.SignInStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README: mvn -q test -Dtest=StartExample): starts the Graph stand-in, signs
 * in through the sign-in stand-in, opens MyTabbedActivity and prints the popularity level screen
 * once its score shows.
 */
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        SignInStandIn.signIn(graph);
        MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        final TextView score = (TextView) activity.findViewById(R.id.pop_level_score);
        boolean shown = waitFor(() -> score.getText().length() > 0);
        System.out.println(shown ? "Popularity level screen:" : "No score within 20 s; the screen shows:");
        int[] ids = {R.id.pop_level_score, R.id.friends_count_value, R.id.total_posts_value, R.id.photos_count_value,
                R.id.reactions_count_value, R.id.shares_count_value, R.id.friend_name, R.id.friend_likes_count,
                R.id.update_current_process};
        for (int id : ids) {
            System.out.printf("  %-24s %s%n", activity.getResources().getResourceEntryName(id),
                    ((TextView) activity.findViewById(id)).getText());
        }
    }
}
