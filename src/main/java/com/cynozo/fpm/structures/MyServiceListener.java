package com.cynozo.fpm.structures;

import android.app.Activity;

public interface MyServiceListener {
    /**
     * Hands over a message with its type and an error flag, and returns an Activity.
     */
    Activity onMessageReceived(final String message, Integer type, boolean error);
}
