/*
 * Inflates activity_fullscreen without attaching it to a parent and looks up animation_view once,
 * so callers reach the Lottie view through a field and the inflated root through getRoot.
 */
package com.valvivia.gptchat.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.valvivia.gptchat.R;

/**
 * View binding of activity_fullscreen, written by hand with the members FullscreenActivity uses.
 */
public final class ActivityFullscreenBinding {
    private final View rootView;
    public final LottieAnimationView animationView;

    private ActivityFullscreenBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null if the layout has no view with this id.
        this.animationView = rootView.findViewById(R.id.animation_view);
    }

    public static ActivityFullscreenBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's XML layout parameters take effect only once the view is
        // added to a parent.
        return new ActivityFullscreenBinding(inflater.inflate(R.layout.activity_fullscreen, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
