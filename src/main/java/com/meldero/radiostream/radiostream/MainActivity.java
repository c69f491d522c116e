/*
 * Runs a single-screen internet radio player: onCreate wires the buttons, volume bar and audio
 * focus listener, creates the ongoing notification, starts the stream and then asks a remote
 * service whether playback is suspended. play() requests audio focus and calls
 * MultiPlayer.playAsync. The player reports back through the callback set in onCreate, which swaps
 * the play and pause buttons on the UI thread and mirrors them in PlayerNotification. The focus
 * listener, the user's pause and the service check all stop or restart the same MultiPlayer,
 * coordinated through isPlaying and shouldListenToAudioFocusListener. Back only moves the task to
 * the background, while close() cancels the notification and finishes.
 */
package com.meldero.radiostream.radiostream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements IPlayer {
    private String TAG = this.getClass().getSimpleName();

    private TextView streamTitle, volumeOff, volumeUp;
    private SeekBar volumeBar;
    private Button play, pause, videoStreaming, personalWeb, twitter, facebook, close, share, stars;

    private String radioStreamingUrl, videoStreamingUrl, twitterAccount, facebookAccount, personalWebAccount;

    AudioManager audioManager;

    private PlayerNotification playerNotification;

    private AQuery aQuery;

    PlayerCallback initialPlayerCallback = new PlayerCallback() {

        public void playerStarted() {
            if (serviceSuspended == true) {
                aacMp3Player.stop();
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {

        }

        public void playerStopped(int perf) {

        }

        public void playerException(Throwable t) {

        }

        public void playerMetadata(final String key, final String value) {

        }

        @Override
        public void playerAudioTrackCreated(AudioTrack audioTrack) {

        }
    };

    /**
     * Built with initialPlayerCallback, but onCreate replaces that callback before its first play()
     * call, so the callbacks set there drive the UI.
     */
    MultiPlayer aacMp3Player = new MultiPlayer(initialPlayerCallback);

    /**
     * Set to true by jsonCallback when the service reports the radio disabled; read only by
     * initialPlayerCallback.
     */
    private Boolean serviceSuspended = false;
    /**
     * Set by close() before finish(); the playerStopped callback checks it, so a stop that arrives
     * after the notification is cancelled neither touches the views nor re-posts the notification
     * through updateNotificationPlayerButtons.
     */
    private boolean isApplicationClosed = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Important when the user makes click on the notification player buttons. This allows to
        //instantiate this object so the user can use it anywhere.
        PlayerHolder.createInstance(this);

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The JVM accepts one stream handler factory per process, so a second call, such as when
        // this activity is created again in the same process, throws an Error; catching Throwable
        // covers that, and the factory set first stays in place. Returning null for other
        // protocols leaves their default handlers in use.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d("LOG", "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol))
                        return new IcyURLStreamHandler();
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w("LOG", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_main);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        volumeBar = (SeekBar) findViewById(R.id.volumeBar);

        share = (Button) findViewById(R.id.share);
        stars = (Button) findViewById(R.id.stars);
        play = (Button) findViewById(R.id.play);
        pause = (Button) findViewById(R.id.pause);
        videoStreaming = (Button) findViewById(R.id.video_streaming);
        personalWeb = (Button) findViewById(R.id.personal_web);
        twitter = (Button) findViewById(R.id.twitter);
        facebook = (Button) findViewById(R.id.facebook);
        close = (Button) findViewById(R.id.close);
        streamTitle = (TextView) findViewById(R.id.streamTitle);
        volumeOff = (TextView) findViewById(R.id.volumeOff);
        volumeUp = (TextView) findViewById(R.id.volumeUp);

        share.setTypeface(font);
        stars.setTypeface(font);
        play.setTypeface(font);
        pause.setTypeface(font);
        videoStreaming.setTypeface(font);
        personalWeb.setTypeface(font);
        twitter.setTypeface(font);
        facebook.setTypeface(font);
        close.setTypeface(font);
        volumeOff.setTypeface(font);
        volumeUp.setTypeface(font);

        // Marquee scrolling runs only when the view is selected and single-line, so all three
        // settings are needed for long titles to scroll.
        streamTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        streamTitle.setSelected(true);
        streamTitle.setSingleLine();

        personalWebAccount = getString(R.string.radio_personal_web_account);

        radioStreamingUrl = this.getResources().getString(R.string.radio_url);
        videoStreamingUrl = getString(R.string.video_streaming_url);

        twitterAccount = getString(R.string.radio_twitter_account);
        facebookAccount = getString(R.string.radio_facebook_account);

        // Progress maps directly onto the music stream's volume index, 0..max. The listener is
        // attached later, so this initial position, the current volume, does not change it.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An empty string resource hides the matching button, so which controls appear is set per
        // build through resources alone.
        if (radioStreamingUrl.isEmpty()){
            play.setVisibility(View.GONE);
        }
        else {
            play.setVisibility(View.VISIBLE);
        }

        if (videoStreamingUrl.isEmpty()){
            videoStreaming.setVisibility(View.GONE);
        }

        if (personalWebAccount.isEmpty()){
            personalWeb.setVisibility(View.GONE);
        }

        if (twitterAccount.isEmpty()){
            twitter.setVisibility(View.GONE);
        }

        if (facebookAccount.isEmpty()){
            facebook.setVisibility(View.GONE);
        }

        // Pause stays hidden until the playerStarted callback swaps it in for play.
        pause.setVisibility(View.GONE);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAppOnGooglePlayStore();
            }
        });

        stars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                starsAppOnGooglePlayStore();
            }
        });

        // Inside the anonymous listeners this refers to the listener, so the activity is captured
        // here for the Intent constructors.
        final Context activity = this;
        videoStreaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoStreamingView(activity);
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });

        personalWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPersonalWeb(activity);
            }
        });

        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTwitterAccount(activity);
            }
        });

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFacebookAccount(activity);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialogForClosingTheApp();
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Runs for programmatic setProgress calls too, since fromUser is not checked, so
            // onKeyDown's resync re-applies the volume it just read. Flag 0 changes the volume
            // without showing the system volume panel.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        // Replaces the initial callback before the first play() below. View changes are posted
        // through runOnUiThread. Passing false to updateNotificationPlayerButtons shows pause in
        // the notification, and passing true shows play.
        aacMp3Player.setPlayerCallback(new PlayerCallback() {
            public void playerStarted() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    // Focus handling is enabled only once a stream has really started, so a focus
                    // change before the first start does nothing.
                    shouldListenToAudioFocusListener = true;
                    isPlaying = true;
                    play.setEnabled(true);
                    play.setVisibility(View.GONE);
                    pause.setEnabled(true);
                    pause.setVisibility(View.VISIBLE);
                    playerNotification.updateNotificationPlayerButtons(false);
                    }
                });
            }

            public void playerStopped(final int perf) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    if(!isApplicationClosed){
                        isPlaying = false;
                        // Clearing the title through setStreamTitle also blanks the notification's
                        // title.
                        setStreamTitle("");
                        play.setEnabled(true);
                        play.setVisibility(View.VISIBLE);
                        pause.setEnabled(true);
                        pause.setVisibility(View.GONE);
                        playerNotification.updateNotificationPlayerButtons(true);
                    }
                    }
                });
            }

            public void playerException(final Throwable t) {
            }

            public void playerMetadata(final String key, final String value) {
                // Metadata other than StreamTitle is ignored, and titles are shown only when the
                // display_stream_title boolean resource is true.
                Boolean displayStreamTitle = getResources().getBoolean(R.bool.display_stream_title);
                if (displayStreamTitle) {
                    if ("StreamTitle".equals(key)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStreamTitle(value);
                            }
                        });
                    }

                }
            }

            @Override
            public void playerAudioTrackCreated(AudioTrack audioTrack) {

            }

            @Override
            public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {

            }

        });

        // Must be assigned before play() below, since requestAudioFocus registers this listener.
        // Both kinds of loss stop the stream and both kinds of gain restart it, but only while
        // shouldListenToAudioFocusListener is true. A user pause clears that flag, so regaining
        // focus does not resume a stream the user stopped. Example: a transient loss stops the
        // stream, playerStopped sets isPlaying false, and the later AUDIOFOCUS_GAIN calls
        // startStreaming.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (shouldListenToAudioFocusListener == true && isPlaying == true) {
                        // Focus is kept here: pauseStreaming only stops the player, so the
                        // listener stays registered for the matching gain.
                        pauseStreaming();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (shouldListenToAudioFocusListener == true && isPlaying == true) {
                        pauseStreaming();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (shouldListenToAudioFocusListener == true && isPlaying == false) {
                        startStreaming();
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    if (isPlaying == false && shouldListenToAudioFocusListener == true) {
                        startStreaming();
                    }
                }
            }
        };

        // Created before play() because the player callbacks update playerNotification.
        createNotificationPlayer();

        // Starts the stream on launch; if the service check below reports a suspension,
        // disableService stops it again.
        this.play();

        //Check if the service is disabled
        this.checkIfServiceIsDisabled();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public void setStreamTitle(String streamTitleValue) {
        // The title is inserted as HTML inside small tags, so it is shown one size smaller; an
        // empty string leaves an empty label.
        streamTitle.setText(Html.fromHtml("<small>" + streamTitleValue + "</small>"));
        playerNotification.updateNotificationPlayerStreamTitle(streamTitleValue);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // FLAG_SHOW_UI shows the system volume panel, and the bar is then resynced to the
                // new index; at the maximum or at zero the index does not change.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handled = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                handled = true;
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back keeps the app running in the background instead of finishing, so the stream
                // continues; only close() ends the activity.
                moveTaskToBack(true);
                handled = true;
                break;
            default:
                break;
        }

        // Keys other than volume and back return false, so they are not consumed here.
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Same as the back key case in onKeyDown: the task moves to the background and playback
        // continues.
        moveTaskToBack(true);
    }

    public void checkIfServiceIsDisabled() {
        aQuery = new AQuery(this);

        String serviceUrl = getString(R.string.service_url);
        // parseInt throws NumberFormatException for a non-numeric radio_id and drops leading
        // zeros, so a radio_id of "007" with service_url S gives S/radio/isServiceDisabled/7.
        Integer radioId = Integer.parseInt(getString(R.string.radio_id));

        String url = serviceUrl + "/radio/isServiceDisabled/" + radioId;

        // AQuery fetches the JSON asynchronously and invokes the method named jsonCallback on this
        // object, so that method must stay public with its (String, JSONObject, AjaxStatus)
        // signature.
        aQuery.ajax(url, JSONObject.class, this, "jsonCallback");
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        // A null body, such as after a failed request, leaves the service enabled. A missing
        // serviceDisabled key raises JSONException, which is only printed; a non-boolean value
        // makes the cast throw ClassCastException, which is not caught here.
        if (json != null) {
            try {
                Boolean serviceDisabled = (Boolean) json.get("serviceDisabled");

                if (serviceDisabled) {
                    this.disableService();

                    serviceSuspended = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void disableService() {
        // pause() stops the stream and releases focus; the play and video buttons are then set to
        // GONE and a long toast is shown.
        this.pause();
        play.setVisibility(View.GONE);
        videoStreaming.setVisibility(View.GONE);
        showDisabledServiceMessage();
    }

    private void showDisabledServiceMessage() {
        Context context = getApplicationContext();
        CharSequence text = "Lo sentimos pero el servicio se encuentra suspendido...";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    private void showVideoStreamingView(Context packageContext) {
        Intent intent = new Intent(packageContext, VideoViewActivity.class);
        // VideoViewActivity receives the url and video_view_title extras.
        intent.putExtra("url", videoStreamingUrl);
        intent.putExtra("video_view_title", "Transmisión de video");
        startActivity(intent);
    }

    private void showPersonalWeb(Context packageContext) {
        Intent intent = new Intent(packageContext, WebViewActivity.class);
        String url = personalWebAccount;
        intent.putExtra("url", url);
        intent.putExtra("web_view_title", "Nuestra página web");
        startActivity(intent);
    }

    private void showFacebookAccount(Context packageContext) {
        Intent intent = new Intent(packageContext, WebViewActivity.class);
        // Re-read from resources; it holds the same value as the facebookAccount field, whose
        // emptiness hid this button.
        String url = getString(R.string.radio_facebook_account);
        intent.putExtra("url", url);
        intent.putExtra("web_view_title", "Nuestro facebook");
        startActivity(intent);
    }

    private void showTwitterAccount(Context packageContext) {
        Intent intent = new Intent(packageContext, WebViewActivity.class);
        // Re-read from resources; it holds the same value as the twitterAccount field, whose
        // emptiness hid this button.
        String url = getString(R.string.radio_twitter_account);
        intent.putExtra("url", url);
        intent.putExtra("web_view_title", "Nuestro twitter");
        startActivity(intent);
    }

    private void shareAppOnGooglePlayStore() {
        String packageName = getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Shares a store link built from this app's package name as plain text; with no chooser,
        // the system picks the target or asks for it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void starsAppOnGooglePlayStore() {
        String packageName = getPackageName();
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            this.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            this.startActivity(intent);
        }
    }

    /**
     * True from playerStarted until the user pauses; the focus listener acts only while it is set.
     */
    private boolean shouldListenToAudioFocusListener = false;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Follows the player callbacks, not calls to play(): it is true after playerStarted and false
     * after playerStopped.
     */
    private boolean isPlaying = false;

    /**
     * Requests lasting focus for the endless stream. When focus is denied nothing starts and play
     * stays enabled. playerStarted later hides play and re-enables it.
     */
    public void play() {
        //Request audio focus for playback
        int result = audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request focus for playback of unknown duration.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // When we have audio focus.
            this.startStreaming();
            // Disabled until playerStarted re-enables it, so repeated taps cannot issue further
            // playAsync calls while the stream is starting.
            play.setEnabled(false);
        }
    }

    public void pause() {
        this.pauseWithoutUpdatingPlayerNotification();
        // Pause stays disabled until playerStopped re-enables and hides it, so the button cannot
        // be hit twice during the stop.
        pause.setEnabled(false);
    }

    private void pauseWithoutUpdatingPlayerNotification() {
        // Clearing the flag stops the focus listener from restarting the stream when focus
        // returns, and abandoning focus unregisters that listener.
        this.pauseStreaming();
        this.shouldListenToAudioFocusListener = false;
        audioManager.abandonAudioFocus(afChangeListener);
    }

    public void startStreaming() {
        // playAsync returns at once; started, stopped and metadata events arrive through the
        // callback set in onCreate. The focus listener calls this directly, without a new focus
        // request.
        aacMp3Player.playAsync(radioStreamingUrl);
    }

    public void pauseStreaming() {
        // Stops only the player; focus and shouldListenToAudioFocusListener stay as they are,
        // which lets a later focus gain restart the stream.
        aacMp3Player.stop();
    }

    public void close() {
        try {
            // Set before finish() so that the playerStopped callback triggered by onDestroy leaves
            // the cancelled notification alone.
            isApplicationClosed = true;

            playerNotification.closeNotification();

            // finish() leads to onDestroy, which stops the stream and releases audio focus.
            finish();
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    private void showConfirmationDialogForClosingTheApp() {
        // Only the positive button closes the app; the negative button has no listener and just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cerrar radio")
                .setMessage("¿Está seguro que desea salir?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void createNotificationPlayer() {
        playerNotification = new PlayerNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whether the activity is reached through close() or destroyed by the system, the stream
        // is stopped and focus released here; the pause button is not touched because the views
        // are going away.
        this.pauseWithoutUpdatingPlayerNotification();
    }

    public Boolean isPlayButtonPressed() {
        // Play is GONE while a stream is running, after playerStarted, and also when radio_url is
        // empty, so both cases read as pressed.
        return play.getVisibility() == View.GONE;
    }

}
