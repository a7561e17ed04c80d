/*
 * Hosts a WebView page and connects it to a native radio player. The page calls in through the
 * JsInterface object it sees as "Android", and the activity answers with evaluateJs calls such as
 * onRadioData, onPlay, onStop and onMessage. The page sets a JSON playlist. playTrack takes a port
 * and a stream URL from it, starts RadioManager and forces a status fetch. A Timer fires every 10
 * s and hands control to a Handler; fetchStatus then decides whether to download status.json on a
 * worker thread. parseStatus runs back on the main thread, passes the data to the page and
 * refreshes the notification image when the song changes. errorCount, isStarted and stationPort
 * control whether polling happens.
 */
package com.ralrovio.player;

import helpers.AppWebViewClient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrovio.library.RadioManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listeners.PlayerListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements PlayerListener  {

    private WebView webView;
    private RadioManager playerManager;
    private JSONArray playlist = new JSONArray();
    /**
     * Used only by scheduleStop; bound to the looper of the thread that constructs the activity.
     */
    private final Handler handler = new Handler();
    private Timer statusTimer;
    private JSONObject statusJson;
    /**
     * Static flag that is true between onStart and onStop; while it is true, non-forced polling
     * continues even if the player is idle.
     */
    static boolean isStarted;
    /**
     * Counts empty status downloads and player onError events. Any positive value stops non-forced
     * downloads until restartStatusFetch, startPlayback or an isPlaying=true event resets it to 0.
     */
    private int errorCount = 0;
    /**
     * A value of -1 means no track has been chosen yet, so the first playNext goes to index 0.
     */
    public int trackIndex = -1;
    private boolean playing = false;
    /**
     * Set once in onCreate; it is sent to the page and decides what openBatterySettings does.
     */
    private boolean needOptimize = false;
    public String version = "";
    public String androidId = "";
    public String language = "";
    public String assetBaseUrl = "";
    public String errorPage = "";
    public String mainDomain = "";
    public String partnerDomain = "";
    /**
     * Stays empty until playTrack succeeds; fetchStatus does nothing while it is empty, and the
     * status URL is built from it.
     */
    public String stationPort = "";
    public String appUrl = "";
    public String streamUrl = "";
    /**
     * Song title of the last successful notification update, used to skip fetching the image
     * again.
     */
    public String lastSong = "";

    @SuppressLint({"NewApi", "JavascriptInterface", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        version = "37";
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        language = Utils.Ini(getApplicationContext(), "lang");
        assetBaseUrl = "file:///android_asset/";
        errorPage = "error.html";
        partnerDomain = "partner-radio.example";
        mainDomain = "streamcast.example";
        appUrl = "https://streamcast.example/lib/app/";

        DisplayMetrics dm = getResources().getDisplayMetrics();

        float phoneW = dm.widthPixels / dm.density;
        float phoneH = dm.heightPixels / dm.density;
        Log.e("DISPLAY", dm.widthPixels + " x " + dm.heightPixels + " px / " + phoneW + " x " + phoneH + " dp");

        //проверка оптимизации батареи
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            needOptimize = true;
        }

        //стример
        playerManager = RadioManager.with(this);
        //подключение слушателя событий
        playerManager.registerListener(this);
        playerManager.setKeepAppOnAutoStop(true);
        playerManager.setExtraNotificationButtons(true);
        playerManager.connect();

        //вебвью
        webView = findViewById(R.id.WebView);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        //дополнение useragent вебвью
        String defaultUserAgent = WebSettings.getDefaultUserAgent(this);
        // Drops the leading "Mozilla/x.y " token and puts the app label with version 37 in front,
        // e.g. "Mozilla/5.0 (Linux; ...)" becomes "... v37 (Linux; ...)".
        String userAgent = defaultUserAgent.replaceFirst("Mozilla/[0-9.]+ ","");
        userAgent = "Streamcast App v" + version + " " + userAgent;

        settings.setUserAgentString(userAgent);
        settings.setDomStorageEnabled(true);

        // Exposed to page scripts as window.Android.
        webView.addJavascriptInterface(new JsInterface(this), "Android");
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.loadUrl(appUrl);

        // The first automatic status check comes 10 s after this call.
        startStatusTimer();
        requestNotificationPermission();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("ACTIVITY", "onActivityResult " + requestCode + " " + resultCode);
    }

    /**
     * Static entry point the timer task uses to reach the activity.
     */
    static void refreshFromTimer(WebActivity activity, boolean force) {
        activity.fetchStatus(force);
    }

    private void fetchStatus(boolean force)
    {
        // Every call restarts the timer, forced or not, so the next tick always comes 10 s later;
        // e.g. a forced fetch from onResume at t=0 moves the next tick to t=10 s.
        startStatusTimer(); //запуск/сброс таймера
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // No station has been chosen yet, so there is no status URL to request.
        if (stationPort.isEmpty()) {
            return;
        }
        if (!force) {
            //не запрашиваем при ошибке или остановленном плеере
            if (errorCount > 0) {
                // Non-forced calls never download while errors are pending. Below 10 errors they
                // ask the player to reconnect, and from 10 errors on they just return.
                if (errorCount < 10 && playerManager.reconnect()) {
                    Log.e("INTERVAL", "Try reconnect stream, error=" + errorCount);
                }
                return;
            } else if (!isStarted && !playerManager.isPlaying()) {
                return;
            }
        }

        executor.execute(() -> downloadStatus(handler));
        // shutdown lets the single worker thread end once this one task finishes.
        executor.shutdown();
    }

    private void updateNotificationBitmap(String imageUrl, String songTitle, String stationTitle)
    {
        try {
            // Picasso's synchronous get cannot run on the main thread, which is why parseStatus
            // calls this method from a new Thread. Both caches are bypassed, so the image is
            // always fetched fresh.
            Bitmap bitmap = Picasso.get().load(imageUrl)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .get();

            if (playerManager != null) {
                Log.e("NOTIFICATION", "BITMAP UPDATE");
                playerManager.updateNotification(songTitle, stationTitle, R.drawable.ic_play, bitmap);
                // lastSong changes only after an update succeeds, so a failed image load is tried
                // again on the next poll.
                lastSong = songTitle;
            }
            else
                Log.e("NOTIFICATION", "mRadioManager null => NO update");

        } catch (Exception e) {
            Log.e("NOTIFICATION", "GET IMAGE ERROR: " + e);
        }
    }

    private void parseStatus(String result)
    {
        int resultLen = result.length();
        // The log shows at most 100 characters, e.g. a 250-character result is cut to its first
        // 100.
        Log.e("INTERVAL", "result: " + result.substring(0, resultLen > 100 ? 100 : resultLen));

        // An empty download counts as an error, and non-forced polling then stops until the count
        // is reset.
        if (result.isEmpty()) {
            errorCount++;
            evaluateJs("onMessage('data_error')");
            return;
        }

        try {
            // The raw text goes to the page before Java parses it, so the page still gets the data
            // if a getString below throws.
            evaluateJs("onRadioData(" + result + ")");

            statusJson = new JSONObject(result);
            Log.e("INTERVAL", "Get JSON status port: " + statusJson.getString("port"));

            String stationTitle = statusJson.getString("title");
            String songTitle = statusJson.getString("song");
            // The "img" field is a path added to the site base URL.
            String imageUrl = "https://streamcast.example/" + statusJson.getString("img");

            //обновление уведомления только при смене трека
            if (!lastSong.equals(songTitle)) {
                Log.e("NOTIFICATION", "BITMAP GET: " + imageUrl);
                new Thread(() -> updateNotificationBitmap(imageUrl, songTitle, stationTitle)).start();
            }
        }
        catch (Exception e) {
            Log.e("EXCEPTION", "GET DATA ERROR: " + e);
        }
    }

    private void downloadStatus(Handler handler)
    {
        // Runs on the worker thread; the result goes back to the main thread through the handler.
        String result = Utils.getJsonString("https://streamcast.example/users/" + stationPort + "/status.json");

        handler.post(() -> parseStatus(result));
    }

    protected void restartStatusFetch()
    {
        // Clearing errors first lets this forced fetch and the following ticks download again.
        errorCount = 0;
        fetchStatus(true);
    }

    protected void destroyPlayer()
    {
        if (playerManager != null) {
            Log.e("PLAYER", "Remove Player and Cancel notification");
            playerManager.cancelNotification();
            playerManager.stopRadio();
            playerManager.unregisterListener(this);
            playerManager.disconnect();
            playerManager = null;
        }
        // Ends the whole process after the teardown, even when playerManager was already null.
        System.exit(0);
    }

    protected void onStart() {
        super.onStart();

        Log.e("ACTIVITY", "Start " + stationPort);
        isStarted = true;
    }

    protected void onResume() {
        super.onResume();

        Log.e("ACTIVITY", "Resume " + stationPort);
        // Each resume forces an immediate fetch (once a station is set) and restarts the 10 s
        // timer.
        restartStatusFetch();
    }

    public void onStop() {
        Log.e("ACTIVITY", "Stop");

        super.onStop();
        isStarted = false;
    }

    public void onDestroy() {
        Log.e("ACTIVITY", "Destroy");
        super.onDestroy();

        if (statusTimer != null) {
            // The timer is stopped before destroyPlayer ends the process.
            statusTimer.cancel();
        }
        destroyPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("ACTIVITY", "BACK PRESSED");
            // The page handles Back; returning true consumes the key, so the activity is not
            // finished by default.
            evaluateJs("onBackPressed()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPlayerAction(String action) {
        // Actions are routed as state changes with status true.
        onPlayerState(action, true);
    }

    /**
     * Turns player events into page calls or track changes. onPrev and onNext return early, and
     * onClose leads through onDestroy to destroyPlayer.
     */
    private void handlePlayerEvent(String action, boolean status) {
        String msg = "";

        if (action.equals("")) {
            return;
        }

        if (action.equals("onConnected")) {
            msg = "Connected";

        } else if (action.equals("onPlay")) {
            msg = "Play " + stationPort;

        } else if (action.equals("onPrev")) {
            playPrevious();
            return;

        } else if (action.equals("onNext")) {
            playNext();
            return;

        } else if (action.equals("onClose")) {
            Log.e("PLAYER_EVENT" , "Click close?");
            finish();

        } else if (action.equals("isPlayWhenReady")) {
            //ничего

        } else if (action.equals("isLoading")) {
            //ничего

        } else if (action.equals("isPlaying")) {
            String funcName = "";
            playing = status;
            if (status) {
                funcName = "onPlay()";
                // A successful start of playback clears the error count, so polling resumes.
                errorCount = 0;
            }
            else {
                funcName = "onStop()";
            }
            evaluateJs(funcName);
        }
        else if (action.equals("isBuffering")) {
            // e.g. buffering true calls onBuffering(1), and false calls onBuffering(0).
            evaluateJs("onBuffering(" + (status ? 1 : 0) + ")");

        } else if (action.equals("onError")) {
            // Stops non-forced downloads, and fetchStatus then tries reconnecting while the count
            // is below 10.
            errorCount++;
            evaluateJs("onMessage('data_error')");

        } else {
            msg = "ERROR: UNKNOWN EVENT = " + action + "(" + status + ")";
        }

        if (!msg.isEmpty()) {
            Log.e("PLAYER_EVENT", msg);
        }
    }

    @Override
    public void onPlayerState(String action, boolean status) {
        // Handled on the UI thread, which the WebView calls in evaluateJs require.
        runOnUiThread(() -> handlePlayerEvent(action, status));
    }

    public void sendNativeData()
    {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("version", version);
            jsonData.put("androidID", androidId);
            jsonData.put("lang", language);
            jsonData.put("needOptimize", needOptimize);
            jsonData.put("oldFavorites", Utils.Ini(getApplicationContext(), "favorites"));
            jsonData.put("devMode", Utils.Ini(getApplicationContext(), "devMode"));

            // JSONObject's text form is a JavaScript object literal, e.g.
            // onNativeData({"version":"37",...});
            String jsFunc = "onNativeData(" + jsonData + ");";
            Log.e("WEBVIEW", jsFunc);

            evaluateJs(jsFunc);
        }
        catch (JSONException e) {
            Log.e("JSON ERROR", e.toString());
        }
    }

    public void setPlaylist(String playLst) {
        try {
            // Invalid JSON leaves the previous playlist in place.
            playlist = new JSONArray(playLst);
        }
        catch (Exception e) {
            Log.e("EXCEPTION", "JSON PLAYLIST ERROR: " + e);
        }
    }


    public void playTrack(int track)
    {
        Log.e("ACTIVITY", "playTrack=" + track);
        // isNull is true for negative or out-of-range indexes and for JSON null entries, so such
        // requests are ignored.
        if (playlist.isNull(track)) {
            return;
        }

        try {
            JSONObject curTrack = playlist.getJSONObject(track);
            // If "streamurl" is missing, stationPort has already changed but playback does not
            // start.
            stationPort = curTrack.getString("port");
            streamUrl = curTrack.getString("streamurl");
            startPlayback();
        }
        catch (JSONException e) {
            Log.e("playTrack", e.toString());
        }
    }

    public void playNext() {
        trackIndex++;
        // Wraps to the start, e.g. a length of 3 goes from index 2 to 0. With an empty playlist
        // the index is 0 and playTrack returns at once.
        if (trackIndex >= playlist.length()) {
            trackIndex = 0;
        }
        playTrack(trackIndex);
    }

    public void playPrevious() {
        trackIndex--;
        // Wraps to the end, e.g. a length of 3 goes from index 0 to 2. With an empty list, -1 is
        // clamped to 0.
        if (trackIndex < 0) {
            trackIndex = playlist.length() - 1;
            if (trackIndex < 0) {
                trackIndex = 0;
            }
        }
        playTrack(trackIndex);
    }

    public void startPlayback()
    {
        Log.e("PLAYER", "Start " + streamUrl);
        // Status polling is reset even if the player has been released.
        restartStatusFetch();
        if (playerManager == null){
            return;
        }

        errorCount = 0;
        playerManager.startRadio(streamUrl);
    }

    public void stopPlayer()
    {
        Log.e("PLAYER", "Stop");
        if (playerManager.isPlaying()) {
            playerManager.stopRadio();
        }
    }

    /**
     * Отправляет код JS
     * @param jsCode код JS для выполнения в вебвью
     */
    public void evaluateJs(String jsCode) {
        // The script result is discarded; callers must be on the UI thread.
        webView.evaluateJavascript(jsCode, null);
    }

    /**
     * Покажем страницу с ошибкой
     */
    public void loadErrorPage(String description, String url) {
        if (webView == null) {
            return;
        }

        Log.e("WEBVIEW", "Load customErrorPage");

        String html = "";
        try {
            InputStream is = getAssets().open(errorPage);
            // The whole asset is read into one buffer sized by available(). The "%url%"
            // placeholder is replaced with the HTML-escaped URL, and a null URL becomes "".
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            html = new String(buffer);
            html = html.replace("%url%", TextUtils.htmlEncode(url != null ? url : ""));

            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            webView.invalidate();
        }
        catch (IOException e) {
            Log.e("customErrorPage", e.toString());
        }
    }

    public void openBatterySettings()    {
        // Reflects the battery state at creation time, because needOptimize is never recomputed.
        if (needOptimize) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
        else {
            evaluateJs("onMessage('optimize_ok')");
        }
    }

    public void startStatusTimer()
    {
        //таймер на получение информации о треке
        TimerTask statusTimerTask = new TimerTask() {
            //запуск таймера в UI потоке
            final Handler statusHandler = new Handler();

            private void fetchStatusSafely() {
                try {
                    refreshFromTimer(WebActivity.this, false);
                } catch (Exception e) {
                    Log.e("ASYNC Radios", "unexpected exception", e);
                }
            }

            @Override
            public void run() {
                statusHandler.post(this::fetchStatusSafely);
            }
        };

        // Any earlier timer is cancelled, so only one schedule is ever active.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
        }
        statusTimer = new Timer();
        // 10 000 ms serves as both the first delay and the period.
        long delay = 1000 * 10;

        //каждые 10 сек проверка статуса
        statusTimer.schedule(statusTimerTask, delay, delay);
    }

    public void requestNotificationPermission()
    {
        // On Android 10 and later the current notification state is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Log.e("NOTIFICATION", notificationManager.areNotificationsEnabled() ? "ENABLED OK" : "NOT ENABLED !!!");
        }
        //новый способ запроса (Android13)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.e("NOTIFICATION", "NOT ENABLED => REQUEST");
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    Log.e("NOTIFICATION", "shouldShowRequestPermissionRationale");
                } else {
                    // Launched from onCreate because registerForActivityResult must be called
                    // before the activity is started; the granted result is ignored.
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(), WebActivity::onPermissionResult).launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private static void onPermissionResult(Boolean result) {

    }

    public void moveToBackground()
    {
        moveTaskToBack(true);
    }

    public void showToast(String toast)
    {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }

    public void saveDevMode(String mode) {
        Utils.Ini(getApplicationContext(), "devMode", mode);
    }

    public void setLanguage(String lang) {
        Utils.setLanguage(getBaseContext(), lang);
    }

    public boolean openUrl(String url) {
        boolean res = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            res = true;
        } catch (ActivityNotFoundException e) {
            evaluateJs("onMessage('browser_not_found')");
        }
        return res;
    }

    public void rateApp() {
        String marketUrl = "market://details?id=" + getPackageName();
        String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
        if (!openUrl(marketUrl)) {
            openUrl(appUrl);
        }
    }

    public void shareText(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        startActivity(shareIntent);
    }

    public void scheduleStop(int sec) {
        final Runnable runStop = this::stopPlayer;
        // Clears every pending callback on this handler, so a new call replaces the earlier
        // schedule, and a value of 0 or less only cancels it.
        handler.removeCallbacksAndMessages(null);

        if (sec > 0 ) {
            // The 1000L factor keeps the math in long, e.g. 90 s becomes 90000 ms.
            handler.postDelayed(runStop, sec * 1000L);
        }
    }


}
