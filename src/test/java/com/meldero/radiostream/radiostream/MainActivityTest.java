/*
 * Drives MainActivity under Robolectric against the radio and status servers that RadioTestBase
 * runs on this machine, and checks the screen, the posted notification player and the audio
 * manager's shadow. On launch the radio starts, then stops once the status refusal arrives. Most
 * tests therefore call launchBehindRefusal, which lets the refusal land and then presses play.
 * Player callbacks come from other threads, so every check of playing state goes through await or
 * idleFor, which run the main looper until the views settle.
 */
package com.meldero.radiostream.radiostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RadioTestBase {

    /**
     * On launch the play button gets the icon font, a notification is posted, music focus is
     * requested and the radio server sees a new request. The refusal then shows as a toast, hides
     * the video button, stops playback and abandons the same focus listener it requested.
     */
    @Test
    public void launchShowsScreenPostsNotificationStartsRadioUntilTheStatusRefusal() {
        // The server's counter is static and shared by all tests, so only its growth from this
        // value shows a new stream request.
        int connections = radio.connections();
        launch();

        assertNotSame(Typeface.DEFAULT, ((Button) activity.findViewById(R.id.play)).getTypeface());
        assertNotNull(notificationView());
        AudioManager audioManager = audioManager();
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audioManager).getLastAudioFocusRequest().streamType);
        await(() -> radio.connections() > connections);

        // String.valueOf turns a missing toast into "null", so equals can compare without a null
        // check.
        await(() -> REFUSAL.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(visible(R.id.video_streaming));
        awaitPlaying(false);
        assertEquals(shadowOf(audioManager).getLastAudioFocusRequest().listener,
                shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void streamTitlesShowInTurnOnScreenAndNotificationOtherKeysIgnored() {
        launchBehindRefusal();
        TextView title = (TextView) activity.findViewById(R.id.streamTitle);
        for (String next : new String[] {"Primera canción", "Segunda canción"}) {
            radio.setTitle(next);
            // The stand-in sends StreamUrl='' after each title: ignored, so the title stays.
            await(() -> next.equals(title.getText().toString()) && next.equals(notificationTitle()));
            // The extra 200 ms lets later metadata reach the main looper before the title is
            // checked a second time.
            idleFor(200);
            assertEquals(next, title.getText().toString());
        }
        // Marquee ellipsizing makes a long title scroll instead of being cut off.
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
    }

    @Test
    public void pauseStopsClearsTitleAndShowsPlayThenPlayRestarts() {
        // Set before launch, so the first metadata block the server sends already carries this
        // title; the server sends a title only when it differs from the last one sent.
        radio.setTitle("En vivo");
        launchBehindRefusal();
        await(() -> "En vivo".equals(notificationTitle()));

        click(R.id.pause);
        awaitPlaying(false);
        // Pausing clears the title both on screen and in the notification, and gives up audio
        // focus.
        assertEquals("", ((TextView) activity.findViewById(R.id.streamTitle)).getText().toString());
        assertEquals("", notificationTitle());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.pause).getVisibility());
        assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusListener());

        // Play must open a new stream request, shown by the counter rising above this value.
        int connections = radio.connections();
        click(R.id.play);
        awaitPlaying(true);
        assertTrue(radio.connections() > connections);
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void focusLossStopsGainRestartsButNotAfterUserPause() {
        launchBehindRefusal();
        // The listener from the last focus request is called directly, as the system would call
        // it.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager()).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitPlaying(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying(true);

        click(R.id.pause);
        awaitPlaying(false);
        int connections = radio.connections();
        // After a user pause, a gain must not reconnect: the connection count stays the same
        // through 500 ms of idling.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleFor(500);
        assertEquals(connections, radio.connections());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void volumeBarAndKeysSetMusicVolume() {
        launchBehindRefusal();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.volumeBar);
        // The bar covers the music stream's own 0 to max range, so progress equals volume without
        // any scaling.
        assertEquals(audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());

        // Setting progress from code still reaches the bar's change listener, which sets the music
        // volume to 5.
        bar.setProgress(5);
        assertEquals(5, audioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume keys are consumed and move one step each: 5 up to 6, then two downs to 4, with
        // the bar following every step.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, bar.getProgress());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void backSendsTaskToBackAndKeepsPlaying() {
        launchBehindRefusal();
        // Back is consumed and moves the task behind others instead of finishing, so the stream
        // keeps playing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        idleFor(300);
        assertFalse(activity.isFinishing());
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void closeAsksFirstNoDismissesYesCancelsNotificationAndFinishes() {
        launchBehindRefusal();
        click(R.id.close);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("¿Está seguro que desea salir?", shadowOf(dialog).getMessage().toString());
        // No only dismisses the dialog: the activity keeps running and the notification stays.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idleFor(0) runs the queued dismissal on the main looper without sleeping.
        idleFor(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertNotNull(notificationView());

        click(R.id.close);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes finishes the activity and cancels the notification, so notificationView returns
        // null.
        idleFor(0);
        assertTrue(activity.isFinishing());
        assertNull(notificationView());
    }

    @Test
    public void failedStatusRequestLeavesTheRadioPlaying() throws Exception {
        // With the status server closed, the status request fails. The radio must then keep
        // playing and keep the video button, and no toast may appear.
        status.close();
        try {
            launch();
            awaitPlaying(true);
            idleFor(1000);
            assertTrue(visible(R.id.pause));
            assertTrue(visible(R.id.video_streaming));
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // A new server is put back on the same port because the field is shared by the class's
            // other tests and is closed again in stopStandIns.
            status = new StatusServer(18001);
        }
    }

    AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
