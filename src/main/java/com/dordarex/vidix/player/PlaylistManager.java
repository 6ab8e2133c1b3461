/*
 * Keeps a local copy of a remote playlist: the movie list, their files under the public Movies
 * directory, and state in shared preferences (sync code, last playlist JSON, time of last check).
 * On start it replays the stored playlist and fetches the remote one when due. A fetch task hands
 * the text to applyPlaylist, which compares timestamps and, on a change, rebuilds the list and
 * downloads the movies one after another through downloadNext before saving and playing. The
 * downloading flag prevents overlapping fetches, and currentIndex is shared by the download
 * sequence and playback.
 */
package com.dordarex.vidix.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PlaylistManager {
    /**
     * Minimum minutes between refreshes, checked by refreshIfDue against the stored lastDownload
     * time.
     */
    private final int refreshMinutes = 4;
    PlayerActivity activity;
    /**
     * -1 means before the first entry, so the next increment selects entry 0.
     */
    int currentIndex = -1;
    Handler handler = new Handler();
    Runnable syncRunnable = new SyncRunnable(this);
    PlaylistFetchTask playlistTask;
    private DownloadTask downloadTask;
    private File moviesDir;
    private long lastTimestamp = 0;
    ArrayList<MovieItem> movies = new ArrayList<>();
    /**
     * True from the start of a fetch until it fails, finds the playlist unchanged, is cancelled,
     * or all downloads have finished.
     */
    boolean downloading = false;
    private String syncCode = null;
    String playlistUrl = null;


    public PlaylistManager(PlayerActivity playerActivity) {
        activity = playerActivity;
    }

    /**
     * Returns the file only if its canonical path lies inside the movies directory. A name such as
     * ../x that resolves outside it, or one whose path cannot be resolved, gives null and the
     * entry is skipped.
     */
    private File resolveMovieFile(String fileName) {
        File localFile = new File(moviesDir, fileName);
        try {
            String base = moviesDir.getCanonicalPath() + File.separator;
            // The trailing separator keeps a sibling directory that merely shares the prefix from
            // matching.
            if (localFile.getCanonicalPath().startsWith(base)) {
                return localFile;
            }
        } catch (IOException e) { }
        return null;
    }

    /**
     * Replays the stored playlist without downloading anything. It keeps the timestamp so that a
     * later fetch of the same playlist counts as unchanged.
     */
    private void loadPlaylist(String playlistContents) {
        JsonParser parser = new JsonParser();
        movies.clear();
        JsonObject topObject = parser.parse(playlistContents).getAsJsonObject();
        lastTimestamp = topObject.get("timestamp").getAsLong();

        for (JsonElement movie : topObject.getAsJsonArray("movies")) {
            JsonObject movieObj = movie.getAsJsonObject();
            String url = movieObj.get("url").getAsString();
            String fileName = movieObj.get("filename").getAsString();
            File localFile = resolveMovieFile(fileName);
            if (localFile == null) {
                continue;
            }
            movies.add(new MovieItem(url, fileName, localFile));
        }

        // Resetting to -1 makes playNextMovie start from the first movie.
        if (movies.size() > 0) {
            currentIndex = -1;
            activity.playNextMovie();
        }
    }

    /**
     * Runs on the UI thread with the fetched text. A parse failure or missing timestamp ends the
     * fetch with a toast, and an unchanged timestamp only records the check time. Otherwise
     * playback stops and each movie in the new list is downloaded.
     */
    final void applyPlaylist(String playlistContents) {
        JsonParser parser = new JsonParser();
        JsonObject topObject;
        long newTimestamp;
        try {
            topObject = parser.parse(playlistContents).getAsJsonObject();
            newTimestamp = topObject.get("timestamp").getAsLong();
        } catch (RuntimeException e) {
            downloading = false;
            Toast.makeText(activity, "Can't download playlist.", Toast.LENGTH_LONG).show();
            return;
        }

        // Same timestamp as the loaded playlist: nothing is downloaded, but the check time is
        // saved so refreshIfDue waits another interval.
        if (newTimestamp == lastTimestamp) {
            downloading = false;
            saveLastDownload();
            return;
        }

        // Recorded now; savePlaylist writes it out once the downloads are done.
        lastTimestamp = newTimestamp;

        activity.stopPlayback();
        activity.showProgress();

        movies.clear();
        for (JsonElement movie : topObject.getAsJsonArray("movies")) {
            JsonObject movieObj = movie.getAsJsonObject();
            String url = movieObj.get("url").getAsString();
            String fileName = movieObj.get("filename").getAsString();
            File localFile = resolveMovieFile(fileName);
            if (localFile == null) {
                continue;
            }
            movies.add(new MovieItem(url, fileName, localFile));
        }

        startDownloads();
    }

    private void setSyncCode(String syncCode) {
        // A null code leaves the current code and URL unchanged.
        if (syncCode != null) {
            this.syncCode = syncCode;
            playlistUrl = String.format("http://playlists.example/media/%s/playlist.json", this.syncCode);
        }
    }

    private void savePlaylist() {
        // Every method here uses the same preferences file, named from the application info.
        SharedPreferences.Editor dataStore = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();

        Gson packer = new Gson();
        JsonObject playlist = new JsonObject();
        // Written in the shape that applyPlaylist and loadPlaylist read, plus a version field that
        // neither of them reads.
        playlist.addProperty("version", 1);
        playlist.addProperty("timestamp", lastTimestamp);
        JsonArray movieList = new JsonArray();
        for (MovieItem item : movies) {
            JsonObject movieObj = new JsonObject();
            movieObj.addProperty("url", item.url);
            movieObj.addProperty("filename", item.fileName);
            movieList.add(movieObj);
        }
        playlist.add("movies", movieList);

        String playlistContents = packer.toJson(playlist);
        dataStore.putString("playlist", playlistContents);
        dataStore.commit();
        saveLastDownload();
    }

    private void startDownloads() {
        currentIndex = -1;
        downloadNext();
    }

    final void downloadNext() {
        // Each DownloadTask calls back here when it finishes, so movies download one at a time in
        // list order.
        currentIndex++;

        if (currentIndex < movies.size()) {
            MovieItem movie = movies.get(currentIndex);
            downloadTask = new DownloadTask(this);
            downloadTask.execute(movie);
        } else {
            // All done: clear the flag, save the list without the failed movies already removed,
            // and restart playback from the top.
            downloading = false;
            activity.hideProgress();
            Toast.makeText(activity, "Updated.", Toast.LENGTH_SHORT).show();
            savePlaylist();
            if (movies.size() > 0) {
                currentIndex = -1;
                activity.playNextMovie();
            } else {
                Toast.makeText(activity, "There is nothing to play.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches only when at least refreshMinutes have passed since lastDownload; a missing or
     * unparseable stamp counts as due.
     */
    final void refreshIfDue() {
        SharedPreferences dataStore = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE);
        String lastDownload = dataStore.getString("lastDownload", null);
        boolean refreshIsDue = true;
        if (lastDownload != null) {
            Calendar ts = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            try {
                ts.setTime(format.parse(lastDownload));
                ts.add(Calendar.MINUTE, refreshMinutes);
                // Example: a check stored at 10:00:00 becomes 10:04:00; at 10:03 now is before it,
                // so no fetch, and from 10:04 on a fetch starts.
                refreshIsDue = !Calendar.getInstance().before(ts);
            } catch (ParseException e) { }
        }
        if (refreshIsDue) {
            fetchPlaylist();
        }
    }

    private void saveLastDownload() {
        SharedPreferences.Editor dataStore = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();

        String timestamp = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").
                format(Calendar.getInstance().getTime());

        dataStore.putString("lastDownload", timestamp);
        dataStore.commit();
    }

    private void scheduleSync() {
        // 300000 ms is five minutes; SyncRunnable reposts itself, so the check repeats until
        // cancelSync removes it.
        handler.postDelayed(syncRunnable, 300000L);
    }

    private void cancelSync() {
        handler.removeCallbacks(syncRunnable);
    }

    private File getMoviesDirectory() {
        File movies = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES);
        // With no directory, moviesDir stays null and fetchPlaylist returns early.
        if (movies == null) {
            Toast.makeText(activity, "There is no place for video content.", Toast.LENGTH_LONG)
                    .show();
            return null;
        }
        if (!movies.isDirectory()) {
            movies.mkdirs();
        }
        return movies;
    }

    /**
     * Only checks that some network is connected or connecting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onResume. With no stored playlist it fetches at once if a code exists; otherwise
     * it plays the stored list, fetches if due and schedules the periodic checks.
     */
    public void start() {
        moviesDir = getMoviesDirectory();
        if (moviesDir == null) {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE);
        setSyncCode(prefs.getString("sync_code", null));
        String playlistData = prefs.getString("playlist", null);
        if (playlistData == null) {
            if (syncCode != null) fetchPlaylist();
        } else {
            loadPlaylist(playlistData);
            refreshIfDue();
            scheduleSync();
        }
    }

    public void applySyncCode(String syncCode) {
        // An empty entry keeps the current code, and a new code is saved. A fetch is tried either
        // way, so pressing update with the same code still fetches.
        if (!syncCode.isEmpty() && !syncCode.equals(this.syncCode)) {
            setSyncCode(syncCode);
            SharedPreferences.Editor dataStore = activity.getSharedPreferences(activity.getApplicationInfo().name, Context.MODE_PRIVATE).edit();
            dataStore.putString("sync_code", this.syncCode);
            dataStore.commit();
        }
        fetchPlaylist();
    }

    public void stop() {
        cancelSync();
        // cancel(true) also interrupts the worker thread, and onCancelled then runs instead of
        // onPostExecute.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        downloading = false;
    }

    public String nextMoviePath() {
        if (movies.size() <= 0) {
            return null;
        }
        // Wraps around: with 3 movies, index 2 becomes 0 so the list loops, and -1 becomes 0.
        currentIndex = (currentIndex + 1) % movies.size();
        MovieItem movie = movies.get(currentIndex);
        return movie.file.getAbsolutePath();
    }

    public void fetchPlaylist() {
        // Does nothing until start has found a directory and a sync code is set.
        if (moviesDir == null) return;
        if (syncCode == null) return;

        if (downloading) {
            Toast.makeText(activity, "Downloading is in progress...", Toast.LENGTH_SHORT).show();
        } else if (!isNetworkAvailable()) {
            Toast.makeText(activity, "There is no Internet connection.", Toast.LENGTH_SHORT).show();
        } else {
            // Set before the task starts, so further calls are refused until it finishes or is
            // cancelled.
            downloading = true;
            playlistTask = new PlaylistFetchTask(this);
            playlistTask.execute(this);
        }
    }

    public String getSyncCode() {
        return syncCode;
    }
}
