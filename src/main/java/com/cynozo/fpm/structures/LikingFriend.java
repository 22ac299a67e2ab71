/*
 * Tracks one friend's ID, name and a count of how many times that friend was recorded; sorting
 * puts the highest count first and equality compares IDs only.
 */
package com.cynozo.fpm.structures;

import org.json.JSONException;
import org.json.JSONObject;

public class LikingFriend implements Comparable<LikingFriend>{

    private String ID;
    private String name;
    private int score;
    private String picture;
    private JSONObject obj;
    /**
     * Starts at 0; LikingFriendsContainer raises it to 1 on the first add for an ID and by one for
     * each repeat.
     */
    private int howManyTimes;

    /**
     * Score is never set in this class, so getScore returns 0.
     */
    public LikingFriend(String Id, String name) {
        ID = Id;
        this.name = name;
    }
    
  
    
    public void likePlusPlus(){
        howManyTimes++;
    }
    
    public int getLikesCount(){
        return howManyTimes;
    }

    private String getNameFromJSON() {
        try {
            name = obj.get("name").toString();
            
        } catch (JSONException e) {

        }
        return name;
    }

    private String getIDFromJSON() {
        try {
            ID = obj.get("id").toString();
            
        } catch (JSONException e) {

        }
        return ID;
    }

    private int getScoreFromJSON() {
        return -1;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getScore() {
        return score;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return ID;
    }

    /**
     * Ordered by like count, not score: counts 5 and 2 give -3, so the 5 comes first.
     */
    @Override
    public int compareTo(LikingFriend o) {
         return -(this.getLikesCount() - o.getLikesCount());


    }

    @Override
    public boolean equals(Object o) {
        LikingFriend f = (LikingFriend) o;

        return f.getID().equals(this.getID());

    }

    public JSONObject getJsonObject() {
        return obj;
    }

}
