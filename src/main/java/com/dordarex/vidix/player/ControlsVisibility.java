/*
 * Shows or hides the playback controls when the controller reports a visibility change. On newer
 * platforms it slides the controls view down by its own height. On older ones it switches the view
 * between visible and gone.
 */
package com.dordarex.vidix.player;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.dordarex.vidix.player.ui.ControlsListener;

class ControlsVisibility implements ControlsListener {

    final PlayerActivity activity;
    final View controls;
    int controlHeight;
    int animDuration;

    ControlsVisibility(PlayerActivity activity, View controls) {
        this.activity = activity;
        this.controls = controls;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void setControlsVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Height and duration are fetched on first use, since the view has no height before
            // layout; zero means not yet measured.
            if (controlHeight == 0) {
                controlHeight = controls.getHeight();
            }
            if (animDuration == 0) {
                animDuration = activity.getResources().getInteger(
                        android.R.integer.config_shortAnimTime);
            }

            // Hiding moves the view down by its full height so it sits below the bottom edge;
            // showing returns it to offset 0.
            controls.animate()
                    .translationY(visible ? 0 : controlHeight)
                    .setDuration(animDuration);
        } else {
            controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
