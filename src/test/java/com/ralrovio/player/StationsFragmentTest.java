/*
 * Robolectric tests of the station list shown by ActivityHome: the saved genre, favorites and
 * search decide its rows, the saved station's row is highlighted, and toasts report a search, no
 * network or no reply. Host.start brings up StandInServer before each test, and two tests stop
 * that server and restart it in a finally block so later tests still find it running.
 */
package com.ralrovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StationsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // StandInServer.start returns at once if the server is already up, so only the first test,
        // or one after a stop, really starts it.
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The rows ActivityHome shows for what is saved. */
    private List<View> rows(String genre, String favorites, String search) throws Exception {
        Utils.Ini(app, "genre", genre);
        Utils.Ini(app, "favorites", favorites);
        Utils.Ini(app, "search", search);
        // Each call builds a new ActivityHome, which reads the three values just saved.
        ListView list = Robolectric.buildActivity(ActivityHome.class).setup().get().findViewById(R.id.lv_stations);
        // A non-null adapter is taken as the list having loaded; the 5000 ms limit is wall-clock
        // time.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null, 5000));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listFollowsTheSavedGenreFavoritesAndSearch() throws Exception {
        List<View> jazz = rows("jazz", "", "");
        assertEquals(1, jazz.size());
        assertEquals("Night Jazz", text(jazz.get(0), R.id.tv_title));
        assertEquals("Blue Hour", text(jazz.get(0), R.id.tv_song));
        assertEquals("3", text(jazz.get(0), R.id.tv_favorites));

        List<View> favorites = rows("favorites", " 1003  1002 ", "");
        assertEquals(2, favorites.size());
        assertEquals("Partner Hits", text(favorites.get(1), R.id.tv_title));

        // The genre is still jazz, yet the only row is a station the jazz list lacks, so the saved
        // search is expected to override the genre.
        List<View> found = rows("jazz", "", "open road");
        assertEquals(1, found.size());
        assertEquals("Partner Hits", text(found.get(0), R.id.tv_title));
        assertEquals(app.getString(R.string.search) + ": open road", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsShowLiveAndHighlightTheSavedStation() throws Exception {
        Utils.Ini(app, "data", "{\"port\":\"1002\"}");
        List<View> rows = rows("", "", "");
        assertEquals(3, rows.size());
        // The live marker keeps its trailing space, and is empty for a station that is not live.
        assertEquals("LIVE ", text(rows.get(0), R.id.tv_live));
        assertEquals("", text(rows.get(1), R.id.tv_live));
        assertEquals(app.getColor(R.color.black), ((ColorDrawable) rows.get(0).getBackground()).getColor());
        assertEquals(app.getColor(R.color.black_selected), ((ColorDrawable) rows.get(1).getBackground()).getColor());
    }

    @Test
    public void noNetworkOrAnEmptyReplyGivesAToast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is kept so the second half can put it back; a null active network is what
        // the first half uses for no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityHome.class).setup();
        assertEquals(app.getString(R.string.no_inet), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        StandInServer.stop();
        try {
            Robolectric.buildActivity(ActivityHome.class).setup();
            assertTrue(Host.waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aReplyAfterTheFragmentLeftIsDropped() throws Exception {
        StandInServer.stop();
        // A bare socket on the server's address accepts the request but never answers; accept
        // gives up after the 5000 ms timeout set next.
        try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(5000);
            ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
            Socket request = silent.accept();
            Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.stations_fragment);
            home.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            request.close();
            // A condition that never holds makes waitFor just run the main looper for about a
            // second, giving a late reply time to reach the removed fragment.
            Host.waitFor(() -> false, 1000);
            assertFalse(home.isFinishing());
        } finally {
            StandInServer.start();
        }
    }
}
