package com.cynozo.fpm.facebookpopularitymeter;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.cynozo.fpm.structures.Friend;
import com.cynozo.fpm.structures.MyAdapterLeaderboard;
import com.cynozo.fpm.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the scores that the user and their friends posted for this app, highest first.
 */
public class LeaderBoardFragment extends FragmentWithRecycler {

    private final List<Friend> friends = new ArrayList<>();

    public LeaderBoardFragment() {}

    /**
     * The parameters are those of the app's other screens; the leaderboard needs none.
     */
    public static LeaderBoardFragment newInstance(String param1, String param2) {
        return new LeaderBoardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_leader_board, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.leaderboard_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new MyAdapterLeaderboard(friends, getActivity()));
        requestScores();
        return v;
    }

    private void requestScores() {
        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + FacebookSdk.getApplicationId() + "/scores",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        JSONObject json = response.getJSONObject();
                        if (json == null) {
                            Utils.makeDialog(getString(R.string.connection_error),
                                    getString(R.string.connection_error_dialog_body), getActivity(), false);
                            return;
                        }
                        try {
                            friends.clear();
                            JSONArray scores = json.getJSONArray("data");
                            for (int i = 0; i < scores.length(); i++) {
                                JSONObject entry = scores.getJSONObject(i);
                                JSONObject user = entry.getJSONObject("user");
                                friends.add(new Friend(user.getString("id"), user.getString("name"), entry.getInt("score")));
                            }
                            Collections.sort(friends);
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        request.executeAsync();
    }
}
