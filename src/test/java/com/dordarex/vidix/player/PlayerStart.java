/*
 * Launches PlayerActivity under Robolectric and prints what the app did, as a manual run rather
 * than a check. If the sync.code property is set, it types that code and presses Update before
 * waiting on the tasks. It then prints the code field, the controls state, every toast, the files
 * in the Movies folder and the sequence of played URIs. The sequence comes from firing the
 * completion listener until the loop returns to the first URI. runTasks is shared with
 * PlayerActivityTest to wait for downloads.
 */
package com.dordarex.vidix.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app here, with Robolectric as its host (see README); not part of the plain test run:
 * mvn -q test -Dtest=PlayerStart -Dsync.code=CODE -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws InterruptedException {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Without the property, only the state right after launch is printed.
        String code = System.getProperty("sync.code");
        if (code != null) {
            ((EditText) activity.findViewById(R.id.txtCode)).setText(code);
            activity.findViewById(R.id.update_button).performClick();
            runTasks();
        }
        System.out.println("Code: " + ((EditText) activity.findViewById(R.id.txtCode)).getText());
        System.out.println("Controls shown: " + activity.controller.isVisible());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read by reflection from the shadow's "text" field.
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // Sorting gives a stable order in the printout.
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("Movie file: " + file.getName() + " " + file.length() + " bytes");
        }
        ShadowVideoView video = shadowOf(activity.videoView);
        String first = video.getVideoURIString();
        System.out.println("Playing: " + first);
        // Stops once the first URI plays again, after 100 completions at most, or at once if
        // nothing is playing.
        for (int i = 0; first != null && i < 100; i++) {
            video.getOnCompletionListener().onCompletion(null);
            System.out.println("Playing: " + video.getVideoURIString());
            if (first.equals(video.getVideoURIString())) {
                break;
            }
        }
    }

    /** Runs the main looper until the app's background tasks have ended. */
    static void runTasks() throws InterruptedException {
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and queue can be
        // inspected.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Sleeps before each pass to give background threads time to run. Idling the looper then
        // runs results they posted, which may start more tasks. The loop ends only when no task is
        // active or queued and the looper is idle.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
