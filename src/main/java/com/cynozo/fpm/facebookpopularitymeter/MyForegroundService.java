package com.cynozo.fpm.facebookpopularitymeter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.cynozo.fpm.structures.MyServiceListener;
import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.structures.TopPosts;

import java.util.HashMap;

/**
 * Runs the top posts and top photos scans, each on a looper thread of its own, and tells the
 * fragment connected under the scan's tag about every change of its list.
 */
public class MyForegroundService extends Service {

    static final String EXTRA_TAG = "TAG";
    private static final HashMap<String, Boolean> running = new HashMap<>();
    private static final HashMap<String, MyServiceListener> listeners = new HashMap<>();

    public static synchronized boolean isRunning(String tag) {
        return Boolean.TRUE.equals(running.get(tag));
    }

    public static synchronized void setRunning(boolean isRunning, String tag) {
        running.put(tag, isRunning);
    }

    public static synchronized void connect(String tag, MyServiceListener listener) {
        listeners.put(tag, listener);
    }

    private static synchronized MyServiceListener listener(String tag) {
        return listeners.get(tag);
    }

    /**
     * Asks the fragment connected under tag to redraw its list.
     */
    public static void notifyRecyclerViewDinamically(Context c, String tag) {
        MyServiceListener listener = listener(tag);
        if (listener != null) {
            listener.onMessageReceived(c.getString(R.string.POPULATE_TAG), null, false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        HandlerThread thread = new HandlerThread(tag);
        thread.start();
        Handler handler = TopPhotosFragment.TAG.equals(tag)
                ? new ServiceHandlerTopPhotos(thread.getLooper(), this, listener(tag))
                : new ServiceHandlerTopPosts(thread.getLooper(), this, listener(tag));
        handler.sendEmptyMessage(startId);
        return START_NOT_STICKY;
    }

    /**
     * Ends the scan under tag: saves its list, marks it ended, hands the listener its last update
     * and ends the scan's thread; the service stops once no scan runs.
     */
    void lastOperationsBeforeClose(String tag) {
        if (TopPhotosFragment.TAG.equals(tag)) {
            TopPhotos.getInstance().save(this);
        } else {
            TopPosts.getInstance().save(this);
        }
        setRunning(false, tag);
        MyServiceListener listener = listener(tag);
        if (listener != null) {
            listener.onMessageReceived(getString(R.string.POPULATE_TAG), null, true);
        }
        Looper looper = Looper.myLooper();
        if (looper != null && looper != Looper.getMainLooper()) {
            looper.quitSafely();
        }
        if (!isRunning(TopPhotosFragment.TAG) && !isRunning(TopReactionsFragment.TAG)) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
