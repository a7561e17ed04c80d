/*
 * Drives RadioManager and a started RadioPlayerService under Robolectric. Test streams are served
 * through the Host stub. One Recorder object per interface writes every event into events. Tests
 * poll with Host.waitFor until playback, notification or event conditions hold, then check the
 * recorded names and the posted notification.
 */
package com.ralrovio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralrovio.player.ActivityPlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import listeners.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class RadioManagerTest {

    private static final String STREAM = "https://streamcast.example/stream/1001.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because player callbacks may append while a test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private RadioPlayerService service;
    private RadioManager radio;

    @Before
    public void setUp() throws Exception {
        // The service is started before with() and connect(), so the binding reaches this
        // instance.
        service = Host.start();
        radio = RadioManager.with(app);
        // Two Recorder instances, each registered through one interface, so every event is
        // recorded once.
        radio.registerListener((RadioListener) new Recorder());
        radio.registerListener((PlayerListener) new Recorder());
        radio.connect();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void play() throws InterruptedException {
        radio.startRadio(STREAM);
        // startRadio may run before the connection, so the URL can wait in pendingUrl until the
        // binding delivers it.
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RadioPlayerService.NOTIFICATION_ID);
    }

    @Test
    public void startRadioPlaysTheStreamAndTellsEveryListener() throws Exception {
        play();
        assertTrue(events.contains("onRadioConnected"));
        assertTrue(events.contains("onConnected"));
        assertTrue(events.contains("onRadioStarted"));
        assertTrue(events.contains("isPlaying=true"));
        // Player state 2 is buffering, which every stream passes through on its way to playing.
        assertTrue(events.contains("state=2"));

        radio.stopRadio();
        assertFalse(radio.isPlaying());
        assertTrue(events.contains("onRadioStopped"));
        assertTrue(events.contains("isPlaying=false"));
    }

    @Test
    public void notificationShowsTheSongAndSendsItsControlsToTheReceiver() throws Exception {
        // fore must be on, so the playing notification goes through startForeground and
        // getLastForegroundNotification sees it.
        radio.setFore(true);
        play();
        radio.updateNotification("Sunny Day", "Pop Wave", 0, null);
        // The condition never holds, so this only waits 50 ms for the main-thread post from
        // updateNotification.
        Host.waitFor(() -> false, 50);

        Notification notification = notification();
        assertEquals("my24_service", notification.getChannelId());
        // Host.notificationText gives the notification's title and text as one string.
        assertEquals("Sunny Day / Pop Wave", Host.notificationText());
        assertEquals("Sunny Day", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        // The content intent and both action intents must be broadcasts to
        // PlayerControllerBroadcast, with the actions RadioPlayerService.broadcast assigns.
        assertBroadcast("com.ralrovio.library.notification.radio.INTENT_OPENPLAYER", notification.contentIntent);
        assertBroadcast("com.ralrovio.library.notification.radio.INTENT_PLAYPAUSE", notification.actions[0].actionIntent);
        assertBroadcast("com.ralrovio.library.notification.radio.INTENT_CANCEL", notification.actions[1].actionIntent);
    }

    private static void assertBroadcast(String action, PendingIntent pending) {
        assertTrue(shadowOf(pending).isBroadcast());
        assertEquals(action, shadowOf(pending).getSavedIntent().getAction());
        assertEquals(PlayerControllerBroadcast.class.getName(), shadowOf(pending).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationControlsPlayPauseOpenAndClose() throws Exception {
        play();
        Notification notification = notification();

        // Play/pause is the first action. Sending it twice stops and then restarts the stream.
        notification.actions[0].actionIntent.send();
        assertTrue(Host.waitFor(() -> !radio.isPlaying(), 2000));
        notification.actions[0].actionIntent.send();
        assertTrue(Host.waitFor(radio::isPlaying, 20000));

        notification.contentIntent.send();
        Host.waitFor(() -> false, 50);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPlay.class.getName(), open.getComponent().getClassName());

        // A stop broadcast, unlike the cancel action, only stops the player.
        app.sendBroadcast(new Intent("com.ralrovio.library.ACTION_STOP_RADIOPLAYER"));
        assertTrue(Host.waitFor(() -> !radio.isPlaying(), 2000));

        notification.actions[1].actionIntent.send();
        // Cancel ends in "onClose" and "onRadioClosed", the events stopFromNotification sends, and
        // leaves no notification.
        assertTrue(Host.waitFor(() -> events.contains("onClose"), 2000));
        assertTrue(events.contains("onRadioClosed"));
        assertNull(notification());
    }

    @Test
    public void callPausesAndIdleResumes() throws Exception {
        play();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing stops playback and marks it as paused by the call. Off-hook leaves it stopped,
        // and idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(Host.waitFor(() -> !radio.isPlaying(), 2000));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
    }

    @Test
    public void eachBroadcastLeavesOneCallListener() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        ServiceReceiver receiver = new ServiceReceiver(states::add);
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, new Intent());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.waitFor(() -> false, 50);
        // After two broadcasts, one ringing change yields exactly one RINGING after one IDLE.
        // Duplicated call listeners would repeat entries.
        assertEquals(List.of(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_RINGING), states);
    }

    @Test
    public void unreachableStreamGivesErrorAndClosesUnlessKept() throws Exception {
        // With the flag set, the error is reported but autoStop keeps the service open, so no
        // "onClose" follows.
        radio.setKeepAppOnAutoStop(true);
        radio.startRadio("https://streamcast.example/missing.wav");
        assertTrue(Host.waitFor(() -> events.contains("onError"), 10000));
        assertTrue(events.contains("error"));
        assertFalse(events.contains("onClose"));

        radio.setKeepAppOnAutoStop(false);
        // reconnect replays the same missing URL. With the flag now cleared, the repeated error
        // closes everything.
        assertTrue(radio.reconnect());
        assertTrue(Host.waitFor(() -> events.contains("onClose"), 10000));
        assertTrue(events.contains("onRadioClosed"));
    }

    @Test
    public void closedManagerStopRemovesTheNotification() throws Exception {
        // Nothing has played yet, so there is no last URL, and reconnect returns false.
        assertFalse(radio.reconnect());
        play();
        assertTrue(notification() != null);
        radio.setClosed();
        // After setClosed, stopRadio calls close(), which also cancels the notification.
        radio.stopRadio();
        assertFalse(radio.isPlaying());
        assertNull(notification());
    }

    /**
     * Names recorded: RadioListener calls under their method names (onError as "error"), player
     * actions as given, states as "name=value", and ExoPlayer states as "state=N".
     */
    private class Recorder implements RadioListener, PlayerListener {
        @Override public void onRadioLoading() { events.add("onRadioLoading"); }
        @Override public void onRadioConnected() { events.add("onRadioConnected"); }
        @Override public void onRadioStarted() { events.add("onRadioStarted"); }
        @Override public void onRadioStopped() { events.add("onRadioStopped"); }
        @Override public void onMetaDataReceived(String s, String s1) { }
        @Override public void onError() { events.add("error"); }
        @Override public void onRadioClosed() { events.add("onRadioClosed"); }
        @Override public void onExoplayerStateChange(int mode) { events.add("state=" + mode); }
        @Override public void onPlayerAction(String action) { events.add(action); }
        @Override public void onPlayerState(String action, boolean status) { events.add(action + "=" + status); }
    }
}
