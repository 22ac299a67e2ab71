/*
 * Scans the user's photos page by page on the looper it is given and feeds each one into the
 * shared TopPhotos collection, optionally stopping at photos older than a day limit. The
 * constructor and setDateLimit turn a day count into a cutoff held in static fields, so every
 * handler shares one limit. handleMessage starts a scan only when none is marked running for this
 * tag; each page callback checks the static stop flag, adds the photos and asks requestNextPage
 * for the following page. Every ending path (last page, date cutoff, error or stop) calls
 * lastOperationsBeforeClose.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.cynozo.fpm.structures.Photo;
import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.utilities.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ServiceHandlerTopPhotos extends Handler {

    private MyServiceListener listener;
    private MyForegroundService serviceInstance;
    private static String TAG = TopPhotosFragment.TAG;

    private static long dateLimitMillis = 0;
    private static Date dateLimit = new Date();
    /**
     * Set by stopService and read at the start of each page callback; handleMessage clears it when
     * a new scan starts.
     */
    private static boolean stopServiceAndReset = false;

    //creates an handler
    ServiceHandlerTopPhotos(Looper looper, MyForegroundService ms, MyServiceListener listener) {
        super(looper);
        serviceInstance = ms;
        this.listener = listener;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
        // The preference is stored as a string and parsed; 0 is the default and means no date
        // limit.
        long daysDateLimit = Integer.parseInt(p.getString(ms.getResources().getString(R.string.days_date_limit), "0"));
        // A non-zero limit becomes now minus days*86,400,000 ms, so 30 days puts the cutoff
        // 2,592,000,000 ms before now; the product is a long because daysDateLimit is long.
        if(daysDateLimit == 0)
            dateLimitMillis = 0;
        else
            dateLimitMillis = System.currentTimeMillis() - (daysDateLimit * 24 * 60 * 60 * 1000); //24 hh, 60 min, 60 sec, 1000 ms
        // This replaces the shared Date object, while setDateLimit updates it in place.
        dateLimit = new Date(dateLimitMillis);
    }

    /**
     * Uses the same cutoff formula as the constructor; during a running scan, photos compared
     * after this call use the new value.
     */
    public static void setDateLimit(long days){
        if(days == 0)
            ServiceHandlerTopPhotos.dateLimitMillis = 0;
        else
            ServiceHandlerTopPhotos.dateLimitMillis = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000); //24 hh, 60 min, 60 sec, 1000 ms
        ServiceHandlerTopPhotos.dateLimit.setTime(ServiceHandlerTopPhotos.dateLimitMillis);
        System.out.println(ServiceHandlerTopPhotos.dateLimit);

    }

    public static void stopService(){
        stopServiceAndReset = true;
    }

    //defines how to handle a message
    @Override
    public void handleMessage(Message msg) {

        Context ctx = FacebookSdk.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Read on each message, so a change applies from the next scan.
        boolean includeTagged = prefs.getBoolean(ctx.getResources().getString(R.string.include_tagged), false);


        final Bundle parameters = new Bundle();
        // getting reactions and details of the photos
        parameters.putString("fields","reactions.summary(true),id,tags,place,created_time,link,images");
        // Without type=uploaded the edge also returns photos the user is tagged in.
        if(!includeTagged)
            parameters.putString("type", "uploaded");

        if (!MyForegroundService.isRunning(TAG)) {
            // Clears any earlier stop request, so only a stop issued after this point ends the
            // scan; an ignored message leaves a stop for the running scan in place.
            stopServiceAndReset = false;
            MyForegroundService.setRunning(true, TAG);
            final TopPhotos topPhotos = TopPhotos.getInstance();

            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/photos", new GraphRequest.Callback() {
        /*The callback can cause another request to be executed, such as when the graph path
        request supports paging and there are more results.*/
                @Override
                public void onCompleted(GraphResponse response) {
                    // A stop request takes effect only at the next page boundary; the collected
                    // top photos are cleared and the running mark dropped before closing.
                    if (stopServiceAndReset) {
                        TopPhotos.clearTopPhotos(FacebookSdk.getApplicationContext());
                        MyForegroundService.setRunning(false, TAG);
                        serviceInstance.lastOperationsBeforeClose(TAG);
                        return;
                    }

                    try {
                        JSONObject jObj = response.getJSONObject();
                        if (jObj == null) {
                            // The dialog needs a context obtained through the listener, so without
                            // a listener the scan just closes.
                            if (listener != null)
                                Utils.makeDialog("Connection error", "Connection to server interrupted, " +
                                                "check your internet connection and try again",
                                        listener.onMessageReceived(Utils.GETCONTEXT, 0, false), false);
                            serviceInstance.lastOperationsBeforeClose(TAG);
                            return;
                        }
                        JSONArray responseArr = jObj.getJSONArray("data");
                        if (responseArr != null && responseArr.length() != 0) {
                            for (int i = 0; i < responseArr.length(); i++) {
                                Photo currentPhoto = new Photo(responseArr.getJSONObject(i));
                                // A zero limit skips the date check and keeps every photo.
                                if (dateLimitMillis != 0) {
                                    // photos older than the limit end the scan
                                    if (!currentPhotoDateNewerThanLimit(currentPhoto)) {
                                        // The scan ends at the first photo that is not newer than
                                        // the cutoff; photos earlier in the page are already
                                        // stored and later ones are skipped.
                                        serviceInstance.lastOperationsBeforeClose(TAG);
                                        return;
                                    }
                                }
                                topPhotos.putElement(currentPhoto, FacebookSdk.getApplicationContext());
                            }
                            if (!requestNextPage(response, this, parameters))
                                return;
                        }
                        else {
                            // An empty page still follows the next link if one exists.
                            if (!requestNextPage(response, this, parameters))
                                return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        serviceInstance.lastOperationsBeforeClose(TAG);
                    }
                }
            });
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Prepares the next page request with the callback passed
     */
    private boolean requestNextPage(GraphResponse response, GraphRequest.Callback callback, Bundle parameters){
        // Returns false after closing the service when there is no next page, and true once the
        // next page request has been fired with the same callback and fields.
        GraphRequest newRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
        if (newRequest == null) {
            this.serviceInstance.lastOperationsBeforeClose(TAG);
            return false;
        } else {
            newRequest.setGraphPath("/me/photos");
            newRequest.setCallback(callback);
            newRequest.setParameters(parameters);
            newRequest.executeAsync();
        }
        return true;
    }


    private boolean currentPhotoDateNewerThanLimit(Photo currentPhoto) {
        Date dateCurrentPhoto = currentPhoto.getDate();

        // compareTo > 0 is strict, so a photo dated exactly at the cutoff counts as too old.
        return(dateCurrentPhoto.compareTo(dateLimit) > 0);
    }
}
