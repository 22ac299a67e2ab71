/*
 * Gathers the data behind the popularity score: the friends total, the reactions on the user's
 * photos, and the reactions, shares and reactors of the user's posts. All of it is written into
 * static fields of PopularityLevelFragment. doInBackground clears those fields, keeps the activity
 * and its resources, and fires three asynchronous Graph requests, returning before any reply
 * arrives. The photo and post callbacks reissue themselves for each next page and, like the
 * friends callback, call onRequestFinished on the static listener once they finish. A null
 * response shows a connection dialog, resets the shared fields and clears requesting.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.counterPhoto;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.counterPost;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.friendsCount;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.friendsCountScore;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.likingFriendsContainer;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.photoPageCounter;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.photosList;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.postPageCounter;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.postsList;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.requesting;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.top10PhotosScore;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.top10PostsScore;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.totalPhotosCount;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.totalPostsCount;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.totalReactionsCount;
import static com.cynozo.fpm.facebookpopularitymeter.PopularityLevelFragment.totalSharesCount;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.cynozo.fpm.structures.LikingFriend;
import com.cynozo.fpm.structures.Photo;
import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestsExecuterTask extends AsyncTask<Activity, Void, Void>{

    private static RequestsExecuterTask instance = null;
    /**
     * Static, so the listener set through connect is shared by every task instance; connect must
     * be called before execute, since each send method posts progress through it.
     */
    private static PopRequestFinishedListener currentListener;
    private Activity currentActivity;
    private Resources res;

    public void connect(PopRequestFinishedListener listener) {
        currentListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Activity... ctxs) {
        resetVariables();
        currentActivity = ctxs[0];
        // Every callback reads its strings through this field, so it must be set before the
        // requests below are sent.
        res = currentActivity.getResources();
        // The three sends are independent; each executeAsync returns immediately, so replies may
        // arrive in any order.
        sendRequestFriendsCount();
        sendRequestTop10Photos();
        sendRequestTop10Posts();
        return null;
    }

    private void sendRequestFriendsCount(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Utils.checkAccessToken(accessToken, currentActivity, false);
        GraphRequest requestHowManyFriends = GraphRequest.newMyFriendsRequest(
                accessToken,
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArrayFriends, GraphResponse response){
                        try {
                            JSONObject jObj = response.getJSONObject();
                            // A null body means the request failed; the dialog is shown, the
                            // refresh indicator stopped and the shared fields reset so no partial
                            // result remains.
                            if(jObj == null){
                                Utils.makeDialog(res.getString(R.string.connection_error), res.getString(R.string.connection_error_dialog_body), currentActivity, false);
                                currentListener.setRefreshingSwipe(false);
                                resetVariables();
                                requesting = false;
                                return ;
                            }
                            friendsCount = jObj.getJSONObject("summary").getInt("total_count");
                            // A zero total gives a score of 1 and leaves the stored count
                            // untouched; any other total becomes the score and is saved, so 250
                            // friends gives a score of 250.
                            if(friendsCount == 0)
                                friendsCountScore = friendsCount+1;
                            else {
                                friendsCountScore = friendsCount;
                                saveFriendsCount(friendsCount);
                            }
                            currentListener.postTextUpdate(res.getString(R.string.received_friends));
                            // The photo and post callbacks also call onRequestFinished, while
                            // friendCountRequestFinished is called only from here.
                            currentListener.onRequestFinished();
                            currentListener.friendCountRequestFinished();
                        }
                        catch (JSONException e) {
                        }
                    }
                });
        requestHowManyFriends.executeAsync();
        // This runs right after the request is queued and before its reply, so it shows the
        // waiting text.
        currentListener.postTextUpdate(res.getString(R.string.retrieving_info));
    }

    private void sendRequestTop10Photos(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Utils.checkAccessToken(accessToken, currentActivity, false);
        /* load my photos data */
        Bundle parameters = new Bundle();
        // getting reactions of the uploaded photos
        parameters.putString("fields","reactions.summary(true)");
        // type=uploaded limits the edge to photos the user uploaded.
        parameters.putString("type", "uploaded");
        photoPageCounter = 0;
        counterPhoto = 0;

        /*The callback can cause another request to be executed, such as when the graph path
        request supports paging and there are more results.*/
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/photos", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    JSONObject jObj = response.getJSONObject();
                    if(jObj == null) {
                        Utils.makeDialog(res.getString(R.string.connection_error), res.getString(R.string.connection_error_dialog_body), currentActivity, false);
                        resetVariables();
                        requesting = false;
                        currentListener.setRefreshingSwipe(false);
                        return;
                    }
                    JSONArray responseArr = jObj.getJSONArray("data");
                    // Counts every photo on every page, unlike photosList, which keeps only ten.
                    totalPhotosCount+=responseArr.length();
                    if (responseArr != null && responseArr.length() != 0) {
                        for (int i = 0; i < responseArr.length(); i++) {
                            Photo currPhoto = new Photo(responseArr.getJSONObject(i));
                            photosList.add(currPhoto);
                            // Dropping the first entry once the list exceeds ten keeps the last
                            // ten photos received across all pages.
                            if (photosList.size() > 10) {
                                photosList.remove(0);
                            }
                        }
                        // getRequestForPagedResults returns null when the response has no
                        // next-page link, which marks the last page.
                        GraphRequest newRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (newRequest == null) {
                            for(Photo p : photosList) {
                                top10PhotosScore = top10PhotosScore +p.getReactionsNumber();
                            }
                            // The score is the reactions on the kept photos plus one, so it is at
                            // least 1; ten photos with 3 reactions each give 31.
                            top10PhotosScore++;
                            //no next page, so it's the last page
                            currentListener.onRequestFinished();

                        } else {
                            // The paged request is pointed back at the same path, with this
                            // callback and the same fields, so the next page is handled here too.
                            newRequest.setGraphPath("/me/photos");
                            newRequest.setCallback(this);
                            newRequest.setParameters(parameters);
                            newRequest.executeAsync();
                            // The postfix increment shows the current page number and then counts
                            // it, so the first extra page shows 0.
                            currentListener.postTextUpdate(res.getString(R.string.retrieve_reactions)+ photoPageCounter++ +")");
                        }
                    }
                    else{ //responseArr empty
                        // An empty page ends paging the same way as a missing next page, and also
                        // posts a progress line for each kept photo.
                        for(Photo p : photosList) {
                            top10PhotosScore = top10PhotosScore + p.getReactionsNumber();
                            currentListener.postTextUpdate(res.getString(R.string.analisi_foto_numero) + counterPhoto++);
                        }
                        top10PhotosScore++;
                        currentListener.onRequestFinished();
                    }
                }
                catch (JSONException e) {
                }
            }
        });
        request.setParameters(parameters);
        request.executeAsync();
        currentListener.postTextUpdate(res.getString(R.string.retrieve_react_photos));
    }

    private void sendRequestTop10Posts(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Utils.checkAccessToken(accessToken, currentActivity, false);
        Bundle parameters = new Bundle();
        // getting reactions and shares of the posts
        parameters.putString("fields","reactions.limit(20000).summary(true), shares");
        postPageCounter = 0;
        counterPost = 0;

        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/posts", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    JSONObject jObj = response.getJSONObject();
                    if(jObj == null) {
                        Utils.makeDialog(res.getString(R.string.connection_error), res.getString(R.string.connection_error_dialog_body), currentActivity, false);
                        resetVariables();
                        requesting = false;
                        currentListener.setRefreshingSwipe(false);
                        return;
                    }
                    JSONArray responseArr = jObj.getJSONArray("data");
                    if (responseArr != null && responseArr.length()!=0) {
                        // Only non-empty pages add to the post total.
                        totalPostsCount+=responseArr.length();
                        for (int i = 0; i < responseArr.length(); i++) {
                            JSONObject postObj = responseArr.getJSONObject(i);
                            Post post = new Post(postObj);
                            // Shares and reactions are summed over every post, while postsList
                            // keeps just the last ten for the top score.
                            totalSharesCount = totalSharesCount + post.getShares();
                            totalReactionsCount += post.getNumReactions();
                            postsList.add(post);
                            if (postsList.size() > 10) {
                                postsList.remove(0);
                            }
                            try {
                                // A post without reactions data throws here and is caught locally,
                                // so its shares and reactions are still counted and the loop goes
                                // on.
                                JSONArray likingFriendsArray = postObj.getJSONObject("reactions").getJSONArray("data");
                                for (int j = 0; j < likingFriendsArray.length(); j++) {
                                    JSONObject likFrObj = likingFriendsArray.getJSONObject(j);
                                    // Each reactor is passed to the container for every post they
                                    // reacted to.
                                    likingFriendsContainer.add(new LikingFriend(likFrObj.getString("id"), likFrObj.getString("name")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        GraphRequest newRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (newRequest == null) {
                            for(Post p : postsList) {
                                top10PostsScore = top10PostsScore + p.getReactionsNumber();
                            }
                            // Same formula as for photos: the reactions on the kept posts plus
                            // one.
                            top10PostsScore++;
                            //no next page, so it's the last page
                            currentListener.onRequestFinished();
                        } else {
                            newRequest.setGraphPath("/me/posts");
                            newRequest.setCallback(this);
                            newRequest.setParameters(parameters);
                            newRequest.executeAsync();
                            currentListener.postTextUpdate(res.getString(R.string.retrieve_reactions_to_post) + postPageCounter++ +")");
                        }
                    }
                    else{ //responseArr empty
                        for(Post p : postsList) {
                            top10PostsScore = top10PostsScore + p.getReactionsNumber();
                            currentListener.postTextUpdate(res.getString(R.string.analising_post) + counterPost++);
                        }
                        top10PostsScore++;
                        currentListener.onRequestFinished();
                    }
                }
                catch (JSONException e) {
                }
            }
        });
        request.setParameters(parameters);
        request.executeAsync();
        currentListener.postTextUpdate(res.getString(R.string.retrieve_21));
    }

    /**
     * Clears the shared score, counter and total fields, the kept top posts and photos and the
     * reactors container.
     */
    private void resetVariables(){
        // Called before the requests and on every failed reply, so totals never carry over from an
        // earlier run.
        friendsCountScore = 0 ;
        top10PostsScore = 0;
        top10PhotosScore = 0;
        counterPost = 0;
        counterPhoto = 0;
        photoPageCounter = 0;
        postPageCounter = 0;
        totalPostsCount = 0;
        totalPhotosCount = 0;
        totalReactionsCount = 0;
        friendsCount = 0;
        totalSharesCount = 0;
        postsList.clear();
        photosList.clear();
        likingFriendsContainer.clear();
    }

    @Override
    protected void onPostExecute(Void v) {
    }

    /**
     * Writes only when an activity is known and the value differs from the stored one; -1 means
     * nothing has been stored yet.
     */
    public void saveFriendsCount(int fc){
        if(currentActivity != null) {
            Context ctx = currentActivity.getApplicationContext();
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
            int previousFriendsCount = p.getInt(ctx.getResources().getString(R.string.friends_count_key), -1);
            if (fc == previousFriendsCount)
                return;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putInt(ctx.getResources().getString(R.string.friends_count_key), friendsCount);
            editor.apply();
        }
    }
}
