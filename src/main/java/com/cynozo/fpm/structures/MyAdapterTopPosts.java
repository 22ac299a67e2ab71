/*
 * Adapts a list of Post objects to ranked cards with a numbered ribbon, message, place, tagged
 * friends, date, reaction count, image and a "you posted" line that names how many photos. Each
 * bind stores the post in its holder for the click listener, sets the ribbon from the list
 * position, and shows or hides every optional part. Tapping a card opens the post's link in a
 * browser.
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

public class MyAdapterTopPosts extends RecyclerView.Adapter<MyAdapterTopPosts.MyViewHolderTopPosts> {

    private List<Post> postsList;
    private Context context;

    public static class MyViewHolderTopPosts extends RecyclerView.ViewHolder {

        /**
         * Set on each bind; the click listener reads it at tap time, so it opens the post
         * currently shown.
         */
        Post currentPost;
        TextView message;
        TextView taggedFriends;
        TextView place;
        TextView created_time;
        TextView numReactions;
        ImageView picture;
        TextView at;
        TextView with;
        TextView youposted;
        ImageView ribbonNumber;

        MyViewHolderTopPosts(View v, Context context) {
            super(v);

            message = (TextView) v.findViewById(R.id.card_message);
            taggedFriends = (TextView) v.findViewById(R.id.card_taggedfriends);
            place = (TextView) v.findViewById(R.id.card_place);
            created_time = (TextView) v.findViewById(R.id.card_created_date);
            numReactions = (TextView) v.findViewById(R.id.card_numreactions);
            picture = (ImageView) v.findViewById(R.id.card_picture);
            at = (TextView) v.findViewById(R.id.card_at);
            with = (TextView) v.findViewById(R.id.card_with);
            youposted = (TextView) v.findViewById(R.id.card_youposted);
            
            // Shows the rank badge picked by setRibbonNumber.
            ribbonNumber = (ImageView) v.findViewById(R.id.card_ribbon_number);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = currentPost.getUrl();
                    // Falls back to the user's own profile page when the post has no link.
                    if(url == null || url.equals("")){
                        url = "http://www.facebook.com/me";
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                }
            });
        }

    }

    public MyAdapterTopPosts(List<Post> posts, Context context) {
        this.postsList = posts;
        this.context = context;
    }

    @Override
    public MyViewHolderTopPosts onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_card_view_posts, parent, false);
        MyViewHolderTopPosts vh = new MyViewHolderTopPosts(v, context);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolderTopPosts holder, int position) {

        Post currPost = postsList.get(position);
        holder.currentPost = currPost;
        // Rebuilt from the base resource on each bind, so photo counts from an earlier post never
        // carry over.
        String youPosted = context.getResources().getString(R.string.you_posted);
        
        // Position 0 is the first card, so list order is the ranking shown.
        setRibbonNumber(position, holder.ribbonNumber);
        
        // Each optional field is hidden when null or empty and made visible again otherwise,
        // because a recycled card may have been hidden for an earlier post.
        if (currPost.getMessage() == null || currPost.getMessage().equals("")) {
            holder.message.setVisibility(View.GONE);
        } else {
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(currPost.getMessage());
            
        }

        // The "at" label goes with the place and shares its visibility.
        if (currPost.getPlace() == null || currPost.getPlace().equals("")) {
            holder.place.setVisibility(View.GONE);
            holder.at.setVisibility(View.GONE);
        } else {
            holder.place.setVisibility(View.VISIBLE);
            holder.at.setVisibility(View.VISIBLE);

            holder.place.setText(currPost.getPlace());
        }

        // Tagged names and the "with" label share one visibility rule.
        if (currPost.getMessage_tags() == null || currPost.getMessage_tags().equals("")) {
            holder.taggedFriends.setVisibility(View.GONE);
            holder.with.setVisibility(View.GONE);
        } else {
            holder.taggedFriends.setVisibility(View.VISIBLE);
            holder.with.setVisibility(View.VISIBLE);

            holder.taggedFriends.setText(currPost.getMessage_tags());
        }

        holder.created_time.setText(Utils.dateToString(currPost.getCreated_time()));
        // The count, a space, then the localized reactions word.
        holder.numReactions.setText(String.valueOf(currPost.getNumReactions()) + " " + context.getResources().getString(R.string.reactions));

        // The photo-count wording is added only when the post has an image; otherwise youposted
        // shows the base text alone.
        if (currPost.getPicture() == null || currPost.getPicture().equals("")) {
            holder.picture.setVisibility(View.GONE);
        } else {
            holder.picture.setVisibility(View.VISIBLE);
            BitMapManager.loadBitmap(holder.picture, currPost.getPicture(), currPost.getId(), context, true, false);
            
            int numPhotos = currPost.getNumberOfPhotos();
            // One photo appends the una and photo strings, 13 or more the alcune and photos
            // strings, and anything else the number itself: 3 appends " 3 " plus the photos
            // string.
            if(numPhotos == 1)youPosted += (context.getString(R.string.una) + context.getResources().getString(R.string.photo));
            else if(numPhotos >= 13)youPosted += (context.getString(R.string.alcune) + context.getResources().getString(R.string.photos));
            else youPosted += (" " + currPost.getNumberOfPhotos() + " " + context.getResources().getString(R.string.photos));
        } 
        
        // Set on every bind, with or without photos, so the text always matches this post.
        holder.youposted.setText(youPosted);
    }

    /**
     * Maps positions 0 to 9 to ribbon images for ranks one to ten; any other position leaves the
     * ImageView's current image unchanged.
     */
    private void setRibbonNumber(int position, ImageView iv) {
        switch (position){
            case 0:
                iv.setImageResource(R.drawable.num_one);
                break;
            case 1:
                iv.setImageResource(R.drawable.num_two);
                break;
            case 2:
                iv.setImageResource(R.drawable.num_three);
                break;
            case 3:
                iv.setImageResource(R.drawable.num_four);
                break;
            case 4:
                iv.setImageResource(R.drawable.number_five);
                break;
            case 5:
                iv.setImageResource(R.drawable.number_six);
                break;
            case 6:
                iv.setImageResource(R.drawable.num_seven);
                break;
            case 7:
                iv.setImageResource(R.drawable.num_eight);
                break;
            case 8:
                iv.setImageResource(R.drawable.num_nine);
                break;
            case 9:
                iv.setImageResource(R.drawable.num_ten);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return postsList.size();
    }

}
