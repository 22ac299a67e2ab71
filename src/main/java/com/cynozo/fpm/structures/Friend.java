/*
 * Holds one friend's ID, name, score and an optional picture URL; sorting a list of them puts the
 * highest score first, and equality looks only at the ID.
 */
package com.cynozo.fpm.structures;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend implements Comparable<Friend> {

    private String ID;
    private String name;
    private int score;
    /**
     * Set only through setPicture; neither constructor fills it.
     */
    private String picture;
    private JSONObject obj;

    public Friend(String Id, String name, int score) {
        ID = Id;
        this.name = name;
        this.score = score;

    }

    /**
     * The score stays 0 when built through this constructor.
     */
    public Friend(String Id, String name) {
        ID = Id;
        this.name = name;
    }


    /**
     * Reads "name" from obj; on a JSONException the current name is kept and returned.
     */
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
     * Negates the score difference: scores 10 and 3 give -7, so the 10 sorts ahead.
     */
    @Override
    public int compareTo(Friend o) {
        // Highest score first
         return -(this.getScore() - o.getScore());

    }

    @Override
    public boolean equals(Object o) {
        Friend f = (Friend) o;

        return f.getID().equals(this.getID());

    }

    public JSONObject getJsonObject() {
        return obj;
    }

}
