/*
 * Inflates activity_main without attaching it to a parent and looks up the toolbar once; getRoot
 * returns the inflated root for the caller to install.
 */
package com.valvivia.gptchat.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.valvivia.gptchat.R;

/**
 * View binding of activity_main, written by hand with the members MainActivity uses.
 */
public final class ActivityMainBinding {
    private final View rootView;
    public final Toolbar toolbar;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null if the layout has no view with this id.
        this.toolbar = rootView.findViewById(R.id.toolbar);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
