package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cynozo.fpm.stubs.GraphStandIn;
import com.cynozo.fpm.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        graph = Host.start();
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    @Test
    public void withoutSignedInUserTheLoginStarts() throws Exception {
        final MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        final Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.facebook.FacebookActivity", started[0].getComponent().getClassName());
    }
}
