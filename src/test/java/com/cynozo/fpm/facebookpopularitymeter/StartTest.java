package com.cynozo.fpm.facebookpopularitymeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void withoutSignedInUserTheLoginStarts() throws Exception {
        final MyTabbedActivity activity = Robolectric.setupActivity(MyTabbedActivity.class);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("com.facebook.FacebookActivity", started[0].getComponent().getClassName());
    }
}
