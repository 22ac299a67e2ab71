package com.cynozo.fpm.stubs;

import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for Facebook Login, which can't run here: gives the SDK (initialised and pointed at
 * the GraphStandIn) the current AccessToken and Profile of the data file's user, with its granted
 * and declined permissions, as a finished login would.
 */
public final class SignInStandIn {

    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;

    private SignInStandIn() {}

    public static void signIn(GraphStandIn graph) throws JSONException {
        JSONObject user = graph.data().getJSONObject("user");
        signIn(graph, list(user.getJSONArray("granted_permissions")), list(user.getJSONArray("declined_permissions")));
    }

    public static void signIn(GraphStandIn graph, Collection<String> granted, Collection<String> declined) throws JSONException {
        JSONObject user = graph.data().getJSONObject("user");
        String id = user.getString("id");
        Date now = new Date();
        AccessToken.setCurrentAccessToken(new AccessToken(user.getString("access_token"), FacebookSdk.getApplicationId(),
                id, granted, declined, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now.getTime() + SIXTY_DAYS), now));
        Profile.setCurrentProfile(new Profile(id, user.getString("first_name"), null, user.getString("last_name"),
                user.getString("name"), Uri.parse("https://www.facebook.com/" + id)));
    }

    private static List<String> list(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }
}
