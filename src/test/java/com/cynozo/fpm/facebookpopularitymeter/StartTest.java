package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.cynozo.fpm.stubs.SignInStandIn;
import com.cynozo.fpm.utilities.BitMapManager;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void withoutSignedInUserTheLoginStartsAndItsSuccessOpensThePopularityLevelOnceTheProfileArrives() throws Exception {
        // A first sign-in on this device: no profile or picture cached, and "me" answers late.
        graph.delay("me", 300);
        // Removing the cached picture makes it a first sign-in, so the picture has to be fetched.
        BitMapManager.removePictureFromCache("100001");
        final MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        // The one-slot array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        final Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.facebook.FacebookActivity", login[0].getComponent().getClassName());
        // Before the login result there is no screen in the container.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));

        // The result is delivered to the activity as if the login activity had returned RESULT_OK.
        shadowOf(activity).receiveResult(login[0], Activity.RESULT_OK, SignInStandIn.loginResult(graph, login[0]));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PopularityLevelFragment);
        assertEquals("100001", AccessToken.getCurrentAccessToken().getUserId());
        // Three tabs once signed in.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertTrue(waitFor(() -> BitMapManager.getBitmapIfInCache("100001") != null));
    }
}
