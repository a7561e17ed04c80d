/*
 * Carries the pending intents, media description, media session and play state that
 * NotificationProvider reads to build a playback notification, all assigned through the
 * constructor.
 */
package com.ralrovio.library;

import android.app.PendingIntent;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationModel {

    /**
     * Only its session token is used, to link the compat media-style notification to this session.
     */
    MediaSessionCompat mediaSession;

    PendingIntent openPending;
    PendingIntent playPausePending;
    PendingIntent cancelPending;

    MediaDescriptionCompat mediaDescription;

    /**
     * Chooses between the pause and play icons, since one shared pending intent serves both.
     */
    boolean isPlaying;

    public NotificationModel(PendingIntent openPending,
                             PendingIntent playPausePending,
                             PendingIntent cancelPending,
                             MediaDescriptionCompat mediaDescription,
                             MediaSessionCompat mediaSession,
                             boolean isPlaying
    ) {
        this.openPending = openPending;
        this.playPausePending = playPausePending;
        this.cancelPending = cancelPending;

        this.mediaDescription = mediaDescription;

        this.mediaSession = mediaSession;

        this.isPlaying = isPlaying;
    }

}
