/*
 * Adapts a list of Photo objects to card views showing tagged friends, place, date, reaction count
 * and the image; tapping a card opens the photo's link in a browser. onBindViewHolder stores the
 * bound photo in the holder, and the holder's click listener reads it at tap time.
 */
package com.cynozo.fpm.structures;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynozo.fpm.facebookpopularitymeter.R;
import com.cynozo.fpm.utilities.BitMapManager;
import com.cynozo.fpm.utilities.Utils;

import java.util.List;

public class MyAdapterTopPhotos extends RecyclerView.Adapter<MyAdapterTopPhotos.MyViewHolderTopPhotos> {

    private List<Photo> photosList;
    private Context context;

    /**
     * Looks up the card's views once per inflated card and owns the click handler.
     */
    public static class MyViewHolderTopPhotos extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind, so the single listener set up in the constructor always opens
         * the photo currently shown.
         */
        Photo currentPhoto;
        TextView taggedFriends;
        TextView place;
        TextView created_time;
        TextView numReactions;
        ImageView picture;
        TextView at;
        TextView with;

        MyViewHolderTopPhotos(View v, Context context) {
            super(v);

            taggedFriends = (TextView) v.findViewById(R.id.card_taggedfriends);
            place = (TextView) v.findViewById(R.id.card_place);
            created_time = (TextView) v.findViewById(R.id.card_created_date);
            numReactions = (TextView) v.findViewById(R.id.card_numreactions);
            picture = (ImageView) v.findViewById(R.id.card_picture);
            at = (TextView) v.findViewById(R.id.card_at);
            with = (TextView) v.findViewById(R.id.card_with);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = currentPhoto.getUrl();
                    // A missing or empty link falls back to the user's own profile page.
                    if (url == null || url.equals("")) {
                        url = "http://www.facebook.com/me";
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                }
            });
        }

    }

    public MyAdapterTopPhotos(List<Photo> photos, Context context) {
        // Kept by reference; the adapter reads it on every bind and count.
        this.photosList = photos;
        this.context = context;
    }

    @Override
    public MyViewHolderTopPhotos onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_card_view_photos, parent, false);
        MyViewHolderTopPhotos vh = new MyViewHolderTopPhotos(v, context);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolderTopPhotos holder, int position) {

        Photo currPhoto = photosList.get(position);

        holder.currentPhoto = currPhoto;

        // Rows are recycled, so both branches set visibility: without the VISIBLE branch, a place
        // and "at" label hidden for one photo would stay hidden for the next.
        if (currPhoto.getPlace() == null || currPhoto.getPlace().equals("")) {
            holder.place.setVisibility(View.GONE);
            holder.at.setVisibility(View.GONE);
        } else {
            holder.place.setVisibility(View.VISIBLE);
            holder.at.setVisibility(View.VISIBLE);

            holder.place.setText(currPhoto.getPlace());
        }

        // Same show-or-hide rule for the tagged names and their "with" label.
        if (currPhoto.getTags() == null || currPhoto.getTags().equals("")) {
            holder.taggedFriends.setVisibility(View.GONE);
            holder.with.setVisibility(View.GONE);
        } else {
            holder.taggedFriends.setVisibility(View.VISIBLE);
            holder.with.setVisibility(View.VISIBLE);

            holder.taggedFriends.setText(currPhoto.getTags());
        }

        holder.created_time.setText(Utils.dateToString(currPhoto.getCreated_time()));
        // Shows the count, then a space, then the localized reactions string, e.g. 12 followed by
        // that text.
        holder.numReactions.setText(String.valueOf(currPhoto.getNumReactions()) + " " + context.getResources().getString(R.string.reactions));

        // With no image URL the ImageView is hidden; otherwise it is shown again and handed to
        // BitMapManager with the photo ID and the flags true, false.
        if (currPhoto.getPicture() == null || currPhoto.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);
        } else {
            holder.picture.setVisibility(View.VISIBLE);
            BitMapManager.loadBitmap(holder.picture, currPhoto.getPicture(), currPhoto.getId(), context, true, false);

        }

    }

    @Override
    public int getItemCount() {
        return photosList.size();
    }

}
