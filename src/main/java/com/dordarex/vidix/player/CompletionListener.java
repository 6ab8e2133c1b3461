/*
 * Plays the next playlist movie when the video view finishes one; the playlist manager wraps back
 * to the first movie after the last.
 */
package com.dordarex.vidix.player;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayerActivity activity;

    CompletionListener(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playNextMovie();
    }
}
