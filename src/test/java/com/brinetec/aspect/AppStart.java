package com.brinetec.aspect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Starts the app in its host, as the README says: from the launcher, or with -Daudio=FILE as
 * another app's ACTION_VIEW of that file. -Dseconds gives how long it runs, -Dtap a comma list of
 * button ids that the user taps in turn (each followed by that time). It prints the state and the
 * toasts, and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String audio = System.getProperty("audio", "");
        long ms = (long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!audio.isEmpty()) {
            File file = new File(audio).getAbsoluteFile();
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName().toLowerCase());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        }
        MainActivity activity = Host.start(intent.setClass(app, MainActivity.class)).get();
        Host.run(activity, ms);
        for (String id : System.getProperty("tap", "").split(",")) {
            if (id.isEmpty()) continue;
            View button = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
            System.out.println("tap " + id + ": " + button.performClick());
            Host.run(activity, ms);
        }
        System.out.println("state: " + MainActivity.state);
        for (Toast toast : shadowOf(app).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        Host.save(Host.draw(activity), new File("target/screen.png"));
        System.out.println("screen: target/screen.png");
    }
}
