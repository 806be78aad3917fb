package com.appyet.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Handles the back key for the host fragment on screen: back pops its child back stack first. */
public class ActiveFragmentHandler {
    private final Fragment fragment;

    public ActiveFragmentHandler(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** True when a child screen was popped; false when there is none and back goes on. */
    public boolean onBackPressed() {
        if (!fragment.isAdded())
            return false;
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0)
            return false;
        children.popBackStack();
        return true;
    }
}
