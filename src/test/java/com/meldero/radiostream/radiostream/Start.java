package com.meldero.radiostream.radiostream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README), not part of the test run: launches MainActivity from the launcher intent
 * with the stand-ins running, prints what the screen and the notification show as it changes for a
 * few seconds, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends RadioTestBase {

    @Test
    public void run() throws Exception {
        // Set before launch so the first metadata block already carries this title.
        radio.setTitle("Noticias de la mañana");
        launch();
        String shown = "";
        // One main-looper task at a time, so each step of the start shows.
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 5000; ) {
            // Sleeps when idle so the player and server threads can post; otherwise runs a single
            // task.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String now = "radio stand-in: " + radio.connections() + " stream request(s) answered\nscreen: title='" + ((TextView) activity.findViewById(R.id.streamTitle)).getText()
                    + "' " + (visible(R.id.play) ? "play" : "pause") + " shown, video " + (visible(R.id.video_streaming) ? "shown" : "hidden")
                    + ", latest toast: " + ShadowToast.getTextOfLatestToast()
                    + "\nnotification: title='" + notificationTitle() + "' "
                    + (notificationView().findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " shown";
            // Prints only when something changed, so each distinct state appears once.
            if (!now.equals(shown)) System.out.println(shown = now);
        }
        View root = activity.getWindow().getDecorView();
        // Needs the laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }
}
