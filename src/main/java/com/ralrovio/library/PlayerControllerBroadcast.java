/*
 * Handles notification button broadcasts by matching the intent's action string and forwarding to
 * the service from RadioManager.getService(). Every branch requires that service to be non-null,
 * otherwise the broadcast is ignored. Stop acts only while playing, play/pause toggles between
 * stop and resume, cancel calls stopFromNotification, and open brings ActivityPlay forward.
 */
package com.ralrovio.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrovio.player.ActivityPlay;

// Player controls broadcaster class.

public class PlayerControllerBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.e("Broadcaster onReceive", action);

        // The service is fetched again for each call below instead of being reused.
        boolean isServiceAvailable = RadioManager.getService() != null;

        if(action.equals("com.ralrovio.library.ACTION_STOP_RADIOPLAYER") && isServiceAvailable && RadioManager.getService().isPlaying()) {
            RadioManager.getService().stop();
        }
        else if(action.equals("com.ralrovio.library.notification.radio.INTENT_PLAYPAUSE") && isServiceAvailable) {
            if (RadioManager.getService().isPlaying())
                RadioManager.getService().stop();
            else
                RadioManager.getService().resume();
        }
        else if(action.equals("com.ralrovio.library.notification.radio.INTENT_CANCEL") && isServiceAvailable) {
            RadioManager.getService().stopFromNotification();
        }
        else if(action.equals("com.ralrovio.library.notification.radio.INTENT_OPENPLAYER") && isServiceAvailable) {
            Intent openActivity = new Intent(context, ActivityPlay.class);
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with
            // SINGLE_TOP reuses an existing ActivityPlay instead of stacking another.
            openActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openActivity);
        }
    }

}
