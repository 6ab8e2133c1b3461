/*
 * Runnable that hides the player controller when the activity's handler fires it after the
 * auto-hide delay.
 */
package com.dordarex.vidix.player;

class ControllerRunnable implements Runnable {
    final PlayerActivity activity;

    ControllerRunnable(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public void run() {
        activity.controller.hide();
    }
}
