/*
 * The start: launches the app as Android would (MainActivity, then the WebActivity its splash
 * opens) with the stand-in server up, and plays the page's part: it asks for the native data,
 * gives the stand-in's stations as the playlist and plays track 0. It prints what reaches the
 * page and what the notification shows. Run: mvn -B test -Dtest=Start
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ralrovio.library.RadioManager;
import com.ralrovio.player.JsInterface;
import com.ralrovio.player.MainActivity;
import com.ralrovio.player.R;
import com.ralrovio.player.Utils;
import com.ralrovio.player.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity: splash shown, language " + Utils.Ini(main, "lang"));
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);

        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView webView = web.findViewById(R.id.WebView);
        System.out.println("WebActivity: page loaded from " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());

        JsInterface page = (JsInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.sendNativeData();
        page.setPlaylist(Utils.getJsonString("https://stations.example/?to=api&act=getradios&genre=pop"));
        page.playTrack(0);
        RadioManager radio = RadioManager.with(web);
        Host.waitFor(() -> radio.isPlaying() && Page.scripts.stream().anyMatch(s -> s.startsWith("onRadioData")), 20000);
        Host.waitFor(() -> Host.notificationText().contains(web.lastSong), 5000);

        System.out.println("Sent to the page:");
        for (String script : Page.scripts) System.out.println("  " + script);
        System.out.println("Playing: " + radio.isPlaying() + ", station port " + web.stationPort + ", stream " + web.streamUrl);
        System.out.println("Notification: " + Host.notificationText());
    }
}
