/*
 * Plays a video stream under a title, with a back button. onCreate sets the title from the
 * intent's video_view_title extra, then points the VideoView at the video_streaming_url string
 * resource and starts it. The back button finishes this activity, which returns to the screen that
 * launched it.
 */
package com.meldero.radiostream.radiostream;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoViewActivity extends Activity{

    Button goBack;
    VideoView vidView;
    TextView videoViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        videoViewTitle = (TextView) findViewById(R.id.video_view_title);
        String videoViewTitleString = getIntent().getStringExtra("video_view_title");
        videoViewTitle.setText(videoViewTitleString);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        //Initiate VideoView:
        String vidAddress = getString(R.string.video_streaming_url);
        // Uri.parse does not validate its input, so an empty or malformed address fails only
        // later, inside the VideoView.
        Uri vidUri = Uri.parse(vidAddress);

        vidView = (VideoView)findViewById(R.id.video_streaming);

        vidView.setVideoURI(vidUri);
        vidView.start();

        goBack = (Button) findViewById(R.id.go_back);
        goBack.setTypeface(font);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainActivity();
            }
        });
    }
    private void goToMainActivity() {
        // finish() pops this activity; the MainActivity that launched it is still on the stack, so
        // no new instance is created.
        finish();
    }
}
