/*
 * Counts likes per friend ID in a map; getBestFriend returns the entry with the highest count, or
 * null when none were added.
 */
package com.cynozo.fpm.structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LikingFriendsContainer {

    private HashMap<String, LikingFriend> container = new HashMap<>();

    public LikingFriendsContainer() {

    }

    /**
     * The first object for an ID is kept and repeats only bump its count, so adding A, A, B leaves
     * A at 2 and B at 1.
     */
    public void add(LikingFriend value) {
        if (container.containsKey(value.getID())) {
            container.get(value.getID()).likePlusPlus();
        } else {
            value.likePlusPlus();
            container.put(value.getID(), value);
        }
    }
    
    public void clear(){
        container.clear();
    }

    public LikingFriend getBestFriend() {
        List<LikingFriend> friends = new ArrayList<>(container.values());
        LikingFriend friend;
        if(friends.size() == 0) friend = null;
        else{
            Collections.sort(friends);
            friend = friends.get(0);
        }
        return friend;

    }

}
