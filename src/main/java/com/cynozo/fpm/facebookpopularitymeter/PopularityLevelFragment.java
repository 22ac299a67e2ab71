/*
 * Shows the user's popularity score as a number, a swinging dial arrow and stat cards, built from
 * Facebook data and kept in default shared preferences between runs. On creation it asks for
 * publish_actions. onActivityCreated then connects a RequestsExecuterTask, fills the cards from
 * stored values and calls executeRequests. friendCountRequestFinished and onRequestFinished read
 * the static counters and scores. Once all three scores are non-zero, the score is computed,
 * posted to /me/scores, shown and saved, and the round's state is reset. While a round runs, a
 * background thread animates a loading counter and the arrow swings back and forth until its final
 * rotation.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.cynozo.fpm.structures.LikingFriend;
import com.cynozo.fpm.structures.LikingFriendsContainer;
import com.cynozo.fpm.structures.MyCoolCounter;
import com.cynozo.fpm.structures.Photo;
import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.utilities.BitMapManager;
import com.cynozo.fpm.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the swipe refresh listener so a pull starts a round through onRefresh, and passes
 * itself to RequestsExecuterTask.connect.
 */
public class PopularityLevelFragment extends Fragment implements PopRequestFinishedListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView score;
    private TextView loadingCounter;
    private TextView friends_count_value;
    private TextView total_posts_value;
    private TextView total_photos_value;
    private TextView shares_count_value;
    private TextView reactions_count_value;
    private TextView best_friend_likes_count;
    private TextView best_friend_name;
    private TextView textUpdates;
    private ImageView profile_picture;
    private ImageView friend_profile_picture;
    /**
     * Static so the static nested MyRotatingImageView can start the next swing on it; it points at
     * the arrow of the most recently created view.
     */
    private static MyRotatingImageView popularometerArrow;
    /**
     * goingRight is flipped at the end of every swing and gives the direction of the next one;
     * once stopMovingArrow is true, swing ends stop starting new swings.
     */
    private static boolean goingRight = true;
    private static boolean stopMovingArrow = false;
    private SwipeRefreshLayout swipeLayout;

    Thread loadingThread;
    /**
     * Volatile because the loading thread polls it while the UI thread sets it; true ends the loop
     * in startLoadingCounter.
     */
    private volatile boolean stopLoading = false;

    /**
     * Static, so these counters and the scores below outlive any one fragment instance and are
     * shared by all of them.
     */
    static int totalPostsCount;
    static int totalPhotosCount;
    static int totalReactionsCount;
    static int totalSharesCount;
    /**
     * The three scores act as a round's state: executeRequests starts a round only while all are
     * zero, and onRequestFinished finishes it only once all are non-zero, then zeroes them.
     */
    static int top10PostsScore;
    static int top10PhotosScore;
    static int friendsCount;
    static int friendsCountScore;
    static LikingFriendsContainer likingFriendsContainer = new LikingFriendsContainer();
    /**
     * Set when executeRequests starts a round and cleared by onRequestFinished, so a refresh
     * during a round does not start a second task.
     */
    static boolean requesting = false;
    static int counterPost;
    static int counterPhoto;
    static int postPageCounter;
    static int photoPageCounter;
    static final int LIMIT = 10;
    /**
     * Arrow target in degrees, from 0 up to 180.
     */
    private static double degreePosition;

    /**
     * Only add(Post) is overridden: it binary-searches for the insertion point and inserts there,
     * so elements added through it stay in the Post ordering. For example, adding 7 to [2, 5, 9]
     * gives binarySearch -3, ~(-3) = 2, and the list becomes [2, 5, 7, 9]. An equal element gives
     * a non-negative index and the new one goes before it, so duplicates are kept. Other ArrayList
     * insertion methods are not overridden and do not keep the order.
     */
    static List<Post> postsList = new ArrayList<Post>(){
        @Override public boolean add(Post post) {
            int index = Collections.binarySearch(this, post);
            if (index < 0) index = ~index;
            super.add(index, post);
            return true;
        }
    };
    /**
     * Same sorted insertion as postsList, using the Photo ordering.
     */
    static List<Photo> photosList = new ArrayList<Photo>() {
        @Override public boolean add(Photo photo) {
            int index = Collections.binarySearch(this, photo);
            if (index < 0) index = ~index;
            super.add(index, photo);
            return true;
        }
    };

    /**
     * onActivityCreated connects the existing task or creates one, and executeRequests replaces it
     * with a new task for each round.
     */
    private RequestsExecuterTask taskInstance;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    final static String TAG = "popularityLevelFragment";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;


    public PopularityLevelFragment() {}

    /**
     * Puts both strings in the argument Bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static PopularityLevelFragment newInstance(String param1, String param2) {
        PopularityLevelFragment fragment = new PopularityLevelFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Assumes a logged-in user: a null current access token would throw a NullPointerException
        // here.
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();


            // A declined publish_actions first shows a non-cancelable dialog; only pressing Ok
            // asks for it again.
            if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("publish_actions")) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitle(R.string.permission_required);
                dialogBuilder.setMessage(R.string.no_worries);
                dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The callback is registered on a freshly created CallbackManager and its
                        // handlers are empty, so the login result is not acted on in this class.
                        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        });
                        LoginManager.getInstance().logInWithPublishPermissions(
                                PopularityLevelFragment.this,
                                Arrays.asList("publish_actions"));
                    }
                });
                AlertDialog alert = dialogBuilder.create();
                alert.show();

            }
        // Otherwise asks for publish_actions whenever it is missing, because postScore posts to
        // /me/scores.
        else if (!permissions.contains("publish_actions")) {
                LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });
                LoginManager.getInstance().logInWithPublishPermissions(
                        this,
                        Arrays.asList("publish_actions"));
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_popularity_level, container, false);
        score = (TextView) v.findViewById(R.id.pop_level_score);
        loadingCounter = (TextView) v.findViewById(R.id.loading_counter);
        total_posts_value = (TextView) v.findViewById(R.id.total_posts_value);
        textUpdates = (TextView)v.findViewById(R.id.update_current_process);
        shares_count_value = (TextView)v.findViewById(R.id.shares_count_value);
        total_photos_value = (TextView)v.findViewById(R.id.photos_count_value);
        reactions_count_value = (TextView)v.findViewById(R.id.reactions_count_value);
        friends_count_value = (TextView) v.findViewById(R.id.friends_count_value);
        Button leaderBoardButton = (Button) v.findViewById(R.id.share_button);
        best_friend_likes_count = (TextView) v.findViewById(R.id.friend_likes_count);
        best_friend_name = (TextView) v.findViewById(R.id.friend_name);

        // Hands TAG and a new LeaderBoardFragment to the host activity; after onDetach the
        // listener is null and the click does nothing.
        leaderBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = LeaderBoardFragment.newInstance("", "");
                if(mListener != null)
                    mListener.onFragmentInteraction(TAG, fragment);

            }
        });

        profile_picture = (ImageView) v.findViewById(R.id.profile_pitcure);
        friend_profile_picture = (ImageView) v.findViewById(R.id.friend_profile_picture);

        // Overwrites the static arrow reference so swings chained from MyRotatingImageView use
        // this view's arrow.
        popularometerArrow = (MyRotatingImageView) v.findViewById(R.id.popularometer_arrow);

        // Must come after profile_picture is bound, since both the cache path and the request
        // callback load into it.
        setupProfilePicture();
        Resources myResources = getActivity().getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Records this screen under the FRAGMENT_TO_LOAD key in default preferences; apply writes
        // it asynchronously.
        editor.putString(myResources.getString(R.string.FRAGMENT_TO_LOAD), myResources.getString(R.string.FRAGMENT_POP_LEVEL));
        editor.apply();

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);
        // Reconnects this fragment to the existing task, or creates and connects one if none
        // exists.
        if(taskInstance != null) {
            taskInstance.connect(this);
        }
        else {
            taskInstance = new RequestsExecuterTask();
            taskInstance.connect(this);
        }

        // friendsCount is static, so it survives recreation of the fragment. The card is refilled
        // from it when non-zero, before a new round resets it.
        if(friendsCount != 0)
            fillFriendsCountCardViewFields();
        // Stored values go in first so the cards show the last known stats while a new round
        // loads.
        loadStoredStatsValues();
        executeRequests();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Synchronized on this instance. Starts a round only when none is requesting and all three
     * scores are zero; otherwise it only restarts the loading counter and the arrow swing for this
     * view. stopMovingArrow is cleared so the end of each swing starts the next one instead of
     * stopping.
     */
    private synchronized void executeRequests() {
        if(!requesting && friendsCountScore == 0 && top10PostsScore == 0 && top10PhotosScore == 0) {
            requesting = true;
            startMovingArrow();
            stopMovingArrow = false;
            startLoadingCounter();
            taskInstance = new RequestsExecuterTask();
            taskInstance.connect(this);
            // The activity goes to the task; the status text is set only while attached, since
            // getString needs it.
            taskInstance.execute(getActivity());
            if(isAdded()) {
                postTextUpdate(getString(R.string.connecting_fb));
            }
        }
        else {
            startLoadingCounter();
            startMovingArrow();
        }
    }

    /**
     * Shows and stores friendsCount as soon as this is called, ahead of the full result.
     */
    public void friendCountRequestFinished (){
        fillFriendsCountCardViewFields();
    }

    /**
     * May be called after each partial result: only a call that finds all three scores set
     * finishes the round.
     */
    public void onRequestFinished() {
        if (top10PostsScore != 0 && top10PhotosScore != 0 && friendsCountScore != 0) {
            final int scoreInt = getScore(top10PhotosScore, top10PostsScore, friendsCountScore);
            String text = "" + scoreInt;

                if(isAdded())
                    score.setText(text);

            // Stops the loading thread; its last UI post hides the counter and shows the score.
            stopLoadingCounter();
            fillCardViewFields();

            // about pi radians per million points, capped at pi
            double exactRadiansPosition = Math.PI / 1000000 * scoreInt;
            // Example: score 461512 gives 1.4499 rad, about 83.07 degrees; any score of 1000000 or
            // more gives 180 degrees.
            degreePosition =  Math.toDegrees(exactRadiansPosition > Math.PI ? Math.PI : exactRadiansPosition);

            Utils.smoothlyRotateToDegree(popularometerArrow, degreePosition, goingRight);
            // Set after the final rotation is started; see MyRotatingImageView.onAnimationEnd for
            // how the swing then stops.
            stopMovingArrow = true;
            if(isAdded()) {
                postTextUpdate(getString(R.string.congratz_));
            }
            // Zeroing the scores and clearing requesting lets the next executeRequests start a
            // fresh round.
            friendsCountScore = 0;
            top10PhotosScore = 0;
            top10PostsScore = 0;
            requesting = false;

            if(swipeLayout != null)
                swipeLayout.setRefreshing(false);
        }
    }

    public void setRefreshingSwipe(boolean refreshing){
        if(swipeLayout != null)
            swipeLayout.setRefreshing(refreshing);
    }

    /**
     * Can be called off the UI thread: the text change is handed to Utils.runOnUiThread, and
     * nothing is posted once the fragment is detached.
     */
    public void postTextUpdate(final String text) {
        if(isAdded()) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textUpdates.setText(text);
                }
            });
        }
    }


    /**
     * x = photos + posts + friends / 4 in float, then score = round(ln(x + 1) * 100000). Example:
     * 50, 40, 40 give x = 100 and ln(101) * 100000 ≈ 461512. The +1 makes all zeros score 0 rather
     * than an undefined log, and the log keeps growth slow: doubling x to 200 adds only about
     * 69000. Computing the score also posts it.
     */
    private int getScore(final int PHOTOS, final int POSTS, final int FRIENDS){

        final float xValue = (PHOTOS + POSTS + (FRIENDS / 4.f));
        final int score = (int) Math.round(Math.log(xValue + 1) * 100000.0);

        //post to facebook
        postScore(score);

        return score;
    }

    /**
     * Sets the flag the loading thread polls and hides the counter at once; the thread leaves its
     * loop after its current sleep of up to 100 ms.
     */
    private void stopLoadingCounter (){
        stopLoading = true;
        loadingCounter.setVisibility(View.GONE);
    }

    /**
     * Runs a background thread that, about every 100 ms, posts to the UI thread the counter text
     * for the time since its previous step, hiding the score meanwhile. When stopLoading turns
     * true it leaves the loop and restores the score view. Each call starts another thread; all
     * threads of this instance share stopLoading.
     */
    private void startLoadingCounter (){

        stopLoading = false;
        loadingThread = new Thread () {
            @Override
            public void run() {
                final MyCoolCounter mcc = new MyCoolCounter();
                long lastUpdate = System.currentTimeMillis();
                while (!stopLoading){
                    // Covers the previous sleep plus posting, so roughly 100 ms per step; the one
                    // MyCoolCounter instance receives every step.
                    final long elapsed = System.currentTimeMillis() - lastUpdate;
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            score.setVisibility(View.GONE);
                            loadingCounter.setVisibility(View.VISIBLE);
                            loadingCounter.setText(mcc.getValue(elapsed));
                        }
                    });
                    lastUpdate = System.currentTimeMillis();
                    // An interrupt is only printed and does not end the loop; only stopLoading
                    // does.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingCounter.setVisibility(View.GONE);
                        score.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
        loadingThread.start();
    }

    /**
     * Sends the score asynchronously as a POST with a single score parameter; the response is only
     * printed to standard output.
     */
    private void postScore(int score){
        final Bundle params = new Bundle();
        params.putInt("score", score);
        final GraphRequest gr = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/scores",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        System.out.println(response);
                    }
                }
        );
        gr.executeAsync();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the spinner so it is not left running while the fragment is paused.
        if(swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Ends this instance's loading thread; a recreated fragment runs its own.
        stopLoading = true;
    }

    /**
     * Uses the bitmap cached under the profile id when present; otherwise asks the Graph API for
     * the large picture. With redirect false the reply is JSON, and the image URL is read from
     * data.url, then loaded as a round bitmap under the same id. Requires a current Profile.
     */
    private void setupProfilePicture(){

        final String id = Profile.getCurrentProfile().getId();
        final Bitmap tempBm = BitMapManager.getBitmapIfInCache(id);
        if(tempBm != null)
            profile_picture.setImageBitmap(tempBm);
        else {
            Bundle params = new Bundle();
            params.putBoolean("redirect", false);
            params.putString("type", "large");
            final GraphRequest profilePicture = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/picture",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            JSONObject jo = response.getJSONObject();
                            String profileUrl = null;
                            try {
                                // A JSON body means success; a null one is treated as a connection
                                // failure, which shows a dialog and stops the spinner only while
                                // attached.
                                if (jo != null) {
                                    profileUrl = jo.getJSONObject("data").getString("url");
                                    BitMapManager.loadRoundBitmap(profile_picture, profileUrl, id, profile_picture.getContext());

                                } else if (isAdded()) {
                                    Utils.makeDialog(getString(R.string.connection_error),
                                            getString(R.string.connection_error_dialog_body),
                                            getActivity(), false);
                                    if (swipeLayout != null)
                                        swipeLayout.setRefreshing(false);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            profilePicture.executeAsync();
        }
    }


    /**
     * Starts one swing to the right; MyRotatingImageView keeps alternating from there.
     */
    private void startMovingArrow(){
        Utils.rotateImageView(popularometerArrow, true);
    }

    /**
     * Clears the arrow's final-animation flag so the swing can run again, then goes through
     * executeRequests, which starts a round only when none is pending.
     */
    @Override
    public void onRefresh() {
        if(popularometerArrow != null)
            popularometerArrow.reset();
        executeRequests();
    }

    /**
     * Shows the best friend and the totals from the static counters and saves them for
     * loadStoredStatsValues. Best-friend keys are written only when one exists, so earlier stored
     * values stay otherwise.
     */
    private void fillCardViewFields(){
        if(isAdded()) {
            LikingFriend bestFriend = likingFriendsContainer.getBestFriend();
            if(bestFriend != null) {
                // The picture URL is built from the friend id, and the bitmap is cached under that
                // id.
                BitMapManager.loadBitmap(friend_profile_picture,
                        "http://graph.facebook.com/" + bestFriend.getID() + "/picture?type=normal",
                        bestFriend.getID(),
                        getActivity(), false, true);

                best_friend_likes_count.setText(bestFriend.getLikesCount() + getString(R.string._reactions));
                best_friend_name.setText(bestFriend.getName());
            }

            total_posts_value.setText(Integer.toString(totalPostsCount));
            total_photos_value.setText(Integer.toString(totalPhotosCount));
            reactions_count_value.setText(Integer.toString(totalReactionsCount));
            shares_count_value.setText(Integer.toString(totalSharesCount));

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();

            if(editor!= null) {
                if(bestFriend != null) {
                    editor.putString(getString(R.string.keyval_bestfriendid), bestFriend.getID());
                    editor.putInt(getString(R.string.keyval_bestfriendlikescount), bestFriend.getLikesCount());
                    editor.putString(getString(R.string.keyval_bestfriendname), bestFriend.getName());
                }
                editor.putInt(getString(R.string.keyval_totalphotoscount), totalPhotosCount);
                editor.putInt(getString(R.string.keyval_totalpostscount), totalPostsCount);
                editor.putInt(getString(R.string.keyval_totalreactionscount), totalReactionsCount);
                editor.putInt(getString(R.string.keyval_totalsharescount), totalSharesCount);
                editor.apply();
            }
        }
    }

    /**
     * Reads the values saved by fillCardViewFields and fillFriendsCountCardViewFields, with -1 or
     * null meaning never saved, and fills only fields that have a stored value. The locals shadow
     * the static counters of the same names, so the statics are not changed.
     */
    private void loadStoredStatsValues(){

        if(isAdded()) {
            Context context = getActivity();
            Resources res = context.getResources();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int friendsCount = sharedPreferences.getInt(res.getString(R.string.keyval_friendscount), -1);
            String bestFriendID = sharedPreferences.getString(res.getString(R.string.keyval_bestfriendid), null);
            String bestFriendName = sharedPreferences.getString(res.getString(R.string.keyval_bestfriendname), null);
            int bestFriendLikesCount = sharedPreferences.getInt(res.getString(R.string.keyval_bestfriendlikescount), -1);
            int totalPhotosCount = sharedPreferences.getInt(res.getString(R.string.keyval_totalphotoscount), -1);
            int totalPostsCount = sharedPreferences.getInt(res.getString(R.string.keyval_totalpostscount), -1);
            int totalReactionsCount = sharedPreferences.getInt(res.getString(R.string.keyval_totalreactionscount), -1);
            int totalSharesCount = sharedPreferences.getInt(res.getString(R.string.keyval_totalsharescount), -1);

            // The best-friend card needs all three stored values; if any is missing, the card is
            // left as it is.
            if (bestFriendID != null && bestFriendName != null && bestFriendLikesCount != -1) {
                BitMapManager.loadBitmap(friend_profile_picture,
                        "http://graph.facebook.com/" + bestFriendID + "/picture?type=normal",
                        bestFriendID,
                        getActivity(), false, true);

                best_friend_likes_count.setText(bestFriendLikesCount + getString(R.string._reactions));
                best_friend_name.setText(bestFriendName);
            }
            if (friendsCount != -1)
                friends_count_value.setText(Integer.toString(friendsCount));
            if (totalPostsCount != -1)
                total_posts_value.setText(Integer.toString(totalPostsCount));
            if (totalPhotosCount != -1)
                total_photos_value.setText(Integer.toString(totalPhotosCount));
            if (totalReactionsCount != -1)
                reactions_count_value.setText(Integer.toString(totalReactionsCount));
            if (totalSharesCount != -1)
                shares_count_value.setText(Integer.toString(totalSharesCount));
        }
    }

    /**
     * Writes friendsCount under the key that loadStoredStatsValues reads back.
     */
    private void fillFriendsCountCardViewFields(){
        if(isAdded()) {
            friends_count_value.setText(Integer.toString(friendsCount));

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getString(R.string.keyval_friendscount), friendsCount);
            editor.apply();
        }
    }

    /**
     * Arrow view that chains its own rotations: each animation end flips the shared goingRight and
     * starts the next swing on popularometerArrow, giving a back-and-forth motion until
     * stopMovingArrow is set.
     */
    public static class MyRotatingImageView extends android.support.v7.widget.AppCompatImageView {

        /**
         * Marks that the next animation end must neither flip the direction nor start a swing.
         */
        private boolean isFinalAnimation = false;

        public MyRotatingImageView(Context context) {
            super(context);
        }

        public MyRotatingImageView(Context context, AttributeSet attSet) {
            super(context, attSet);
        }

        public MyRotatingImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Called before a new round so a leftover flag does not swallow the first swing's end and
         * stop the swinging after one pass.
         */
        public void reset(){
            isFinalAnimation = false;
        }

        @Override
        protected void onAnimationEnd() {
            super.onAnimationEnd();
            // After stopMovingArrow is set, the first end sets the flag and starts nothing; the
            // end after that clears it without flipping.
            if(isFinalAnimation){
                isFinalAnimation = false;
            }else {
                // Every swing end flips the direction, so the next swing goes the other way.
                goingRight = !goingRight;

                if (!stopMovingArrow)
                    Utils.rotateImageView(popularometerArrow, goingRight);
                else {
                    isFinalAnimation = true;
                }
            }
        }
    }



}
