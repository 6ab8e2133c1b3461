/*
 * Handles taps on the video content view by calling the player controller's toggle.
 */
package com.dordarex.vidix.player;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final PlayerActivity activity;

    ToggleClickListener(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public void onClick(View v) {
        activity.controller.toggle();
    }
}
