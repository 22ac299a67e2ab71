package com.cynozo.fpm.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Passed to MyServiceListener.onMessageReceived to ask the listener for its Activity.
     */
    public static final String GETCONTEXT = "GETCONTEXT";
    private static final long SWING_MILLIS = 1000;
    private static final long FINAL_ROTATION_MILLIS = 1500;
    /**
     * Graph's created_time first, then Date.toString(), the form the last post date is saved in.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ssZ", "EEE MMM dd HH:mm:ss zzz yyyy"};

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shows a dialog with an Ok button on the UI thread; nothing shows without a live activity.
     */
    public static void makeDialog(final String title, final String body, final Context context, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(cancelable)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        });
    }

    /**
     * Returns true when the token can be used. Otherwise, or when forceLogin is set, starts the
     * Facebook login for the read permissions the app needs; its result comes back to the
     * activity's onActivityResult.
     */
    public static boolean checkAccessToken(AccessToken accessToken, final Activity activity, boolean forceLogin) {
        boolean valid = accessToken != null && !accessToken.isExpired();
        if ((!valid || forceLogin) && activity != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().logInWithReadPermissions(activity,
                            Arrays.asList("user_friends", "user_posts", "user_photos"));
                }
            });
        }
        return valid;
    }

    public static void showSnackBar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * One swing of the arrow across the half circle: 0 to 180 degrees going right, back going
     * left. The view's onAnimationEnd decides whether another swing follows.
     */
    public static void rotateImageView(ImageView imageView, boolean goingRight) {
        if (imageView == null) {
            return;
        }
        RotateAnimation swing = goingRight ? rotation(0, 180) : rotation(180, 0);
        swing.setDuration(SWING_MILLIS);
        imageView.startAnimation(swing);
    }

    /**
     * Turns the arrow from the side its swing started on to the given degree, where it stays.
     */
    public static void smoothlyRotateToDegree(ImageView imageView, double degree, boolean goingRight) {
        if (imageView == null) {
            return;
        }
        RotateAnimation last = rotation(goingRight ? 0 : 180, (float) degree);
        last.setDuration(FINAL_ROTATION_MILLIS);
        last.setFillAfter(true);
        imageView.startAnimation(last);
    }

    private static RotateAnimation rotation(float from, float to) {
        return new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    /**
     * Reads Graph's dates ("2017-03-01T10:20:30+0000") and Date.toString(); null when neither
     * fits.
     */
    public static Date stringToDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    public static String dateToString(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * How many times word occurs in text, without overlaps.
     */
    public static int wordCounter(String word, String text) {
        int count = 0;
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + word.length())) {
            count++;
        }
        return count;
    }
}
