/*
 * Keeps the ten posts with the most reactions in a process-wide list ordered by Post.compareTo,
 * with the most-reacted post first, alongside a map keyed by post id that blocks duplicates. All
 * fields are static and shared, and getInstance must be called first to create the list.
 * putElement leads to insert, which places the post, trims the eleventh entry, and records
 * rejected or evicted ids in deleted while removing their cached pictures. save writes the map's
 * JSON to SharedPreferences, and load reads it back and rebuilds the order by re-inserting each
 * post.
 */
package com.cynozo.fpm.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.cynozo.fpm.facebookpopularitymeter.MyForegroundService;
import com.cynozo.fpm.facebookpopularitymeter.R;
import com.cynozo.fpm.facebookpopularitymeter.TopPhotosFragment;
import com.cynozo.fpm.facebookpopularitymeter.TopReactionsFragment;
import com.cynozo.fpm.utilities.BitMapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPosts {
    private static final int TOP_POST_ARRAY_LENGTH = 10;
    /**
     * Highest reaction count first; it holds at most TOP_POST_ARRAY_LENGTH posts after each insert
     * and is null before getInstance.
     */
    private static List<Post> postsList;
    private static TopPosts instance = null;
    /**
     * Id set of posts that were rejected or pushed out of the top ten; the values are always null.
     */
    private static HashMap<String, Void> deleted = new HashMap<String, Void>();
    private static HashMap<String, Post> postsMap = new HashMap<>();

    /**
     * The first call replaces the list and map with empty ones; later calls leave them alone.
     */
    public static TopPosts getInstance() {
        if (instance != null)
            return instance;
        else {
            instance = new TopPosts();
            postsList = new ArrayList<>();
            postsMap = new HashMap<>();
            return instance;
        }
    }

    /**
     * An id already present in postsMap is skipped, so repeated posts never occupy two slots.
     */
    public void putElement(Post post, Context c) {
        try {
            if (!(postsMap.containsKey(post.getId())))
                insert(c, post.getJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return postsList.size();
    }

    /**
     * Walks back from the tail while the new post has more reactions, keeping the index of the
     * last post it beats. With reactions [80, 20, 5] and a new 20, it does not beat the last
     * entry, 5 is not the case here but 20 is not greater than 20, so when the list is below ten
     * it is appended, and when the list is full it is discarded into deleted.
     */
    private synchronized void insert(Context c, JSONObject obj) throws JSONException {
        int insertionIndex = 0;
        Post p = new Post(obj);

        if (postsList.size() > 0 && p.compareTo(postsList.get(size() - 1)) > 0) {
            for (int index = size() - 1; index >= 0; --index) {
                if (p.compareTo(postsList.get(index)) > 0)
                    insertionIndex = index;
                else
                    break;
            }
        } else if (size() == 0) {
            insertionIndex = 0;
        } else if (postsList.size() == TOP_POST_ARRAY_LENGTH) {
            deleted.put(p.getId(), null);
            BitMapManager.removePictureFromCache(p.getId());
            return;
        } else
            insertionIndex = postsList.size();

        postsList.add(insertionIndex, p);
        postsMap.put(p.getId(), p);

        MyForegroundService.notifyRecyclerViewDinamically(c, TopReactionsFragment.TAG);

        // Size 11 can only occur after a better post entered a full list; index 10 is the weakest
        // post, and it is removed from the list, the map and the picture cache.
        if (size() > TOP_POST_ARRAY_LENGTH) {
            String keyToRemoveFromCache = postsList.get(size() - 1).getId();
            postsList.remove(TOP_POST_ARRAY_LENGTH);
            deleted.put(keyToRemoveFromCache, null);
            postsMap.remove(keyToRemoveFromCache);
            BitMapManager.removePictureFromCache(keyToRemoveFromCache);
        }
    }

    public void save(Context c) {
        JSONArray jsonArray = this.getJSONArray();
        Resources myResources = c.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(myResources.getString(R.string.preferences_top_post), jsonArray.toString());
        editor.apply();
    }

    /**
     * Entries come out in HashMap order, unranked; load re-sorts them through insert.
     */
    public JSONArray getJSONArray() {
        JSONArray ret = new JSONArray();
        for (Map.Entry<String, Post> e : postsMap.entrySet()) {
            ret.put(e.getValue().getJsonObject());
        }
        return ret;
    }

    public static List<Post> getPostsList() {
        return postsList;
    }

    /**
     * Connects the listener under the reactions tag and reloads only when the service is not
     * running for that tag. Each stored post is rebuilt and passed through putElement, so
     * ordering, duplicate checks and the ten-post cap apply exactly as for live data.
     */
    public void load(Context c, MyServiceListener listener) {
        MyForegroundService.connect(TopReactionsFragment.TAG, listener);
        if (!MyForegroundService.isRunning(TopReactionsFragment.TAG)) {
            deleted = new HashMap<>();
            Resources myResources = c.getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            String loadedJSONArr = prefs.getString(myResources.getString(R.string.preferences_top_post), null);

            if (!MyForegroundService.isRunning(TopReactionsFragment.TAG)) {
                postsList.clear();
                postsMap = new HashMap<>();
                if (loadedJSONArr != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(loadedJSONArr);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            Post currP = new Post(jsonArray.getJSONObject(i));
                            this.putElement(currP, c);
                            MyForegroundService.notifyRecyclerViewDinamically(c, TopPhotosFragment.TAG);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Clears the stored preference and the in-memory list and map, leaves deleted untouched, and
     * flags the reactions fragment to refresh.
     */
    public static void clearTopPost(Context c) {
        Resources myResources = c.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(myResources.getString(R.string.preferences_top_post));
        editor.apply();
        if (postsList != null)
            postsList.clear();
        postsMap = new HashMap<>();
        TopReactionsFragment.values_refreshed = true;
    }

    /**
     * Reports whether an id was dropped since the last load; load resets this set.
     */
    public static boolean isInDeletedList(String k) {
        return deleted.containsKey(k);
    }
}
