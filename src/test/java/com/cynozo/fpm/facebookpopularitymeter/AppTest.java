package com.cynozo.fpm.facebookpopularitymeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cynozo.fpm.stubs.GraphStandIn;
import com.cynozo.fpm.testing.FacebookSdkReset;
import com.facebook.FacebookSdk;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of the device for the app under Robolectric: points the Facebook SDK at the
 * Graph stand-in, runs the main looper, and starts the services the app asks for. The app keeps
 * its state in static fields, so each test ends once the app is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected GraphStandIn graph;

    @Before
    public void startGraph() throws Exception {
        FacebookSdkReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        graph = GraphStandIn.start();
        FacebookSdk.setFacebookDomain("facebook.com:" + graph.port());
        FacebookSdk.sdkInitialize(app);
    }

    @After
    public void stopGraph() throws Exception {
        waitFor(() -> !PopularityLevelFragment.requesting && !MyForegroundService.isRunning(TopReactionsFragment.TAG)
                && !MyForegroundService.isRunning(TopPhotosFragment.TAG));
        TopReactionsFragment.values_refreshed = false;
        TopPhotosFragment.values_refreshed = false;
        graph.stop();
    }

    /**
     * Runs the main looper until done answers true; false after 20 seconds.
     */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Creates and starts the service of the next intent that the app started a service with.
     */
    public static <T extends Service> T startNextService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
