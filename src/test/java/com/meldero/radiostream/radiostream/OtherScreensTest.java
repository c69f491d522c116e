/*
 * Checks the screens and intents that MainActivity starts besides its own: the video page, the web
 * pages, the notification buttons, sharing and rating. Robolectric records started activities
 * instead of running them. So each test reads the recorded intent with nextStarted and, where the
 * screen matters, builds that activity from the intent by hand and presses its views.
 */
package com.meldero.radiostream.radiostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends RadioTestBase {

    /**
     * Each call takes the next recorded start in order, so a test reads one intent for each click.
     */
    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void videoButtonOpensPlayingVideoWhoseBackButtonFinishes() {
        launch();
        click(R.id.video_streaming);
        Intent intent = nextStarted();
        assertEquals(VideoViewActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the recorded intent, so the extras MainActivity put there reach
        // VideoViewActivity.
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        assertEquals("Transmisión de video", ((TextView) video.findViewById(R.id.video_view_title)).getText().toString());
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video_streaming));
        assertEquals(context.getString(R.string.video_streaming_url), player.getVideoURIString());
        // START only shows that the video view was told to play; no media is decoded under
        // Robolectric.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        video.findViewById(R.id.go_back).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void webButtonsOpenTheirPagesWhoseBackButtonFinishes() {
        launch();
        int[] buttons = {R.id.personal_web, R.id.twitter, R.id.facebook};
        // These arrays run in parallel with buttons: index i pairs a button with its page's URL
        // resource and its title.
        int[] urls = {R.string.radio_personal_web_account, R.string.radio_twitter_account, R.string.radio_facebook_account};
        String[] titles = {"Nuestra página web", "Nuestro twitter", "Nuestro facebook"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
            assertEquals(titles[i], ((TextView) web.findViewById(R.id.web_view_title)).getText().toString());
            assertEquals(context.getString(urls[i]), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            web.findViewById(R.id.go_back).performClick();
            assertTrue(web.isFinishing());
        }
    }

    /** Presses a button of the posted notification and runs the activity its pending intent starts. */
    PlayerNotificationActivity pressNotification(int id) {
        notificationView().findViewById(id).performClick();
        return Robolectric.buildActivity(PlayerNotificationActivity.class, nextStarted()).setup().get();
    }

    @Test
    public void notificationButtonsPausePlayAndClose() {
        launchBehindRefusal();
        // PlayerNotificationActivity finishes at once after acting, while the change in playing
        // state arrives later, hence awaitPlaying.
        assertTrue(pressNotification(R.id.pause).isFinishing());
        awaitPlaying(false);
        pressNotification(R.id.play);
        awaitPlaying(true);
        pressNotification(R.id.close);
        // Close from the notification finishes MainActivity directly, with no confirmation dialog,
        // unlike the screen's close button.
        assertTrue(activity.isFinishing());
        assertNull(notificationView());
    }

    @Test
    public void shareSendsTheStoreLinkAsPlainText() {
        launch();
        click(R.id.share);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The shared text is the store page built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreAppOrElseItsWebPage() {
        launch();
        Uri market = Uri.parse("market://details?id=" + context.getPackageName());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // With checkActivities on, startActivity throws when nothing resolves the intent, which is
        // what makes the app fall back from the market link to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // At first only the web page resolves, so the market attempt fails and the web link is
        // started. Once the market link also resolves, it is started first.
        answer(web);
        click(R.id.stars);
        assertEquals(web, nextStarted().getData());

        answer(market);
        click(R.id.stars);
        assertEquals(market, nextStarted().getData());
    }

    /**
     * Registers a made-up viewer for ACTION_VIEW on exactly this URI, so the package manager
     * resolves that intent.
     */
    void answer(Uri uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Viewer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }
}
