/*
 * Update button handler: hides the controls, then submits the entered sync code, which is saved if
 * new before the playlist is fetched.
 */
package com.dordarex.vidix.player;

import android.view.View;

class UpdateClickListener implements View.OnClickListener {
    final PlayerActivity activity;

    UpdateClickListener(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public void onClick(View v) {
        activity.controller.hide();
        activity.submitSyncCode();
    }
}
