/*
 * Drives one run of MainActivity under Robolectric from system properties, then reports what
 * followed. The intent is built first, and the activity gets the run time once. Each tap gets the
 * same run time again after it. Only then are the state, toasts, started activities and drawn
 * window read out. The file picker is installed before the activity starts, so a tap that opens
 * the picker has a result to receive.
 */
package com.brinetec.aspect;

import android.app.Application;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app in its host, as the README says: from the launcher, or with -Daudio=FILE as
 * another app's ACTION_VIEW of that file. -Dseconds gives how long it runs, -Dtap a comma list of
 * button ids that the user taps in turn (each followed by that time). It prints the state and the
 * toasts and the activities that the app started, and writes the window to target/screen.png.
 */
public class AppStart extends Host {
    @Test
    public void start() throws Exception {
        String audio = System.getProperty("audio", "");
        // The value may be fractional: the default "3" gives 3000 ms and "0.5" gives 500 ms.
        long ms = (long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000);
        Application app = RuntimeEnvironment.getApplication();
        installPicker();
        File file = new File(audio).getAbsoluteFile();
        // The name is lower-cased before the extension is taken, so "Song.WAV" is looked up as
        // "wav".
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName().toLowerCase());
        MainActivity activity = start(audio.isEmpty() ? launcher()
                : view(file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext))).get();
        run(activity, ms);
        // Splitting an empty property gives one empty string, which the check below skips, so by
        // default no tap runs.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (id.isEmpty()) continue;
            // Ids are resolved by name in the app's package, so -Dtap=btn_man,btn_stop reaches
            // R.id.btn_man and then R.id.btn_stop.
            View button = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            System.out.println("tap " + id + ": " + button.performClick());
            run(activity, ms);
        }
        System.out.println("state: " + MainActivity.state);
        for (String toast : toasts())
            System.out.println("toast: " + toast);
        for (String started : started())
            System.out.println("started: " + started);
        save(draw(activity), new File("target/screen.png"));
        System.out.println("screen: target/screen.png");
    }
}
