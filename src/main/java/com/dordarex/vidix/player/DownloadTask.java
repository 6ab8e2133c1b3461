/*
 * Downloads one movie on a background thread by streaming its URL into its local file, then
 * reports the result to the playlist manager on the UI thread, which starts the next download. A
 * failed movie is dropped from the list and the index is stepped back, so the manager's next
 * increment lands on the entry that moved into that slot. Cancelling clears the manager's
 * downloading flag and hides the progress dialog.
 */
package com.dordarex.vidix.player;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadTask extends AsyncTask<MovieItem, Integer, Boolean> {
    final PlaylistManager manager;
    private MovieItem currentMovie;

    DownloadTask(PlaylistManager playlistManager) {
        manager = playlistManager;
    }

    @TargetApi(3)
    protected Boolean downloadMovie(MovieItem... items) {
        // Only the first item is downloaded; it is kept so the result handler can name it in the
        // error toast.
        currentMovie = items[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(currentMovie.url)
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            FileOutputStream output = new FileOutputStream(currentMovie.file);
            InputStream input = conn.getInputStream();
            byte data[] = new byte[1024];
            // Can be -1 when the server sends no length; it is only handed to publishProgress
            // alongside the running total.
            int full = conn.getContentLength();
            int total = 0;
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
                total += count;
                publishProgress(total, full);
            }

            output.close();
            input.close();
            conn.disconnect();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onDownloadResult(Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            Toast.makeText(manager.activity, "Can't download movie " + currentMovie.url,
                    Toast.LENGTH_LONG).show();
            // Example: a failure at index 2 removes item 2 and sets the index to 1; downloadNext
            // then increments it back to 2, which is now the item that followed.
            manager.movies.remove(manager.currentIndex);
            manager.currentIndex--;
        }

        manager.downloadNext();
    }

    @Override
    protected Boolean doInBackground(MovieItem... params) {
        return downloadMovie(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Without this, later fetches would keep being refused as already in progress.
        manager.downloading = false;
        manager.activity.hideProgress();
    }

    @Override
    protected void onPostExecute(Boolean aVoid) {
        onDownloadResult(aVoid);
    }
}
