/*
 * Builds, but does not post, the ongoing playback notification from a NotificationModel.
 * getNotification11 uses the compat builder with a media style: a play/pause action and a stop
 * action, both shown in the compact view. getNotificationKitkat uses the platform builder with a
 * custom RemoteViews layout, wiring its buttons to the same pending intents. In both, a tap on the
 * body sends the model's open intent and the stop controls send its cancel intent.
 */
package com.ralrovio.library;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralrovio.player.R;

public class NotificationProvider {

    /**
     * On Android 8.0 and later a notification is shown only if a channel with this ID was created
     * before it is posted.
     */
    String NOTIFICATION_CHANNEL_ID = "my24_service";

    public Notification getNotification11(NotificationModel model, Context with) {

        // Play and pause share playPausePending, so only the icon and label differ; the receiver
        // decides whether to stop or resume.
        NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.btn_playback_play, "play", model.playPausePending);
        if (model.isPlaying)
            action = new NotificationCompat.Action(R.drawable.btn_playback_pause_real, "pause", model.playPausePending);

        NotificationCompat.Action stop = new NotificationCompat.Action(R.drawable.btn_notification_collapse, "stop", model.cancelPending);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // Indices refer to actions in the order added below: 0 is play/pause and 1 is stop, so
        // reordering addAction calls changes which buttons appear compact.
        mediaStyle.setShowActionsInCompactView(0, 1);
        mediaStyle.setCancelButtonIntent(model.cancelPending);
        // Linking the session token lets the system treat this as that session's media
        // notification.
        mediaStyle.setMediaSession(model.mediaSession.getSessionToken());

        // Create client notification builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(with, NOTIFICATION_CHANNEL_ID);

        // Add buttons & media style.
        builder.setSmallIcon(R.drawable.notification_icon) // Default icon from app.
                .setContentIntent(model.openPending) // On notification tap - open player avtivity.
                .setContentTitle(model.mediaDescription.getTitle()) // Station name.
                .setContentText(model.mediaDescription.getSubtitle()) // Now playing metadata.
                .setPriority(NotificationCompat.PRIORITY_HIGH) // High priority.
                .addAction(action) // Play/pause button.
                .addAction(stop) // Stop button.
                .setStyle(mediaStyle) // Apply media style.
                .setUsesChronometer(false) // Disable timer.
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Visible even on lock screen.
                .setOngoing(true); // Cant be deleted by user.

        // The caller must still post or start-foreground with the returned notification.
        return builder.build();
    }

    public Notification getNotificationKitkat(NotificationModel model, Context with){

        Bitmap bm = model.mediaDescription.getIconBitmap();

        // Create client notification builder.
        Notification notification;
        Notification.Builder builder;
        // The channel-taking constructor exists only from API 26, so older devices use the plain
        // one.
        if (Build.VERSION.SDK_INT >= 26)
            builder = new Notification.Builder(with, NOTIFICATION_CHANNEL_ID);
        else
            builder = new Notification.Builder(with);

        // Set notifications compact view.
        RemoteViews compact = new RemoteViews(with.getPackageName(), R.layout.notification);
        // Subtitle goes on line one and title on line two, the reverse of the compat builder's
        // title/text order.
        compact.setTextViewText(R.id.notification_line_one, model.mediaDescription.getSubtitle());
        compact.setTextViewText(R.id.notification_line_two, model.mediaDescription.getTitle());
        // The compact layout uses the "real" pause icon, while the expanded view below uses the
        // plain pause drawable.
        compact.setImageViewResource(R.id.notification_play, model.isPlaying ? R.drawable.btn_playback_pause_real : R.drawable.btn_playback_play);
        compact.setImageViewBitmap(R.id.notification_image, bm);
        // The collapse button sends the cancel intent rather than just closing the view.
        compact.setOnClickPendingIntent(R.id.notification_collapse, model.cancelPending);
        compact.setOnClickPendingIntent(R.id.notification_play, model.playPausePending);
        // Add buttons & styling.
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(model.openPending)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(compact)
                .setUsesChronometer(true)
                .setOngoing(true);

        notification = builder.build();

        // The visibility field exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= 21)
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        // Added after build so the notification also survives a user's clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Build expanded view (not attached to the notification).
        RemoteViews expanded = new RemoteViews(with.getPackageName(), R.layout.notification_expanded);
        expanded.setTextViewText(R.id.notification_line_one, model.mediaDescription.getSubtitle());
        expanded.setTextViewText(R.id.notification_line_two, model.mediaDescription.getTitle());
        expanded.setImageViewResource(R.id.notification_expanded_play, model.isPlaying ? R.drawable.btn_playback_pause : R.drawable.btn_playback_play);
        expanded.setImageViewBitmap(R.id.notification_image, bm);
        expanded.setOnClickPendingIntent(R.id.notification_collapse, model.cancelPending);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_play, model.playPausePending);

        return notification;
    }
}
