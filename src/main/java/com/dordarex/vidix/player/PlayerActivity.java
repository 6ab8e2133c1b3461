/*
 * Full-screen activity that plays the downloaded playlist in a video view and hosts the controls
 * for entering a sync code. Its listeners make a prepared movie start and a finished movie advance
 * to the next. The playlist manager is started on resume and stopped on pause, and it calls back
 * into stopPlayback, playNextMovie and the progress methods.
 */
package com.dordarex.vidix.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import com.dordarex.vidix.player.ui.PlayerController;

/**
 * Main activity.
 */
public class PlayerActivity extends Activity {

    VideoView videoView;
    PlayerController controller;
    /**
     * Created with the activity on the main thread, so the hide runnable also runs there.
     */
    Handler handler = new Handler();
    Runnable hideRunnable = new ControllerRunnable(this);
    private PlaylistManager playlistManager;
    private ProgressDialog progressDialog;
    private EditText codeInput;

    /**
     * Schedules the controller to auto-hide after a delay. This is done using a
     * {@link Runnable}. Any previously scheduled calls to hide() are
     * canceled.
     */
    private void postHide(int delayMillis) {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }

    final void submitSyncCode() {
        playlistManager.applySyncCode(codeInput.getText().toString());
    }

    public void stopPlayback() {
        videoView.stopPlayback();
    }

    public void playNextMovie() {
        String movie = playlistManager.nextMoviePath();
        // Null means the playlist is empty, so playback is simply stopped.
        if (movie != null) {
            videoView.stopPlayback();
            // Setting a new URI makes the view prepare it, and the prepared listener then starts
            // playback.
            videoView.setVideoURI(Uri.parse("file://" + movie));
        } else {
            stopPlayback();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides visible controls; only a press while they are hidden leaves the
        // activity.
        if (controller.isVisible()) {
            controller.hide();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        View controlsView = findViewById(R.id.fullscreen_content_controls);
        View contentView = findViewById(R.id.fullscreen_content);

        controller = PlayerController.create(this, contentView,
                PlayerController.FLAG_FULLSCREEN | PlayerController.FLAG_HIDE_NAVIGATION);
        controller.setup();
        controller.setVisibilityListener(new ControlsVisibility(this, controlsView));

        contentView.setOnClickListener(new ToggleClickListener(this));
        findViewById(R.id.update_button).setOnClickListener(new UpdateClickListener(this));
        codeInput = findViewById(R.id.txtCode);

        // The content view is the video view itself, so the tap listener set above toggles the
        // controls over the playing video.
        videoView = (VideoView) contentView;
        videoView.requestFocus();
        videoView.setOnPreparedListener(new PreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));

        // Created after the views it calls back into exist; it is only started in onResume.
        playlistManager = new PlaylistManager(this);
    }

    @Override
    protected void onPause() {
        hideProgress();
        // Cancels periodic sync and any running fetch or download while the activity is paused.
        playlistManager.stop();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        postHide(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playlistManager.start();
        // Read after start has loaded the stored code. With no code, the pending auto-hide is
        // removed so the controls stay visible and the input takes focus for entering one.
        String currentCode = playlistManager.getSyncCode();
        if (currentCode != null) {
            codeInput.setText(currentCode);
        } else {
            handler.removeCallbacks(hideRunnable);
            controller.show();
            codeInput.requestFocus();
        }
    }

    public void showProgress() {
        // Indeterminate dialog, shown when a changed playlist begins downloading.
        progressDialog = ProgressDialog.show(this, "Vidix", "Downloading...", true);
    }

    public void hideProgress() {
        // The null check makes repeated calls harmless, as happens from both onPause and task
        // cancellation.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
