/*
 * Parses one photo's JSON object into fields once, in the constructor, each extractor reading its
 * own key and leaving its field null or 0 when that key is missing. Getters return the parsed
 * fields, setters overwrite them, and photos sort by ascending reaction count.
 */
package com.cynozo.fpm.structures;

import com.cynozo.fpm.utilities.Utils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Comparable<Photo> {

    private String id;
    private String tags;
    private String place;
    private Date created_time;
    private String picture;
    private int numReactions;
    private String url;
    private JSONObject obj;

    public Photo(JSONObject obj) {
        this.obj = obj;
        
        // Each extractor catches its own JSONException, so one missing key affects only its field
        // and the rest still parse.
        getDateFromJSON();
        getTagsFromJSON();
        getPlaceFromJSON();
        getPictureURLFromJSON();
        getReactionsCountFromJSON();
        getIdFromJSON();
        getURLFromJSON();
        

    }

    /**
     * Reads the JSON again on each call, falling back to the stored count when the reactions path
     * is absent, so it may differ from getNumReactions after setNumReactions.
     */
    public int getReactionsNumber(){
        return getReactionsCountFromJSON();
    }
    
    private String getIdFromJSON(){
        try{
            id = (String) obj.get("id");
        }catch(JSONException e){
            
        }
        
        return id;
    }
    
    private String getURLFromJSON(){
        try{
            url = (String) obj.get("link");
        }catch(JSONException e){
            
        }
        
        return url;
    }
    
    /**
     * Joins tag names with ", ": names A and B give "A, B", an empty data array gives "", and a
     * missing tags key leaves tags null.
     */
    private String getTagsFromJSON() {
        String ret = "";
        try {
            
            JSONObject o = obj.getJSONObject("tags");
            
            if(o != null){
                
            
            JSONArray arr = o.getJSONArray("data");

            for (int i = 0; i < arr.length(); i++) {

                ret += arr.getJSONObject(i).get("name");
                if (i < arr.length() - 1) {
                    ret += ", ";
                }
            }
            }
            tags = ret;

        } catch (JSONException e) {

        }
        return tags;
    }

    /**
     * Builds "name; city, country", e.g. "Cafe; Rome, Italy"; if name, location, city or country
     * is missing, the JSONException leaves place unchanged.
     */
    private String getPlaceFromJSON() {
        try {
            JSONObject obPlace = obj.getJSONObject("place");
            String name = obPlace.getString("name");

            String location = "";
            JSONObject loc = obPlace.getJSONObject("location");
            if(loc!= null){
                location = loc.getString("city") + ", " + loc.get("country");
            }

            place = name + "; " + location;
        } catch (JSONException e) {

        }
        return place;
    }

    private String getPictureURLFromJSON() {
        String ret = "";
        try {
            JSONArray arr = obj.getJSONArray("images");
            int topSize = 0;
            // Keep the source of the tallest image
            for (int i = 0; i < arr.length(); i++) {
                JSONObject curr = arr.getJSONObject(i);
                // Strictly greater, so ties keep the earlier image: heights 320, 720, 720 keep the
                // second; if no height is above 0, picture becomes an empty string.
                if (curr.getInt("height") > topSize) {
                    topSize = curr.getInt("height");
                    ret = curr.get("source").toString();
                }
            }
            picture = ret;

        } catch (JSONException e) {

        }
        return picture;
    }

    private int getReactionsCountFromJSON() {
        
        // Starts from the stored count so a missing path returns the previous value instead of 0.
        int ret = numReactions;
        try {
            
            ret = obj.getJSONObject("reactions").getJSONObject("summary").getInt("total_count");
            numReactions = ret;
        } catch (JSONException e) {

        }
        return ret;
    }

    private Date getDateFromJSON() {
        Date ret = null;
        try {
            String stringDate = (String) obj.get("created_time");
            ret = Utils.stringToDate(stringDate);

        } catch (JSONException e) {

        }
        // Unlike the other extractors, a missing date key still overwrites created_time with null.
        created_time = ret;
        return created_time;
    }

    public String getId() {
        return id;
    }

    public String getTags() {
        return tags;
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

    public String getUrl() {
        return url;
    }
    
    

    public void setMessage_tags(String message_tags) {
        this.tags = message_tags;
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
     * Ascending, the reverse of Friend: 3 and 10 reactions give -7, so the photo with fewer
     * reactions sorts first.
     */
    @Override
    public int compareTo(Photo o) {
        return this.getNumReactions() - o.getNumReactions();
    }
    
    public JSONObject getJsonObject(){
        return obj;
    }
}
