/*
 * Keeps one ongoing notification whose custom RemoteViews layout holds play, pause and close
 * buttons and a stream title. The constructor builds the layout, attaches the button intents and
 * posts the notification at once. MainActivity then calls the update methods as the player starts,
 * stops or receives titles, and calls closeNotification when the app closes. Each update changes
 * the shared RemoteViews, rebuilds from the same builder and re-posts under the same id, which
 * replaces the notification already shown.
 */
package com.meldero.radiostream.radiostream;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

/**
 * This class represents the notification player.
 *
 */
public class PlayerNotification {

    private Context ctx;

    private RemoteViews notificationView;

    private NotificationManager mNotificationManager;

    /**
     * Used by every notify call and by cancel, so each update replaces the existing notification
     * and closeNotification removes that same one.
     */
    private int notificationId = 548853;

    private Notification.Builder builder;

    @SuppressLint("NewApi")
    public PlayerNotification(Context ctx){
        int sdk = android.os.Build.VERSION.SDK_INT;

        this.ctx = ctx;

        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Ongoing, so the user cannot swipe the notification away while the player runs.
        builder = new Notification.Builder(ctx).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);

        notificationView = new RemoteViews(ctx.getPackageName(), R.layout.notification_view);

        setListeners(notificationView);

        builder.setContent(notificationView);

        Notification notification;

        // build() exists from API 16 (Jelly Bean) on; older releases use the deprecated
        // getNotification().
        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        }
        else{
            notification = builder.build();
        }

        mNotificationManager.notify(notificationId, notification);
    }

    public void setListeners(RemoteViews notificationView) {
        //play
        Intent buttonPlayIntent = new Intent(ctx, PlayerNotificationActivity.class);
        buttonPlayIntent.putExtra("DO", "play");

        // Each button gets its own request code, 0, 1 and 2. The three intents differ only in
        // their DO extra, which PendingIntent matching ignores, so a shared code would yield one
        // PendingIntent and FLAG_UPDATE_CURRENT would overwrite its extra with the last value.
        PendingIntent buttonPlayPendingIntent = PendingIntent.getActivity(ctx, 0, buttonPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.play, buttonPlayPendingIntent);

        //pause
        Intent buttonPauseIntent = new Intent(ctx, PlayerNotificationActivity.class);
        buttonPauseIntent.putExtra("DO", "pause");

        PendingIntent buttonPausePendingIntent = PendingIntent.getActivity(ctx, 1, buttonPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.pause, buttonPausePendingIntent);

        //close
        Intent buttonCloseIntent = new Intent(ctx, PlayerNotificationActivity.class);
        buttonCloseIntent.putExtra("DO", "close");

        PendingIntent buttonClosePendingIntent = PendingIntent.getActivity(ctx, 2, buttonCloseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.close, buttonClosePendingIntent);
    }

    @SuppressLint("NewApi")
    public void updateNotificationPlayerStreamTitle(String streamTitle){
        int sdk = android.os.Build.VERSION.SDK_INT;

        notificationView.setTextViewText(R.id.streamTitle, streamTitle);

        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
            mNotificationManager.notify(notificationId, builder.getNotification());
        }
        else{
            mNotificationManager.notify(notificationId, builder.build());
        }
    }

    public void updateNotificationPlayerButtons(Boolean shouldDisplayPlayButton){
        int sdk = android.os.Build.VERSION.SDK_INT;

        // True shows play and hides pause, and false does the reverse, so exactly one of the two
        // is visible after each call.
        notificationView.setViewVisibility(R.id.play, shouldDisplayPlayButton == true ? View.VISIBLE:View.GONE);
        notificationView.setViewVisibility(R.id.pause, shouldDisplayPlayButton == true ? View.GONE:View.VISIBLE);

        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
            mNotificationManager.notify(notificationId, builder.getNotification());
        }
        else{
            mNotificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Removes the notification; a later update call would post it again under the same id.
     */
    public void closeNotification(){
        mNotificationManager.cancel(notificationId);
    }
}
