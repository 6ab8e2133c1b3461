/*
 * Drives PlayerActivity under Robolectric through its own views: launch, sync by code, the play
 * loop, resume from saved preferences, pause and the controls. Each test gets a fresh temporary
 * folder that PlaylistServer serves over HTTP. The JVM proxy properties send the app's playlist
 * and movie requests there, so serve decides what each URL answers. Results are read from toasts,
 * SharedPreferences, the public Movies folder and the VideoView shadow's URI. Downloads run on the
 * AsyncTask pool, so tests wait through PlayerStart.runTasks before asserting.
 */
package com.dordarex.vidix.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import example.playlists.PlaylistServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick a free port. Requests for /media/... map to files under the
        // folder root.
        server = PlaylistServer.start(media.getRoot().toPath(), 0);
        // The proxy properties are JVM-wide and are read from this port, so they must be set after
        // the server has started.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing the port for
        // the next test.
        server.stop(0);
    }

    // Launch

    @Test
    public void launchOpensTheScreenAndHidesTheControlsShortlyAfter() {
        // Saves code c1 as if it had synced just now, so the launch has a code and a playlist.
        saved("c1", playlist("c1", 1, "a.mp4"), 0);
        PlayerActivity activity = launch().get();
        // A height above zero shows the bar was laid out. It is hidden by translation, not by
        // removal from the layout.
        assertTrue(activity.findViewById(R.id.fullscreen_content_controls).getHeight() > 0);
        assertFalse(controlsShown(activity));
    }

    @Test
    public void launchWithNoSavedCodeShowsTheControlsAndFocusesTheCode() {
        // With no saved code, the controls stay up so the code can be typed.
        PlayerActivity activity = launch().get();
        assertTrue(controlsShown(activity));
        assertTrue(activity.findViewById(R.id.txtCode).hasFocus());
    }

    // Sync

    @Test
    public void updateDownloadsThePlaylistSavesItAndPlaysTheFirstMovie() throws Exception {
        serve("c2/one.mp4", "first movie");
        serve("c2/two.mp4", "second");
        serve("c2/playlist.json", playlist("c2", 5, "one.mp4", "two.mp4"));
        // The playlist is served after its movies, so every URL it names already answers.
        PlayerActivity activity = sync(launch().get(), "c2");
        // The progress dialog is closed once the sync ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("Updated."));
        assertEquals("first movie", read("one.mp4"));
        assertEquals("second", read("two.mp4"));
        assertEquals("c2", prefs().getString("sync_code", null));
        assertTrue(prefs().getString("playlist", "").contains("two.mp4"));
        // The first playlist entry plays first.
        assertEquals(uri("one.mp4"), playing(activity));
    }

    @Test
    public void aPlaylistThatCannotBeFetchedOrReadIsReportedAndALaterUpdateStillWorks() throws Exception {
        // Nothing is served for "none", so the request gets a 404.
        PlayerActivity activity = sync(launch().get(), "none");
        assertTrue(ShadowToast.showedToast("Can't download playlist."));
        assertNull(playing(activity));
        // The body is not JSON, so reading it fails. The count of 2 shows this failure also shows
        // one toast.
        serve("none/playlist.json", "<html>Not found</html>");
        sync(activity, "none");
        assertEquals(2, ShadowToast.shownToastCount());
        serve("none/one.mp4", "one");
        serve("none/playlist.json", playlist("none", 1, "one.mp4"));
        // The third sync succeeds, so earlier failures leave no state that blocks a later update.
        sync(activity, "none");
        assertEquals(uri("one.mp4"), playing(activity));
    }

    @Test
    public void aMovieThatCannotBeFetchedIsDroppedAndOneLeadingOutOfTheFolderSkipped() throws Exception {
        serve("c7/good.mp4", "good");
        serve("out.mp4", "outside");
        // lost.mp4 answers 404, ../out.mp4 would land outside the Movies folder, and only good.mp4
        // is fetched.
        serve("c7/playlist.json", playlist("c7", 3, "lost.mp4", "../out.mp4", "good.mp4"));
        PlayerActivity activity = sync(launch().get(), "c7");
        assertTrue(ShadowToast.showedToast("Can't download movie http://playlists.example/media/c7/lost.mp4"));
        assertTrue(ShadowToast.showedToast("Updated."));
        assertEquals("good", read("good.mp4"));
        // Resolves to a file beside the Movies folder, one level up, which must not be created.
        assertFalse(movie("../out.mp4").exists());
        assertEquals(uri("good.mp4"), playing(activity));
        String playlist = prefs().getString("playlist", "");
        // Neither dropped entry reaches the saved playlist.
        assertFalse(playlist.contains("lost.mp4") || playlist.contains("out.mp4"));
    }

    @Test
    public void anEmptyCodeWithNoneSavedFetchesNothing() throws Exception {
        // An empty code with none saved gives no toast and stores no code.
        sync(launch().get(), "");
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(prefs().getString("sync_code", null));
    }

    @Test
    public void anUnchangedTimestampDownloadsNothingAgain() throws Exception {
        serve("c8/one.mp4", "one");
        serve("c8/playlist.json", playlist("c8", 7, "one.mp4"));
        PlayerActivity activity = sync(launch().get(), "c8");
        // Deleting the file means any download would bring it back.
        assertTrue(movie("one.mp4").delete());
        sync(activity, "c8");
        // The timestamp is 7 both times, so nothing is fetched. The one toast is the first
        // "Updated.".
        assertFalse(movie("one.mp4").exists());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // Play loop

    @Test
    public void theEndOfAMoviePlaysTheNextAndAfterTheLastTheFirst() {
        saved("c3", playlist("c3", 1, "a.mp4", "b.mp4"), 0);
        PlayerActivity activity = launch().get();
        // Called directly to act as the end of each movie.
        MediaPlayer.OnCompletionListener completion = shadowOf(activity.videoView).getOnCompletionListener();
        assertEquals(uri("a.mp4"), playing(activity));
        completion.onCompletion(null);
        assertEquals(uri("b.mp4"), playing(activity));
        completion.onCompletion(null);
        // After b.mp4, the last entry, the loop wraps to a.mp4.
        assertEquals(uri("a.mp4"), playing(activity));
    }

    // Resume

    @Test
    public void aNewStartShowsTheSavedCodeAndPlaysTheSavedPlaylistWithoutFetching() throws Exception {
        serve("c4/one.mp4", "one");
        serve("c4/playlist.json", playlist("c4", 1, "one.mp4"));
        ActivityController<PlayerActivity> first = launch();
        sync(first.get(), "c4");
        // The first activity is fully torn down before the second launch.
        first.pause().stop().destroy();
        // With the served playlist removed, any fetch on restart would fail with a toast, so a
        // toast count of 1 proves no fetch happened.
        Files.delete(media.getRoot().toPath().resolve("media/c4/playlist.json"));
        PlayerActivity activity = launch().get();
        // Lets any fetch the start might launch finish before asserting.
        PlayerStart.runTasks();
        assertEquals("c4", ((EditText) activity.findViewById(R.id.txtCode)).getText().toString());
        assertEquals(uri("one.mp4"), playing(activity));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aStartFetchesAgainOnceTheLastDownloadIsFourMinutesOld() throws Exception {
        serve("c5/new.mp4", "new");
        serve("c5/playlist.json", playlist("c5", 2, "new.mp4"));
        // Saved four minutes ago with timestamp 1 and old.mp4, while the server now offers
        // timestamp 2 with new.mp4.
        saved("c5", playlist("c5", 1, "old.mp4"), 4);
        PlayerActivity activity = launch().get();
        PlayerStart.runTasks();
        assertTrue(ShadowToast.showedToast("Updated."));
        assertEquals(uri("new.mp4"), playing(activity));
    }

    @Test
    public void pauseStopsTheFetch() throws Exception {
        serve("c9/one.mp4", "one");
        serve("c9/playlist.json", playlist("c9", 1, "one.mp4"));
        ActivityController<PlayerActivity> controller = launch();
        ((EditText) controller.get().findViewById(R.id.txtCode)).setText("c9");
        controller.get().findViewById(R.id.update_button).performClick();
        // Pausing right after the click, before any task has run, must stop the fetch.
        controller.pause();
        PlayerStart.runTasks();
        assertFalse(movie("one.mp4").exists());
        // Neither "Updated." nor a failure toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // Controls

    @Test
    public void aTapTogglesTheControlsAndBackHidesThemBeforeClosing() {
        PlayerActivity activity = launch().get();
        View video = activity.findViewById(R.id.fullscreen_content);
        // The controls start shown with no saved code, so the first tap hides them.
        video.performClick();
        assertFalse(controlsShown(activity));
        video.performClick();
        assertTrue(controlsShown(activity));
        // Back with the controls shown only hides them. The activity closes on the next press,
        // when they are hidden.
        activity.onBackPressed();
        assertFalse(controlsShown(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static ActivityController<PlayerActivity> launch() {
        // setup moves the activity through create, start, resume and visible.
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    /** Types the code, presses Update and waits for the downloads to end. */
    private static PlayerActivity sync(PlayerActivity activity, String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.txtCode)).setText(code);
        activity.findViewById(R.id.update_button).performClick();
        // Waits until the sync's tasks and the main-thread work they post have ended.
        PlayerStart.runTasks();
        return activity;
    }

    /** Whether the control bar shows, once its animation ends; the system bars follow it. */
    private static boolean controlsShown(PlayerActivity activity) {
        // Advances the main looper's clock by one second so the show or hide animation and any
        // delayed hide run to their end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean shown = activity.findViewById(R.id.fullscreen_content_controls).getTranslationY() == 0;
        int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Checks the system bars too: when shown, neither hide bit is set on the video view, and
        // when hidden, both are. So every call also asserts that the bars follow the controls.
        assertEquals(shown ? 0 : bars, activity.videoView.getSystemUiVisibility() & bars);
        return shown;
    }

    private void serve(String path, String content) throws IOException {
        // The media/ prefix matches the request path /media/<path> that the server maps to this
        // file.
        Path file = media.getRoot().toPath().resolve("media/" + path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes());
    }

    private static String playlist(String code, long timestamp, String... names) {
        // Each name becomes one movie entry whose url ends in /media/<code>/<name> and whose
        // filename is the name, joined by commas. For example, playlist("c2", 5, "one.mp4",
        // "two.mp4") gives version 1, timestamp 5 and two entries.
        return "{\"version\":1,\"timestamp\":" + timestamp + ",\"movies\":[" + Arrays.stream(names)
                .map(name -> "{\"url\":\"http://playlists.example/media/" + code + "/" + name
                        + "\",\"filename\":\"" + name + "\"}")
                .collect(Collectors.joining(",")) + "]}";
    }

    /** Saves a code and its playlist as a sync did, minutesAgo before now. */
    private static void saved(String code, String playlist, int minutesAgo) {
        // The sync time is set minutesAgo minutes before now. A 4 triggers a new fetch at start,
        // as the c5 test shows.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutesAgo);
        // commit writes synchronously, so an activity launched next reads these values.
        prefs().edit().putString("sync_code", code).putString("playlist", playlist)
                .putString("lastDownload", new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(time.getTime()))
                .commit();
    }

    private static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        // The file is named after the application info name, and mode 0 makes it private.
        return app.getSharedPreferences(app.getApplicationInfo().name, 0);
    }

    private static File movie(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(movie(name).toPath()));
    }

    private static String uri(String name) {
        return "file://" + movie(name).getAbsolutePath();
    }

    private static String playing(PlayerActivity activity) {
        // Returns null when no video has been set.
        return shadowOf(activity.videoView).getVideoURIString();
    }
}
