/*
 * Starts playback as soon as the video view has prepared a newly set movie, so each playNextMovie
 * call begins playing on its own.
 */
package com.dordarex.vidix.player;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final PlayerActivity activity;

    PreparedListener(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.start();
    }
}
