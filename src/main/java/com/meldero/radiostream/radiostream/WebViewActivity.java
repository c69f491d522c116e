/*
 * Builds its screen once in onCreate from the activity_web_view layout. The title text and the
 * page address both come from the starting intent's extras. The back button, drawn in the bundled
 * icon font, only finishes the activity, so the screen that started it comes back.
 */
package com.meldero.radiostream.radiostream;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the web page of the "url" extra; the title comes from the "web_view_title" extra.
 */
public class WebViewActivity extends Activity{

    Button goBack;
    WebView webView;
    TextView webViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webViewTitle = (TextView) findViewById(R.id.web_view_title);
        webViewTitle.setText(getIntent().getStringExtra("web_view_title"));

        // The font is read from the app's assets on every onCreate and is set only on the back
        // button, so that button's label text renders in it.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));

        goBack = (Button) findViewById(R.id.go_back);
        goBack.setTypeface(font);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is kept when the page closes; the next start builds a new activity and
                // loads the page again.
                finish();
            }
        });
    }
}
