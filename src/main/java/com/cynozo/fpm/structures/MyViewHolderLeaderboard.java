/*
 * Finds a leaderboard row's picture, name and score views once per inflated row;
 * MyAdapterLeaderboard fills them on bind and stores the shown Friend in thisFriend.
 */
package com.cynozo.fpm.structures;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynozo.fpm.facebookpopularitymeter.R;

class MyViewHolderLeaderboard extends RecyclerView.ViewHolder {

    ImageView picture;
    TextView name;
    TextView score;
    Friend thisFriend;

    MyViewHolderLeaderboard(View v, Context c) {
        super(v);
        picture = (ImageView) v.findViewById(R.id.leaderboard_picture);

        name = (TextView) v.findViewById(R.id.leaderboard_name);
        score = (TextView) v.findViewById(R.id.leaderboard_score);
    }

}
