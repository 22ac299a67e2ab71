/*
 * Binds a list of Friend objects, in list order, to leaderboard rows showing name, score and a
 * profile picture requested by the friend's ID.
 */
package com.cynozo.fpm.structures;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynozo.fpm.facebookpopularitymeter.R;
import com.cynozo.fpm.utilities.BitMapManager;

import java.util.List;

public class MyAdapterLeaderboard extends RecyclerView.Adapter<MyViewHolderLeaderboard> {

    private List<Friend> friendsList;
    private Context context;

    public MyAdapterLeaderboard(List<Friend> friends, Context context) {
        // The list is kept by reference, so binding and getItemCount follow later changes to it.
        this.friendsList = friends;
        this.context = context;
    }

    @Override
    public MyViewHolderLeaderboard onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_row, parent, false);
        MyViewHolderLeaderboard vh = new MyViewHolderLeaderboard(v, context);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolderLeaderboard holder, int position) {

        Friend currFriend = friendsList.get(position);
        holder.thisFriend = currFriend;

        holder.name.setText(currFriend.getName());
        // Turned into a String first because TextView.setText with an int looks up a string
        // resource instead of showing the number.
        String textScore = "" + currFriend.getScore();
        holder.score.setText(textScore);

        // The picture URL is built from the friend's ID, which is also handed to BitMapManager
        // along with the target view.
        String url = "http://graph.facebook.com/"+currFriend.getID()+"/picture?type=normal";
        BitMapManager.loadBitmap(holder.picture, url, currFriend.getID(), context, false, true);
        
    }

    @Override
    public int getItemCount() {
        return friendsList.size();
    }
}
