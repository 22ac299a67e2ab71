/*
 * Callback for when a request has finished.
 */
package com.cynozo.fpm.facebookpopularitymeter;

public interface RequestFinishedListener {
    void onRequestFinished();
}
