/*
 * Pages through the signed-in user's posts from the Graph API path "/me/posts" and adds each one
 * to the TopPosts singleton. handleMessage sends the first request, and each response comes back
 * to one callback, which passes itself to requestNextPage so every later page arrives in the same
 * onCompleted. nestCounter and newestDate carry state from page to page and are cleared by
 * resetVariables whenever a run ends. The date limit and the stop flag are static, so setDateLimit
 * and stopService reach whichever handler is running. A run ends when there is no next page, when
 * stopService was called, on an error, or at the first post that fails the date check.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.cynozo.fpm.structures.MyServiceListener;
import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.structures.TopPosts;
import com.cynozo.fpm.utilities.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceHandlerTopPosts extends Handler {

    /**
     * Shares the fragment's tag, so the MyForegroundService running flag checked by
     * TopReactionsFragment.refresh is the one this handler sets.
     */
    private String TAG = TopReactionsFragment.TAG;
    /**
     * Only its zero test matters: it is zero only until the first page that holds posts.
     */
    private int nestCounter;
    /**
     * Date of the first post on the first non-empty page; on a normal end it is written to
     * preferences as the most recent post date.
     */
    private Date newestDate;
    private MyServiceListener listener;
    private MyForegroundService serviceInstance;
    /**
     * Zero means no day limit; otherwise it is the cutoff in epoch milliseconds.
     */
    private static long dateLimitMillis = 0;
    private static Date dateLimit = new Date();
    /**
     * Read once per page response, so a stop takes effect only when the next page arrives.
     */
    private static boolean stopServiceAndReset;


    ServiceHandlerTopPosts(Looper looper, MyForegroundService service, MyServiceListener listener) {
        super(looper);
        this.nestCounter = 0;
        this.serviceInstance = service;
        this.listener = listener;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        // The preference holds a string, so it is parsed here; the default "0" means no limit, and
        // a non-numeric value throws NumberFormatException.
        long daysDateLimit = Integer.parseInt(prefs.getString(service.getResources().getString(R.string.days_date_limit),"0"));
        if (daysDateLimit == 0) {dateLimitMillis = 0;}
        else {
            // daysDateLimit is a long, so the product is computed in long and does not overflow;
            // for 7 days it is 24*7*60*60*1000 = 604,800,000 ms before now.
            dateLimitMillis = System.currentTimeMillis()
                    - 24 * daysDateLimit * 60 * 60 * 1000;
        }
        // When there is no limit this sets the epoch, but dateLimit is only compared when
        // dateLimitMillis is nonzero.
        dateLimit.setTime(dateLimitMillis);
        System.out.println(dateLimit);
    }

    /**
     * Only sets the flag; the running callback clears TopPosts, marks the run stopped and closes
     * it at its next page.
     */
    public static void stopService() {
        stopServiceAndReset = true;
    }

    /**
     * Uses the same formula as the constructor but can be called at any time, which moves the
     * cutoff for a run already in progress.
     */
    public static void setDateLimit(long days) {
        if (days == 0) {dateLimitMillis = 0;}
        else {
            dateLimitMillis = System.currentTimeMillis()
                    - 24 * days * 60 * 60 * 1000;
        }
        dateLimit.setTime(dateLimitMillis);
        System.out.println(dateLimit);
    }

    @Override
    public void handleMessage(Message msg) {
        // The same bundle is attached to every next-page request, so each page asks for the same
        // fields.
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "reactions.summary(true),created_time,full_picture,place,message_tags,message,attachments,id, permalink_url");

        // A message that arrives while a run is active is dropped, not queued.
        if (!MyForegroundService.isRunning(TAG))
        {
            // Cleared when a run starts, so a stopService call made before this point does not stop
            // the run started here, and a dropped message does not cancel one for the active run.
            stopServiceAndReset = false;
            MyForegroundService.setRunning(true, TAG);
            final TopPosts topPost = TopPosts.getInstance();
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/posts",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // Checked before the response is parsed, so a stopped run discards the
                            // page it was waiting for.
                            if (stopServiceAndReset) {
                                TopPosts.clearTopPost(FacebookSdk.getApplicationContext());
                                MyForegroundService.setRunning(false, TAG);
                                serviceInstance.lastOperationsBeforeClose(TAG);
                                resetVariables();
                            }
                            else {
                            try {
                                JSONObject json = response.getJSONObject();
                                if (json == null) {
                                    // The dialog needs an Activity, which it gets from the
                                    // listener through the GETCONTEXT tag.
                                    Utils.makeDialog("Connection error", "Connection to server interrupted, check your internet connection and try again", listener.onMessageReceived(Utils.GETCONTEXT, null, false), false);
                                    serviceInstance.lastOperationsBeforeClose(TAG);
                                    resetVariables();
                                } else {
                                    // getJSONArray throws JSONException when "data" is missing;
                                    // the catch at the end handles that.
                                    JSONArray responseArr = json.getJSONArray("data");
                                    if (responseArr == null) {
                                        nestCounter = 0;
                                        newestDate = null;
                                        resetVariables();
                                        MyForegroundService.setRunning(false, TAG);
                                        serviceInstance.lastOperationsBeforeClose(TAG);
                                    }
                                    else {
                                        if (responseArr.length() == 0) {
                                            // An empty page moves on to the next one without
                                            // touching nestCounter, so newestDate still comes from
                                            // the first page that has posts.
                                            if (!requestNextPage(response, this, parameters)) { return; }
                                        }
                                        else {
                                            // Post-increment makes this true only once per run, on
                                            // the first non-empty page.
                                            if (nestCounter++ == 0) {
                                                newestDate = new Post(responseArr.getJSONObject(0)).getDate();
                                            }
                                            for (int i = 0; i < responseArr.length(); i++)
                                            {
                                                Post currentPost = new Post(responseArr.getJSONObject(i));
                                                // With no day limit, only the first post of each
                                                // page is compared with the stored date. With a
                                                // limit, every post is compared with the cutoff and
                                                // the stored date is ignored. Example: with a 7-day
                                                // limit, a post 8 days old ends the run.
                                                if ((i==0 && !currentPostDateNewerThanStored(currentPost) && dateLimitMillis == 0)
                                                        || (dateLimitMillis != 0 && !currentPostDateNewerThanLimit(currentPost)))
                                                {
                                                    // The marker is saved only in no-limit mode, so a
                                                    // limited run never moves the most recent post date.
                                                    if (newestDate != null && dateLimitMillis == 0) { saveMostRecentPostDate(newestDate); }
                                                    resetVariables();
                                                    serviceInstance.lastOperationsBeforeClose(TAG);
                                                    return;
                                                }
                                                // Posts before the one that ended the run are kept,
                                                // so a page can be stored in part.
                                                topPost.putElement(currentPost, FacebookSdk.getApplicationContext());
                                            }
                                            // Passing this callback along makes the next page
                                            // re-enter onCompleted with the same nestCounter and
                                            // newestDate.
                                            if (!requestNextPage(response, this, parameters)) { return; }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                resetVariables();
                                serviceInstance.lastOperationsBeforeClose(TAG);
                            }}

                        }
                    });

            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Returns true after the next page is sent. When there is no next page, it ends the run, saves
     * newestDate even if a day limit is set, and returns false.
     */
    private boolean requestNextPage(GraphResponse response, GraphRequest.Callback callback, Bundle parameters) {
        GraphRequest newRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
        if (newRequest == null) {
            if (newestDate != null) { saveMostRecentPostDate(newestDate); }
            resetVariables();
            serviceInstance.lastOperationsBeforeClose(TAG);
            return false;
        }
        // The path and parameters are set again on the paging request so it matches the first
        // request.
        newRequest.setGraphPath("/me/posts");
        newRequest.setCallback(callback);
        newRequest.setParameters(parameters);
        newRequest.executeAsync();
        return true;
    }

    /**
     * Stored as Date.toString(); currentPostDateNewerThanStored reads it back through
     * Utils.stringToDate.
     */
    private void saveMostRecentPostDate(Date date) {
        Context context = FacebookSdk.getApplicationContext();
        Resources myResources = context.getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(myResources.getString(R.string.most_recent_post_date), date.toString());
        editor.apply();
    }

    /**
     * Returns true when nothing usable is stored: no top-post list, an unparsable or empty list,
     * no saved date, or a date that fails to parse. Returns false when the post's date is equal to
     * or earlier than the saved date.
     */
    private boolean currentPostDateNewerThanStored(Post currentPost) {
        Date dateCurrentPost = currentPost.getDate();

        Context context = FacebookSdk.getApplicationContext();
        Resources myResources = context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        JSONArray existingValues;
        try {
            String storedString = prefs.getString(myResources.getString(R.string.preferences_top_post), null);
            if (storedString == null) {
                return true;
            }
            existingValues = new JSONArray(storedString);
        } catch (JSONException e) {
            return true;
        }
        if (existingValues == null || existingValues.length() == 0) {
            return true;
        }

        // The stored date is read only when a top-post list exists, so after the list is cleared
        // every post counts as newer and a no-limit run reads the whole feed.
        String recentStoredDate = prefs.getString(myResources.getString(R.string.most_recent_post_date), null);
        if (recentStoredDate != null) {
            Date dateStoredPost = Utils.stringToDate(recentStoredDate);
            // compareTo <= 0 treats a post with exactly the stored date as already seen.
            if (dateStoredPost != null && dateCurrentPost.compareTo(dateStoredPost) <= 0) {
                return false;
            }
        }
        return true;
    }

    private boolean currentPostDateNewerThanLimit(Post currentPost) {
        Date dateCurrentPost = currentPost.getDate();
        // The comparison is strict, so a post created exactly at the cutoff ends the run.
        return dateCurrentPost.compareTo(dateLimit) > 0;
    }

    /**
     * The handler is reused across runs, so these must go back to their starting values before the
     * next message.
     */
    private void resetVariables() {
        nestCounter = 0;
        newestDate = null;
    }
}
