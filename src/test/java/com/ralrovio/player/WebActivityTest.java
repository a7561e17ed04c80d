/*
 * Robolectric tests of WebActivity, which hosts the web app in a WebView and plays radio through
 * RadioManager. Each test gets a fresh activity from setUp and drives it from the page's side
 * through the JsInterface registered as "Android", or through the WebViewClient and the player
 * callbacks. It then checks the scripts the activity sent back, which Page records in order, along
 * with started intents, toasts, saved settings and the player state. Host.start and Host.stop
 * bring up the HTTPS server and the player service around each test.
 */
package com.ralrovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrovio.library.RadioManager;

import helpers.AppWebViewClient;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Page;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private static final String STREAM = "https://streamcast.example/stream/1001.wav";

    private WebActivity activity;
    private WebView webView;
    private JsInterface page;
    private RadioManager radio;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.WebView);
        // This is the object the page's JavaScript reaches under the name "Android", so calling
        // its methods here acts as the page would.
        page = (JsInterface) shadowOf(webView).getJavascriptInterface("Android");
        radio = RadioManager.with(activity);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static String lastScript() {
        // Host.start clears Page.scripts, so this is the latest script of the current test; it
        // throws if nothing has been sent yet.
        return Page.scripts.get(Page.scripts.size() - 1);
    }

    private static boolean sent(String prefix) {
        // Matching by prefix lets scripts such as onRadioData carry JSON whose full text the tests
        // do not fix.
        return Page.scripts.stream().anyMatch(script -> script.startsWith(prefix));
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so consecutive calls see started activities in
        // order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void screenLoadsTheAppWithTheBridge() {
        assertEquals("https://streamcast.example/lib/app/", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getUserAgentString().startsWith("Streamcast App v37 "));
        // Together these show the app's own user agent replaces the default one instead of being
        // put in front of it.
        assertFalse(settings.getUserAgentString().contains("Mozilla/"));
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof AppWebViewClient);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Back is handled and forwarded to the page as onBackPressed() instead of closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("onBackPressed()", lastScript());
    }

    @Test
    public void playingAStationStreamsItAndSendsItsStatusEachTick() throws Exception {
        page.startPlayback("1001", STREAM);
        // 20 s allows the player to connect and buffer the endless WAV stream before it reports
        // playing.
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        assertTrue(Host.waitFor(() -> Host.notificationText().equals("Sunny Day / Pop Wave"), 5000));
        assertTrue(sent("onPlay()"));
        assertTrue(sent("onRadioData({\"port\":\"1001\""));

        // Clearing the record first means the check below only passes on a script sent by this
        // tick.
        Page.scripts.clear();
        WebActivity.refreshFromTimer(activity, false);
        assertTrue(Host.waitFor(() -> sent("onRadioData("), 5000));
    }

    @Test
    public void emptyStatusSendsDataErrorAndTheNextTickReconnects() throws Exception {
        // Any path under /stream/ gets the tone from StandInServer, so playback starts although
        // port 9999 is expected to have no status.
        page.startPlayback("9999", "https://streamcast.example/stream/9999.wav");
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        Page.scripts.clear();
        WebActivity.refreshFromTimer(activity, false);
        assertTrue(Host.waitFor(() -> sent("onMessage('data_error')"), 5000));

        // The second tick is expected to start the stream again, which the page sees as
        // onBuffering(1).
        WebActivity.refreshFromTimer(activity, false);
        assertTrue(Host.waitFor(() -> sent("onBuffering(1)"), 5000));
    }

    @Test
    public void playlistTracksWrapRoundWithNextAndPrevious() throws Exception {
        // With only an empty genre in the query, StandInServer's list returns every station; index
        // 2 is the last, so next wraps to 0 and previous from 0 wraps back to 2.
        page.setPlaylist(Utils.getJsonString("https://stations.example/?to=api&act=getradios&genre="));
        page.playTrack(2);
        assertEquals(2, activity.trackIndex);
        assertEquals("1003", activity.stationPort);
        page.playNext();
        assertEquals(0, activity.trackIndex);
        assertEquals("https://streamcast.example/stream/1001.wav", activity.streamUrl);
        page.playPrevious();
        assertEquals(2, activity.trackIndex);
        assertEquals("1003", activity.stationPort);
    }

    @Test
    public void sleepTimerStopsAfterItsSeconds() throws Exception {
        page.startPlayback("1001", STREAM);
        assertTrue(Host.waitFor(radio::isPlaying, 20000));
        // The delay is in seconds and runs on the main looper's clock, so 1900 ms leaves it
        // playing and another 200 ms (2100 in all) passes the 2000 ms mark.
        page.scheduleStop(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(radio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(radio.isPlaying());
    }

    @Test
    public void pageCommandsReachTheirActions() throws Exception {
        Utils.Ini(activity, "favorites", " 1001 ");
        page.saveDevMode("1");
        page.sendNativeData();
        String script = lastScript();
        // The JSON is what lies between "onNativeData(" and the script's last two characters.
        JSONObject data = new JSONObject(script.substring("onNativeData(".length(), script.length() - 2));
        assertEquals("37", data.getString("version"));
        assertEquals(" 1001 ", data.getString("oldFavorites"));
        assertEquals("1", data.getString("devMode"));
        assertTrue(data.getBoolean("needOptimize"));

        page.setLanguage("ru");
        assertEquals("ru", Utils.Ini(activity, "lang"));
        page.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        page.openUrl("https://example.org/news");
        assertEquals(Uri.parse("https://example.org/news"), nextStarted().getData());
        page.rateApp();
        assertEquals(Uri.parse("market://details?id=com.ralrovio.player"), nextStarted().getData());
        page.shareText("Listen");
        // The started intent carries the share intent inside EXTRA_INTENT, so the text is read
        // from that inner intent.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen", share.getStringExtra(Intent.EXTRA_TEXT));
        page.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void mainFrameLoadErrorShowsTheErrorPageWithTheAddress() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request("https://streamcast.example/lib/app/x.js", false), error());
        // A failed sub-resource such as a script gives no error page; only a main-frame failure
        // loads one.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        client.onReceivedError(webView, request("https://streamcast.example/lib/app/?a=1&b=2", true), error());
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The & of the failed address appears as &amp; in the page, and the %url% placeholder is
        // fully replaced.
        assertTrue(html.contains("https://streamcast.example/lib/app/?a=1&amp;b=2"));
        assertFalse(html.contains("%url%"));
    }

    @Test
    public void linksLeaveTheAppUnlessOnItsDomains() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://streamcast.example/lib/app/page2", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.partner-radio.example/", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("file:///android_asset/error.html", false)));

        // streamcast.example.org begins with the app's host name but is another host, so it goes
        // to an outside activity with its address as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://streamcast.example.org/", false)));
        assertEquals(Uri.parse("https://streamcast.example.org/"), nextStarted().getData());
    }

    @Test
    public void playerEventsReachThePage() throws Exception {
        activity.onPlayerState("isPlaying", true);
        assertEquals("onPlay()", lastScript());
        activity.onPlayerState("isPlaying", false);
        assertEquals("onStop()", lastScript());
        activity.onPlayerState("isBuffering", true);
        assertEquals("onBuffering(1)", lastScript());
        activity.onPlayerAction("onError");
        assertEquals("onMessage('data_error')", lastScript());

        // With two entries, onNext is expected to land on the first, port "1", and onPrev from
        // there to wrap to the last, port "2".
        activity.setPlaylist("[{\"port\":\"1\",\"streamurl\":\"a\"},{\"port\":\"2\",\"streamurl\":\"b\"}]");
        activity.onPlayerAction("onNext");
        assertEquals("1", activity.stationPort);
        activity.onPlayerAction("onPrev");
        assertEquals("2", activity.stationPort);
        activity.onPlayerAction("onClose");
        assertTrue(activity.isFinishing());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
