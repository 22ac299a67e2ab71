package com.cynozo.fpm.stubs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.lang.reflect.Method;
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
 * and declined permissions, as a finished login would; or answers the login that the app started,
 * as the SDK's login activity does once the user has signed in.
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
        AccessToken.setCurrentAccessToken(token(user, granted, declined));
        Profile.setCurrentProfile(new Profile(id, user.getString("first_name"), null, user.getString("last_name"),
                user.getString("name"), Uri.parse("https://www.facebook.com/" + id)));
    }

    /**
     * The result data for the login intent that the app started: the data file's user signed in.
     */
    public static Intent loginResult(GraphStandIn graph, Intent login) throws Exception {
        JSONObject user = graph.data().getJSONObject("user");
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Bundle result = new Bundle();
        result.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request,
                token(user, list(user.getJSONArray("granted_permissions")), list(user.getJSONArray("declined_permissions")))));
        return new Intent().putExtras(result);
    }

    private static AccessToken token(JSONObject user, Collection<String> granted, Collection<String> declined) throws JSONException {
        Date now = new Date();
        return new AccessToken(user.getString("access_token"), FacebookSdk.getApplicationId(), user.getString("id"),
                granted, declined, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(now.getTime() + SIXTY_DAYS), now);
    }

    private static List<String> list(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }
}
