/*
 * Runs a one-shot background check that compares the current friends total with the last stored
 * one and reminds the user when the app has gone unopened for a week. onStartCommand makes sure
 * the Facebook SDK is initialized, then work() starts a thread that fires an asynchronous friends
 * request and, right after issuing it, runs the inactivity check. The friends callback reads
 * summary.total_count, hands it to checkFriendsNumberAndNotify and then stops the service. Both
 * checks keep their state in default shared preferences and report through sendNotification.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that checks the friends count and how long the app has gone unopened,
 * and posts notifications accordingly.
 */
public class QuietService extends Service {

    private static Thread workingThread;
    /**
     * The product is seven days in milliseconds, 604,800,000 ms.
     */
    private long TOO_LONG = 7*24*60*60*1000L;
    private int howManyFriends = 0;

    public QuietService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The SDK must be initialized before work() uses AccessToken and GraphRequest; the check
        // avoids initializing it twice.
        if(!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(getApplicationContext());
        work();
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void work() {
        workingThread = new Thread() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // Without a valid token nothing is requested and the service stops at once.
                    if (accessToken != null && !accessToken.isExpired()) {
                        GraphRequest requestHowManyFriends = GraphRequest.newMyFriendsRequest(
                                accessToken,
                                new GraphRequest.GraphJSONArrayCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONArray jsonArrayFriends,
                                            GraphResponse response) {
                                        try {
                                            JSONObject jObj = response.getJSONObject();
                                            if (jObj != null) {
                                                howManyFriends = jObj.getJSONObject("summary").getInt("total_count");
                                                // Notifications go out only when both the global
                                                // setting and the unfriended setting are on, each
                                                // defaulting to true; the count is stored either
                                                // way.
                                                checkFriendsNumberAndNotify(howManyFriends, (howManyFriends != -1) && notificationsEnabled() && notificationsUnfriendedEnabled());
                                            }
                                        } catch (JSONException e) {
                                        }
                                        // The checks are over, so the service stops.
                                        stopSelf();
                                    }
                                });
                        // executeAsync returns immediately, so checkLongTime below runs before the
                        // friends reply arrives, and the service stops only when that callback
                        // ends.
                        requestHowManyFriends.executeAsync();
                        if(notificationsEnabled())
                            checkLongTime();
                    }
                    else
                        stopSelf();
                }
                catch(Exception e){
                }
            }
        };
        workingThread.start();
    }

    private boolean notificationsUnfriendedEnabled(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        return p.getBoolean(getResources().getString(R.string.key_unfriended_enabled),true);
    }

    private boolean notificationsEnabled(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        return p.getBoolean(getResources().getString(R.string.key_notifications_enabled),true);
    }

    /**
     * Reads the stored count, -1 when none exists; a drop with notify set posts a notification, an
     * equal count returns without writing, and any other count overwrites the stored one. Example:
     * stored 120, new 118, notify true gives a notification from 120 to 118 and stores 118; a
     * first run stores silently because any count is above -1.
     */
    public void checkFriendsNumberAndNotify(int friendsCount , boolean notify) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        int previousFriendsCount = p.getInt(getResources().getString(R.string.friends_count_key), -1);
        if(friendsCount < previousFriendsCount && notify)
            sendNotification(this, true, previousFriendsCount, friendsCount);
        else if(friendsCount == previousFriendsCount)
            return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(getResources().getString(R.string.friends_count_key), friendsCount);
        editor.apply();
    }

    public void checkLongTime(){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no open time was ever stored, so no reminder is sent until one exists.
        long lastTime = p.getLong(getResources().getString(R.string.last_opened), -1);
        Date now = new Date();
        if(lastTime != -1) {
            if (now.getTime() - lastTime >= TOO_LONG) {
                SharedPreferences.Editor editor = p.edit();
                // Resetting the stored time to now makes the next reminder wait another full seven
                // days: a last open eight days ago notifies once, and a run one day later does
                // not.
                editor.putLong(getResources().getString(R.string.last_opened), now.getTime());
                editor.apply();
                sendNotification(this, false, -1, -1);
            }
        }
    }

    private void sendNotification(Context c, boolean unfriended, int previous, int current) {
        NotificationCompat.Builder mBuilder;
        // A fixed id makes each new notification replace the previous one from this service.
        int mNotificationId = 1014;
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(c, MyTabbedActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity at the top of its
        // task instead of stacking a new one.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)  ;
        if(unfriended) {
            String unfriendedMsg = getString(R.string.unfriendedMsg) + previous + getString(R.string.to) + current + " :(";
            String unfriendedMsgShort = getString(R.string.unfriendedMsgShort);
            mBuilder = new NotificationCompat.Builder(c)
                    .setSmallIcon(R.drawable.notinuova)
                    .setContentTitle(getString(R.string.unfriendetected))
                    .setContentText(unfriendedMsgShort)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(unfriendedMsg));
            resultIntent.putExtra("UNFRIENDED",true);
        }
        else {
            String longTimeMsg = getString(R.string.longTimeMsg);
            mBuilder = new NotificationCompat.Builder(c)
                    .setSmallIcon(R.drawable.notinuova)
                    .setContentTitle(getString(R.string.heythere))
                    .setContentText(longTimeMsg);
        }

        // FLAG_CANCEL_CURRENT discards an earlier pending intent for the same request, so the new
        // extras are the ones delivered.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(c, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        // The assignment replaces any flags the builder set; auto-cancel removes the notification
        // when it is tapped, and insistent repeats its sound until the user responds.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        NotificationManager mNotifyMgr =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Issues the notification.
        mNotifyMgr.notify(mNotificationId, notification);
    }
}
