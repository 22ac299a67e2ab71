/*
 * Keeps the ten best-ranked photos in a process-wide list ordered by Photo.compareTo, with the
 * highest first, plus a map keyed by photo id that rejects duplicates. All state is static, so
 * every instance shares it, and getInstance must run before anything else because it creates the
 * list. putElement funnels into insert, which places a new photo, evicts the eleventh entry, and
 * records rejected or evicted ids in a deleted set while dropping their cached bitmaps. save and
 * load round-trip the collection through SharedPreferences as a JSON array, and load rebuilds the
 * ranking by re-inserting each stored photo.
 */
package com.cynozo.fpm.structures;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.cynozo.fpm.facebookpopularitymeter.MyForegroundService;
import com.cynozo.fpm.facebookpopularitymeter.R;
import com.cynozo.fpm.facebookpopularitymeter.TopPhotosFragment;
import com.cynozo.fpm.utilities.BitMapManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopPhotos {

    private static final int TOP_PHOTOS_ARRAY_LENGTH = 10;
    /**
     * Ranked list with the best photo first; it holds at most TOP_PHOTOS_ARRAY_LENGTH entries
     * after any insert returns, and it is null until getInstance has run.
     */
    private static List<Photo> photosList;
    private static TopPhotos instance = null;
    /**
     * Used as a set of ids that were turned away or pushed out of the top ten; only the keys
     * matter.
     */
    private static HashMap<String, Void> deleted = new HashMap<>();
    private static HashMap<String, Photo> photosMap = new HashMap<>();

    /**
     * The first call also replaces photosMap and creates photosList; later calls return the same
     * object without touching the state.
     */
    public static TopPhotos getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new TopPhotos();
        photosMap = new HashMap<>();
        photosList = new ArrayList<>();
        return instance;

    }

    /**
     * A photo whose id is already in photosMap is ignored, so feeding the same photo twice keeps a
     * single entry.
     */
    public void putElement(Photo photo, Context c) {
        try {
            if (!(photosMap.containsKey(photo.getId()))) {
                insert(c, photo.getJsonObject());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return photosList.size();
    }

    /**
     * Rebuilds a Photo from the JSON and finds its slot. Example with scores [50, 30, 10] and a
     * new 35: it beats 10 (slot 2) and 30 (slot 1), then loses to 50, so it lands at index 1,
     * giving [50, 35, 30, 10]. A photo that does not beat the last entry is appended, or is
     * dropped into deleted when the list already holds ten, so a tie with the last entry goes
     * after it.
     */
    private synchronized void insert(Context c, JSONObject obj) throws JSONException {
        int insertionIndex = 0;
        Photo p = new Photo(obj);

        if (photosList.size() > 0 && p.compareTo(photosList.get(size() - 1)) > 0) {
            int index = size() - 1;
            while (index >= 0) {
                if (p.compareTo(photosList.get(index)) <= 0) {
                    break;
                } else {
                    insertionIndex = index;
                }
                index--;
            }
        } else if (size() == 0) {
            insertionIndex = 0;
        } else if (photosList.size() == TOP_PHOTOS_ARRAY_LENGTH) {
            deleted.put(p.getId(), null);
            BitMapManager.removePictureFromCache(p.getId());
            return;
        } else {
            insertionIndex = photosList.size();
        }
        photosList.add(insertionIndex, p);
        photosMap.put(p.getId(), p);
        MyForegroundService.notifyRecyclerViewDinamically(c, TopPhotosFragment.TAG);

        // Only reached when a full list took a better photo; the entry pushed to index 10 leaves
        // both the list and the map, and its bitmap is evicted.
        if (size() > TOP_PHOTOS_ARRAY_LENGTH) {
            String keyToRemoveFromCache = photosList.get(size() - 1).getId();
            photosList.remove(TOP_PHOTOS_ARRAY_LENGTH);
            deleted.put(keyToRemoveFromCache, null);
            photosMap.remove(keyToRemoveFromCache);
            BitMapManager.removePictureFromCache(keyToRemoveFromCache);
        }
    }

    public void save(Context c) {
        JSONArray jsonArray = this.getJSONArray();
        Resources myResources = c.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(myResources.getString(R.string.preferences_top_photos), jsonArray.toString());
        editor.apply();
    }

    /**
     * The order follows HashMap iteration, not rank; load restores the ranking by re-inserting
     * every element.
     */
    public JSONArray getJSONArray() {
        JSONArray ret = new JSONArray();
        for (Map.Entry<String, Photo> e : photosMap.entrySet()) {
            ret.put(e.getValue().getJsonObject());
        }
        return ret;
    }

    public static List<Photo> getPhotosList() {
        return photosList;
    }

    /**
     * Registers the listener with the foreground service under the photos tag, then reloads from
     * preferences only if the service is not running for that tag. The reload clears the list and
     * map and resets deleted before re-inserting each stored photo through putElement, so
     * duplicates are skipped and the ten-item cap still applies.
     */
    public synchronized void load(Context c, MyServiceListener listener) {

        MyForegroundService.connect(TopPhotosFragment.TAG, listener);
        if (!MyForegroundService.isRunning(TopPhotosFragment.TAG)) {

            deleted = new HashMap<>();
            Resources myResources = c.getApplicationContext().getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            String loadedJSONArr = prefs.getString(myResources.getString(R.string.preferences_top_photos), null);

            if (!MyForegroundService.isRunning(TopPhotosFragment.TAG)) {
                photosList.clear();
                photosMap = new HashMap<>();

                if (loadedJSONArr != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(loadedJSONArr);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            Photo currP = new Photo(jsonArray.getJSONObject(i));
                            putElement(currP, c);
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
     * Removes the stored array and empties memory, but leaves deleted as it is; setting
     * values_refreshed tells the fragment that its data has changed.
     */
    public static void clearTopPhotos(Context c) {
        Resources myResources = c.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(myResources.getString(R.string.preferences_top_photos));
        editor.apply();
        if (photosList != null) {
            photosList.clear();
        }
        photosMap = new HashMap<>();
        TopPhotosFragment.values_refreshed = true;
    }

    public static boolean isInDeletedList(String k) {
        return deleted.containsKey(k);
    }

}
