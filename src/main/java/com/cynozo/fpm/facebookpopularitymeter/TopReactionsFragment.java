/*
 * Fragment that shows the TopPosts list ranked by reactions, fed by the background service that
 * ServiceHandlerTopPosts runs under this fragment's TAG. onCreateView loads the stored posts and
 * starts the service when the store is empty. Progress arrives through onMessageReceived, which
 * notifies the adapter one inserted index at a time and finishes the screen state on the last
 * message. Swipe-to-refresh clears the posts and restarts the service unless a run is already
 * active. The adapter and the state flags are static and shared by all instances.
 */
package com.cynozo.fpm.facebookpopularitymeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.cynozo.fpm.structures.MyAdapterTopPosts;
import com.cynozo.fpm.structures.MyServiceListener;
import com.cynozo.fpm.structures.Post;
import com.cynozo.fpm.structures.TopPosts;
import com.cynozo.fpm.utilities.Utils;

import java.util.List;

public class TopReactionsFragment extends FragmentWithRecycler implements MyServiceListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * ServiceHandlerTopPosts uses this same value as its running key and close tag, so the
     * isRunning check in refresh sees that handler's runs.
     */
    public static final String TAG = "topReactionsFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so callbacks from the service reach the adapter built by the most recent
     * onCreateView.
     */
    private static RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * When it is true at onResume, the fragment clears and refetches the posts, then sets it back
     * to false.
     */
    public static boolean values_refreshed = false;
    /**
     * True from attach until detach; onMessageReceived updates the UI only while it is set.
     */
    private static boolean isFragmentReady = false;
    /**
     * True between onResume and onPause.
     */
    public static boolean visible = true;
    private  ProgressBar progressBar;
    private  ImageView noResults;
    /**
     * Set to null in onPause, so populateRecyclerView posts nothing while the fragment is paused.
     */
    private Activity fragmentActivity;

    public TopReactionsFragment() {}

    /**
     * Puts the two strings into the arguments bundle under the param keys.
     */
    public static TopReactionsFragment newInstance(String param1, String param2) {
        TopReactionsFragment fragment = new TopReactionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fragmentActivity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_reactions, container, false);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Utils.checkAccessToken(accessToken, getActivity(), false);

        TopPosts tp = TopPosts.getInstance();
        // Registers this fragment as the listener while loading the stored posts.
        TopPosts.getInstance().load(getActivity(), this);
        // The adapter below is built on this list as returned by TopPosts, so it shows entries as
        // they are put into it.
        List<Post> postsList = TopPosts.getPostsList();
        noResults = (ImageView) v.findViewById(R.id.no_results_posts);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_posts);
        // With no stored posts it starts the service run and shows the spinner; otherwise it shows
        // what is already stored.
        if (tp.getJSONArray() == null || tp.size() == 0) {
            ConnectivityAndRequests.startMyService(getActivity(), TopReactionsFragment.TAG, this);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            // mRecyclerView is assigned only afterwards, so on a first view this returns at its
            // null check.
            populateRecyclerView(null);
        }
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapterTopPosts(postsList, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        Resources myResources = getActivity().getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Stores the posts screen under the FRAGMENT_TO_LOAD preference key.
        editor.putString(myResources.getString(R.string.FRAGMENT_TO_LOAD), myResources.getString(R.string.FRAGMENT_TOP_POSTS));
        editor.apply();
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * While a run is active it only toasts, so an in-progress fetch is never cleared; otherwise it
     * empties the store and starts a fresh run.
     */
    private void refresh() {
        if(MyForegroundService.isRunning(TAG)) {
            // Uses the application context, so the toast does not depend on this fragment still
            // being attached.
            Toast.makeText(FacebookSdk.getApplicationContext(), "Posts are updating, please wait" , Toast.LENGTH_SHORT).show();
        }
        else {
            // Read before clearTopPost; for 20 rows the adapter is told that positions 0 to 19
            // were removed.
            int mAdapterSize = mAdapter.getItemCount();
            TopPosts.clearTopPost(getActivity());
            mAdapter.notifyItemRangeRemoved(0, mAdapterSize);
            ConnectivityAndRequests.startMyService(getActivity(), TopReactionsFragment.TAG, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(swipeLayout!= null) {
            swipeLayout.setRefreshing(false);
        }
        // With this null, populateRecyclerView posts nothing until onResume restores it.
        fragmentActivity = null;
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the stored posts before any refresh decision.
        TopPosts.getInstance().load(getActivity(), this);
        if (values_refreshed) {
            // The adapter is resynced with the reloaded list first, so refresh counts the right
            // number of rows to remove.
            if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
            refresh();
            values_refreshed = false;
        }
        this.fragmentActivity = getActivity();
        visible = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isFragmentReady = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isFragmentReady = false;
    }

    @Override
    public Activity onMessageReceived(final String tag, final Integer index, final boolean last) {
        Activity retActivity = null;
        if (tag.equals(Utils.GETCONTEXT)) { retActivity = getActivity(); }
        else if (isFragmentReady) {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden before the activity check, so it is hidden even when
                    // the rest of the update is skipped.
                    progressBar.setVisibility(View.INVISIBLE);
                    if (getActivity() == null) { return; }
                    if (tag.equals(getResources().getString(R.string.POPULATE_TAG))) {
                        if (mRecyclerView != null) {
                            mRecyclerView.getRecycledViewPool().clear();
                            // A non-null index means one post was inserted at that position; null
                            // means rebind everything.
                            populateRecyclerView(index);
                            if (mAdapter.getItemCount() > 0) {
                                noResults.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            }
                            // Sent once at the end of a run: it shows the snackbar, stops the
                            // swipe spinner, and shows the no-results image if the list is still
                            // empty.
                            if (last) {
                                Utils.showSnackBar(getActivity().findViewById(R.id.main_content), "Posts Updated Successfully");
                                if (swipeLayout != null)
                                    swipeLayout.setRefreshing(false);
                                if (mAdapter.getItemCount() == 0) {
                                    noResults.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            });
        }
        return retActivity;
    }

    /**
     * Posts an adapter notification to the host activity's UI thread; it returns early without a
     * recycler view, recycled-view pool or adapter, and posts nothing while the fragment is
     * paused.
     */
    private void populateRecyclerView(final Integer index) {
        if (mRecyclerView == null || mRecyclerView.getRecycledViewPool() == null || mAdapter == null) {
            return;
        }
        try {
            if (fragmentActivity != null) {
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.getRecycledViewPool().clear();
                        if (index != null) { mAdapter.notifyItemInserted(index); }
                        else { mAdapter.notifyDataSetChanged(); }
                    }
                });
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swiping runs the same refresh as a forced reload from onResume.
     */
    @Override
    public void onRefresh() { refresh(); }

}
