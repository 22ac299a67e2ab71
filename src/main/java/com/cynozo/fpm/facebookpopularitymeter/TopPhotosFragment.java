/*
 * Fragment that lists the TopPhotos entries in a RecyclerView and keeps them in step with the
 * background service. When the view is created it loads the stored photos and starts the service
 * if there are none. The service then reports each inserted index, and the end of the run, through
 * onMessageReceived. Swipe-to-refresh clears the list and restarts the service unless a run for
 * this tag is already going. The adapter and several flags are static, so they are shared by every
 * instance.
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
import com.cynozo.fpm.structures.MyAdapterTopPhotos;
import com.cynozo.fpm.structures.MyServiceListener;
import com.cynozo.fpm.structures.Photo;
import com.cynozo.fpm.structures.TopPhotos;
import com.cynozo.fpm.utilities.Utils;

import java.util.List;

public class TopPhotosFragment extends FragmentWithRecycler implements MyServiceListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "topPhotosFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so refresh and the service callbacks act on the adapter made by the most recent
     * onCreateView.
     */
    private static RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * When it is true at onResume, the fragment forces a full reload and then sets it back to
     * false.
     */
    public static boolean values_refreshed = false;
    /**
     * True from onAttach to onDetach; it gates the UI work in onMessageReceived.
     */
    private static boolean isFragmentReady = false;
    private  ProgressBar progressBar;
    private  ImageView noResults;
    /**
     * True between onResume and onPause.
     */
    public static boolean visible = true;
    /**
     * Null while paused, which makes populateRecyclerView skip adapter notifications until
     * onResume sets it again.
     */
    private Activity fragmentActivity;

    public TopPhotosFragment() {}

    /**
     * Puts the two strings into the arguments bundle under the param keys.
     */
    public static TopPhotosFragment newInstance(String param1, String param2) {
        TopPhotosFragment fragment = new TopPhotosFragment();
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
        View v = inflater.inflate(R.layout.fragment_top_photos, container, false);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Utils.checkAccessToken(accessToken, getActivity(), false);

        TopPhotos tp = TopPhotos.getInstance();
        // Passes this fragment as the listener for the load.
        TopPhotos.getInstance().load(getActivity(), this);
        // The adapter is given the list object that TopPhotos returns, not a copy made here.
        List<Photo> photosList = TopPhotos.getPhotosList();
        noResults = (ImageView) v.findViewById(R.id.no_results_photos);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_photos);
        // A missing or empty store starts a service run and shows the spinner; onMessageReceived
        // hides the spinner when updates arrive.
        if (tp.getJSONArray() == null || tp.size() == 0) {
            ConnectivityAndRequests.startMyService(getActivity(), TopPhotosFragment.TAG, this);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            // This runs before mRecyclerView is assigned below, so it only notifies when a
            // recycler view from an earlier view of this instance is still set.
            populateRecyclerView(null);
        }
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view_photos);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MyAdapterTopPhotos(photosList, getActivity());
        mRecyclerView.setAdapter(mAdapter);

        Resources myResources = getActivity().getResources();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Records the photos screen under FRAGMENT_TO_LOAD in default preferences.
        editor.putString(myResources.getString(R.string.FRAGMENT_TO_LOAD), myResources.getString(R.string.FRAGMENT_TOP_PHOTOS));
        editor.apply();
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * Toasts if a run for this tag is active; otherwise clears the stored photos, removes them
     * from the adapter and starts a new run.
     */
    private void refresh() {
        if(MyForegroundService.isRunning(TAG)) {
            Toast.makeText(this.getContext(), "Photos are updating, please wait" , Toast.LENGTH_SHORT).show();
        }
        else {
            // The count is read before clearing so the removal covers the old rows; with 12 items
            // this calls notifyItemRangeRemoved(0, 12).
            int mAdapterSize = mAdapter.getItemCount();
            TopPhotos.clearTopPhotos(getActivity());
            mAdapter.notifyItemRangeRemoved(0, mAdapterSize);
            ConnectivityAndRequests.startMyService(getActivity(), TopPhotosFragment.TAG, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(swipeLayout!= null) {
            swipeLayout.setRefreshing(false);
        }
        // Clearing this stops populateRecyclerView from posting UI work while the fragment is
        // paused.
        fragmentActivity = null;
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so the list reflects what was stored while the fragment was
        // away.
        TopPhotos.getInstance().load(getActivity(), this);
        if (values_refreshed) {
            if (mAdapter != null) { mAdapter.notifyDataSetChanged(); }
            // The adapter is told about the reloaded data before refresh clears it and counts its
            // rows.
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
                    // The spinner is hidden for every non-GETCONTEXT message, even one that
                    // arrives after the activity is gone.
                    progressBar.setVisibility(View.INVISIBLE);
                    if (getActivity() == null) { return; }
                    if (tag.equals(getResources().getString(R.string.POPULATE_TAG))) {
                        if (mRecyclerView != null) {
                            mRecyclerView.getRecycledViewPool().clear();
                            // The index is the position of the newly inserted photo; null means a
                            // full rebind.
                            populateRecyclerView(index);
                            if (mAdapter.getItemCount() > 0) {
                                noResults.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                            }
                            // The last message of a run shows the snackbar, stops the swipe
                            // spinner, and switches to the no-results image if nothing was added.
                            if(last) {
                                Utils.showSnackBar(getActivity().findViewById(R.id.main_content), "Photos Updated Successfully");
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
     * Posts an adapter notification to the activity's UI thread. It does nothing if the recycler
     * view or adapter is missing, or while the fragment is paused.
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
     * The swipe gesture uses the same path as a forced reload from onResume.
     */
    @Override
    public void onRefresh() { refresh(); }

}
