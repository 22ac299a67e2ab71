package com.cynozo.fpm.facebookpopularitymeter;

import android.support.v4.app.Fragment;

/**
 * Implemented by the host activity: a fragment hands it the fragment to show next.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(String tag, Fragment fragment);
}
