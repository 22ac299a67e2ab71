/*
 * Wraps one post JSON object and copies selected values out of it into fields when it is
 * constructed. Each private ...FromJSON method reads one key, catches a JSONException so that a
 * missing or mistyped key leaves its field at the Java default (null or 0), and returns that
 * field. The raw object is kept so the post can be written back out as JSON, and compareTo orders
 * posts by reaction count, which TopPosts uses to rank them.
 */
package com.cynozo.fpm.structures;

import com.cynozo.fpm.utilities.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Comparable<Post> {

    private String id;
    private String message;
    private String message_tags;
    private String place;
    private Date created_time;
    private String picture;
    private int numReactions;
    private int numOfPhotos;
    private String url;
    private int numOfShares;
    /**
     * The JSON the post was built from; the setters below change only the fields, never this
     * object, so anything serialized from getJsonObject carries the parsed values and not the set
     * ones.
     */
    private JSONObject obj;

    /**
     * Every parse runs here once, and their order does not matter because each one reads only obj
     * and writes only its own field.
     */
    public Post(JSONObject o) {
        this.obj = o;
        this.getDateFromJSON();
        this.getMessageFromJSON();
        this.getMessageTagsFromJSON();
        this.getPlaceFromJSON();
        this.getPictureURLFromJSON();
        this.getReactionsCountFromJSON();
        this.getIdFromJSON();
        this.getNumberOfPhotosFromJSON();
        this.getURLFromJSON();
        this.getSharesFromJSON();
    }

    /**
     * Unlike getNumReactions, this re-reads the count from obj, so it also overwrites any value
     * stored through setNumReactions.
     */
    public int getReactionsNumber() {
        return getReactionsCountFromJSON();
    }

    private String getIdFromJSON() {
        try {
            this.id = (String) this.obj.get("id");
        } catch (JSONException e) {
        }
        return this.id;
    }

    /**
     * The field is zeroed first, so a post with no "shares" object reports 0.
     */
    private int getSharesFromJSON() {
        this.numOfShares = 0;
        try {
            this.numOfShares = this.obj.getJSONObject("shares").getInt("count");
        } catch (JSONException e) {
        }
        return numOfShares;
    }

    public int getShares() {
        return numOfShares;
    }

    private String getMessageFromJSON() {
        try {
            this.message = (String) this.obj.get("message");
        } catch (JSONException e) {
        }
        return this.message;
    }

    private String getURLFromJSON() {
        try {
            this.url = (String) this.obj.get("permalink_url");
        } catch (JSONException e) {
        }
        return url;
    }

    /**
     * Joins each tag's "name" with ", " and no trailing separator: for tag names A and B the
     * result is "A, B". If the array is absent, message_tags stays null rather than becoming an
     * empty string.
     */
    private String getMessageTagsFromJSON() {
        String ret = "";
        try {
            JSONArray arr = this.obj.getJSONArray("message_tags");
            for (int i = 0; i < arr.length(); ++i) {
                ret += arr.getJSONObject(i).getString("name");
                if (i + 1 < arr.length()) {
                    ret += ", ";
                }
            }
            this.message_tags = ret;
        } catch (JSONException e) {
        }
        return this.message_tags;
    }

    /**
     * Builds "name; city, country", e.g. a place named Cafe in Rome, Italy gives "Cafe; Rome,
     * Italy". If any of these keys is missing, the exception skips the assignment and place keeps
     * its previous value.
     */
    private String getPlaceFromJSON() {
        try {
            JSONObject obPlace = this.obj.getJSONObject("place");
            String name = obPlace.getString("name");
            String location = "";
            JSONObject loc = obPlace.getJSONObject("location");
            if (loc != null) {
                location = loc.getString("city") + ", " + loc.get("country");
            }
            this.place = name + "; " + location;
        } catch (JSONException e) {
        }
        return this.place;
    }

    private String getPictureURLFromJSON() {
        try {
            this.picture = (String) this.obj.get("full_picture");
        } catch (JSONException e) {
        }
        return this.picture;
    }

    /**
     * Serializes the attachment "data" value to text and has Utils.wordCounter count the quoted
     * token "image" in it, taking that count as the number of photos.
     */
    private int getNumberOfPhotosFromJSON() {
        try {
            String attachments = this.obj.getJSONObject("attachments").get("data").toString();
            this.numOfPhotos = Utils.wordCounter("\"image\"", attachments);
        } catch (JSONException e) {
        }
        return this.numOfPhotos;
    }

    /**
     * Reads the nested total from reactions.summary.total_count; if any level is missing, the
     * current field value is returned unchanged.
     */
    private int getReactionsCountFromJSON() {
        try {
            this.numReactions = this.obj.getJSONObject("reactions").getJSONObject("summary").getInt("total_count");
            return this.numReactions;
        } catch (JSONException e) {
        }
        return this.numReactions;
    }

    /**
     * ret starts as null and is assigned on every path, so a missing or non-string created_time
     * leaves created_time as null rather than as a stale date.
     */
    private Date getDateFromJSON() {
        Date ret = null;
        try {
            String stringDate = (String) this.obj.get("created_time");
            ret = Utils.stringToDate(stringDate);
        } catch (JSONException e) {
        }
        this.created_time = ret;
        return this.created_time;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessage_tags() {
        return message_tags;
    }

    public String getPlace() {
        return place;
    }

    public Date getDate() {
        return created_time;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public String getPicture() {
        return picture;
    }

    public int getNumReactions() {
        return numReactions;
    }

    public int getNumberOfPhotos() {
        return numOfPhotos;
    }

    public String getUrl() {
        return url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage_tags(String message_tags) {
        this.message_tags = message_tags;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setNumReactions(int numReactions) {
        this.numReactions = numReactions;
    }

    /**
     * Sorts ascending by reaction count: a post with 40 reactions compared to one with 25 gives
     * 15, a positive result, which TopPosts.insert reads as "ranks ahead".
     */
    @Override
    public int compareTo(Post o) {
        return this.getNumReactions() - o.getNumReactions();
    }

    /**
     * Returns the same object that was passed to the constructor; TopPosts uses it both to rebuild
     * a Post on insert and to persist it.
     */
    public JSONObject getJsonObject() {
        return obj;
    }
}
