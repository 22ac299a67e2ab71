package com.cynozo.fpm.structures;

import android.app.Activity;

public interface MyServiceListener {
    /**
     * Hands over a tag (POPULATE_TAG to redraw, Utils.GETCONTEXT to ask for the listener's
     * Activity), the index just inserted (null for the whole list) and whether it is the scan's
     * last update; returns the listener's Activity for GETCONTEXT.
     */
    Activity onMessageReceived(final String tag, Integer index, boolean last);
}
