package com.cynozo.fpm.facebookpopularitymeter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

/**
 * A fragment whose screen is a list.
 */
public abstract class FragmentWithRecycler extends Fragment {
    protected RecyclerView mRecyclerView;
}
