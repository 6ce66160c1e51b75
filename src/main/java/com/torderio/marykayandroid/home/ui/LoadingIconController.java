/*
 * Wraps the Animatable drawable of an ImageView so callers can start and stop its animation.
 * forView checks the view type and the drawable type, and fails fast with a RuntimeException that
 * names which cast failed.
 */
package com.torderio.marykayandroid.home.ui;

import android.graphics.drawable.Animatable;
import android.view.View;
import android.widget.ImageView;

public class LoadingIconController {

    private Animatable animatable;

    public LoadingIconController(Animatable animatable) {
        this.animatable = animatable;
    }

    public static LoadingIconController forView(View iconView) {
        ImageView iconImageView;

        try {
            iconImageView = (ImageView) iconView;
        } catch (ClassCastException cce) {
            // Wraps the ClassCastException so the message states the rule the view broke.
            throw new RuntimeException("View must be castable to ImageView.", cce);
        }

        Animatable animatable;

        try {
            animatable = (Animatable) iconImageView.getDrawable();
        } catch (ClassCastException cce) {
            throw new RuntimeException("View's drawable must be castable to Animatable.", cce);
        }

        return new LoadingIconController(animatable);
    }

    public void start() {
        animatable.start();
    }

    public void stop() {
        animatable.stop();
    }

}
