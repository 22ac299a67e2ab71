package com.cynozo.fpm.facebookpopularitymeter;

/**
 * What RequestsExecuterTask reports to the popularity level screen while its requests run.
 */
public interface PopRequestFinishedListener extends RequestFinishedListener {
    void friendCountRequestFinished();

    void postTextUpdate(String text);

    void setRefreshingSwipe(boolean refreshing);
}
