package com.cynozo.fpm.facebookpopularitymeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynozo.fpm.structures.MyServiceListener;
import com.cynozo.fpm.utilities.Utils;

/**
 * Starts a scan of MyForegroundService when the device is online.
 */
public class ConnectivityAndRequests {

    /**
     * Connects listener under tag and starts the scan for tag; offline, shows the connection
     * error dialog instead.
     */
    public static void startMyService(Activity activity, String tag, MyServiceListener listener) {
        if (!isConnected(activity)) {
            Utils.makeDialog(activity.getString(R.string.connection_error),
                    activity.getString(R.string.connection_error_dialog_body), activity, false);
            return;
        }
        MyForegroundService.connect(tag, listener);
        Intent intent = new Intent(activity, MyForegroundService.class);
        intent.putExtra(MyForegroundService.EXTRA_TAG, tag);
        activity.startService(intent);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
