/*
 * Fetches the playlist text for the current sync code on a background thread and passes it to the
 * playlist manager on the UI thread. Any network failure yields null, which clears the manager's
 * downloading flag and shows a toast instead. The manager holds the task so it can cancel it, and
 * the reference is cleared once the result arrives.
 */
package com.dordarex.vidix.player;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

class PlaylistFetchTask extends AsyncTask<PlaylistManager, Void, String> {
    final PlaylistManager manager;

    PlaylistFetchTask(PlaylistManager manager) {
        this.manager = manager;
    }

    @TargetApi(3)
    protected String downloadPlaylist(PlaylistManager... playlistManagers) {
        PlaylistManager manager = playlistManagers[0];

        try {
            // The current time in milliseconds is added as a query value, so each request URL
            // differs from the last.
            HttpURLConnection conn = (HttpURLConnection) new URL(manager.playlistUrl + "?q="
                    + Calendar.getInstance().getTimeInMillis()).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = conn.getInputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            input.close();
            conn.disconnect();

            // Bytes are decoded with the platform default charset.
            return output.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onPlaylistFetched(String playlistContents) {
        // Cleared first so the manager no longer treats this fetch as running.
        manager.playlistTask = null;

        if (playlistContents != null) {
            manager.applyPlaylist(playlistContents);
        } else {
            manager.downloading = false;
            Toast.makeText(manager.activity, "Can't download playlist.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String doInBackground(PlaylistManager... pl) {
        return downloadPlaylist(pl);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Without this, a cancelled fetch would leave later fetches refused as already in
        // progress.
        manager.downloading = false;
    }

    @Override
    protected void onPostExecute(String s) {
        onPlaylistFetched(s);
    }
}
