package com.meldero.radiostream.radiostream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.IcyServer;
import stubs.StatusServer;

/** Runs the stand-ins of stubs/ on the ports that strings.xml names and launches MainActivity. */
public abstract class RadioTestBase {
    /**
     * Must match the app's toast text exactly, or every refusal wait times out.
     */
    static final String REFUSAL = "Lo sentimos pero el servicio se encuentra suspendido...";

    static IcyServer radio;
    static StatusServer status;

    final Context context = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // These ports must be the ones strings.xml names; both servers live for the whole class.
        radio = new IcyServer(18000);
        status = new StatusServer(18001);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        radio.close();
        status.close();
    }

    @After
    public void stopRadio() {
        // Stops the stream so one test's playback does not reach the next test's counts.
        if (activity != null) activity.pauseStreaming();
    }

    /** Launches MainActivity as the launcher does, without waiting for anything. */
    MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Launches, waits for the status refusal to land, then starts the radio again with play. */
    MainActivity launchBehindRefusal() {
        launch();
        await(() -> REFUSAL.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        click(R.id.play);
        awaitPlaying(true);
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void awaitPlaying(boolean playing) {
        // Requires exactly one of the two buttons, not a moment when both or neither show.
        await(() -> visible(R.id.pause) == playing && visible(R.id.play) != playing);
    }

    /** The posted notification player's views, as a device would show them. */
    View notificationView() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must be the id the app posts with; null once the notification is cancelled.
        Notification notification = shadowOf(manager).getNotification(548853);
        // Null when nothing is posted, which the close tests rely on.
        return notification == null ? null : notification.contentView.apply(context, null);
    }

    String notificationTitle() {
        return ((TextView) notificationView().findViewById(R.id.streamTitle)).getText().toString();
    }

    /** Runs the main looper until the condition holds; player callbacks arrive from other threads. */
    static void await(BooleanSupplier condition) {
        // Gives up after 10 s, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idleFor(20);
        }
    }

    static void idleFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The sleep comes first so posts from player threads are queued before the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
