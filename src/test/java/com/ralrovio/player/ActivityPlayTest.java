/*
 * Exercises ActivityPlay end to end under Robolectric, with Host serving station data and streams
 * and RadioManager doing the playback. Most tests first save one station under the "data" key the
 * way the station list does, start the activity, and wait until the song title arrives. The tests
 * then check playback through radio.isPlaying. They check screens through text views, button
 * drawables, started intents, toasts and the status the server reports.
 */
package com.ralrovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrovio.library.PlayerControllerBroadcast;
import com.ralrovio.library.RadioManager;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioManager radio;
    private ActivityController<ActivityPlay> controller;
    private ActivityPlay play;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // with(app) returns the same manager ActivityPlay and the service use, so isPlaying
        // reflects their playback.
        radio = RadioManager.with(app);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The player with station 1001 saved, as the list leaves it, once its status has come. */
    private void openStation() throws Exception {
        // The first station in the list is the one with port 1001 that the other checks expect.
        JSONArray stations = new JSONArray(Utils.getJsonString("https://stations.example/?to=api&act=getradios&genre=pop"));
        Utils.Ini(app, "data", stations.getJSONObject(0).toString());
        controller = Robolectric.buildActivity(ActivityPlay.class).setup();
        play = controller.get();
        // Setup returns before the station's status is fetched, so the test waits for the song
        // text.
        assertTrue(Host.waitFor(() -> text(R.id.text_song).equals("Sunny Day"), 5000));
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) play.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationOpensThePlayerWherePickingAStationPlaysIt() throws Exception {
        radio.connect();
        // The open-player intent is sent only once the service is bound, as it would be when a
        // notification exists.
        Host.waitFor(() -> RadioManager.getService() != null, 2000);
        new PlayerControllerBroadcast().onReceive(app, new Intent("com.ralrovio.library.notification.radio.INTENT_OPENPLAYER"));
        controller = Robolectric.buildActivity(ActivityPlay.class, shadowOf(app).getNextStartedActivity()).setup();
        play = controller.get();

        // With no station saved, the player asks for one by starting the station list with request
        // code 1.
        ShadowActivity.IntentForResult list = shadowOf(play).getNextStartedActivityForResult();
        assertEquals(ActivityHome.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(1, list.requestCode);
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, list.intent).setup().get();
        ListView rows = home.findViewById(R.id.lv_stations);
        assertTrue(Host.waitFor(() -> rows.getAdapter() != null, 5000));
        // Picking the first row stores that station under "data" and finishes the list.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(home.isFinishing());
        assertTrue(Utils.Ini(app, "data").contains("\"port\":\"1001\""));

        // The list's result is handed back to the player. Pausing and resuming it then starts the
        // saved station.
        shadowOf(play).receiveResult(list.intent, shadowOf(home).getResultCode(), shadowOf(home).getResultIntent());
        controller.pause().resume();
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        assertEquals("Sunny Day", text(R.id.text_song));
        assertEquals("Pop Wave", text(R.id.text_title));
        assertEquals("DJ Anna", text(R.id.text_djname));
        assertEquals("12", text(R.id.text_favorites));
        assertEquals("5", text(R.id.text_listeners));
        // The stream entry the station list saved is the one selected.
        assertEquals("128 wav", ((Spinner) play.findViewById(R.id.spinner)).getSelectedItem());
        assertTrue(Host.waitFor(() -> Host.notificationText().equals("Sunny Day / DJ Anna"), 5000));
    }

    @Test
    public void playerButtonsSwitchStreamPlayStopAndOpenPages() throws Exception {
        openStation();
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        Spinner spinner = play.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        // Index 1 is the second of the two streams. The toast confirms the switch, and playback
        // restarts on it.
        spinner.setSelection(1);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("64 wav - 28 МБ за час"), 2000));
        assertTrue(Host.waitFor(radio::isPlaying, 20000));

        // ivPlay toggles playback, and btnPlay shows the drawable for the next action: ic_play
        // while stopped, ic_pause while playing.
        play.findViewById(R.id.ivPlay).performClick();
        assertTrue(Host.waitFor(() -> !radio.isPlaying(), 2000));
        assertEquals(R.drawable.ic_play, image(R.id.btnPlay));
        play.findViewById(R.id.ivPlay).performClick();
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        assertEquals(R.drawable.ic_pause, image(R.id.btnPlay));

        play.findViewById(R.id.btnMake).performClick();
        assertEquals(Uri.parse("https://ralrovio.com/?to=table&port=1001"), shadowOf(play).getNextStartedActivity().getData());
        play.findViewById(R.id.btnList).performClick();
        assertEquals(ActivityHome.class.getName(), shadowOf(play).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void starTogglesThePaddedPortAndPostsIt() throws Exception {
        // Favorites are ports padded with spaces. " 10010 " holds "1001" as text yet does not mark
        // port 1001, so the star starts unchecked.
        Utils.Ini(app, "favorites", " 10010 ");
        openStation();
        play.findViewById(R.id.btnFavorites).performClick();
        // Adding appends " 1001 " after the existing entry, giving two spaces between the ports.
        assertEquals(" 10010  1001 ", Utils.Ini(app, "favorites"));
        assertEquals(R.drawable.star_checked, image(R.id.btnFavorites));
        assertEquals(play.getString(R.string.was_add), ShadowToast.getTextOfLatestToast());
        // The server count goes from 12 to 13 on adding and back to 12 on removing.
        assertTrue(Host.waitFor(() -> Utils.getJsonString("https://ralrovio.com/users/1001/status.json").contains("\"favorites\":\"13\""), 5000));

        play.findViewById(R.id.btnFavorites).performClick();
        assertEquals(" 10010 ", Utils.Ini(app, "favorites"));
        assertEquals(R.drawable.star_unchecked, image(R.id.btnFavorites));
        assertTrue(Host.waitFor(() -> Utils.getJsonString("https://ralrovio.com/users/1001/status.json").contains("\"favorites\":\"12\""), 5000));
    }

    @Test
    public void rotationSwapsTheLayoutAndRefillsIt() throws Exception {
        openStation();
        // The landscape qualifier makes the configuration change load the horizontal layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        LinearLayout root = (LinearLayout) play.findViewById(R.id.full_image).getParent();
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
        assertTrue(Host.waitFor(() -> text(R.id.text_song).equals("Sunny Day"), 5000));
        assertEquals(2, ((Spinner) play.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void bufferingShowsTheLoaderInsteadOfTheButtons() throws Exception {
        openStation();
        // State 2 is buffering, which hides the buttons behind the loader. State 3 is ready, which
        // brings them back.
        play.onExoplayerStateChange(2);
        assertEquals(View.VISIBLE, play.findViewById(R.id.imgLoader).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.containerBtns).getVisibility());
        play.onExoplayerStateChange(3);
        assertEquals(View.GONE, play.findViewById(R.id.imgLoader).getVisibility());
        assertEquals(View.VISIBLE, play.findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void timerResultStopsAfterItsMinutes() throws Exception {
        openStation();
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        // Request code 1 with a "timer" extra of "1" schedules a stop one minute ahead. The check
        // at 59 seconds still finds it playing, and the one at 61 seconds finds it stopped.
        play.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("timer", "1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(radio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!radio.isPlaying());
    }
}
