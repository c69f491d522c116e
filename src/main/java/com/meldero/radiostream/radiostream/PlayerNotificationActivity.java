package com.meldero.radiostream.radiostream;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by the notification player's buttons: runs the "DO" extra ("play", "pause" or "close")
 * on PlayerHolder's player and finishes without a screen of its own.
 */
public class PlayerNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs with no screen of its own; a missing or unknown "DO" extra runs no action.
        IPlayer player = PlayerHolder.getInstance().getPlayer();
        String action = getIntent().getStringExtra("DO");

        if ("play".equals(action)) {
            player.play();
        } else if ("pause".equals(action)) {
            player.pause();
        } else if ("close".equals(action)) {
            player.close();
        }

        // Finishes at once, whatever the action, so pressing a notification button never leaves a
        // blank screen.
        finish();
    }
}
