/*
 * Shows a full-screen splash and then opens WebActivity. onCreate first fixes the UI language: it
 * takes the value Utils.Ini returns for "lang", or the system language if that is empty, and turns
 * it into "ru" or "en". It then sets up the window and starts a one-off background task. That task
 * sleeps for splashDelay milliseconds and posts openWebActivity back to the main looper, so the
 * new activity is started from the UI thread.
 */
package com.ralrovio.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Milliseconds the background thread sleeps before WebActivity is started.
     */
    public int splashDelay = 700;

    protected void onCreate(Bundle savedInstanceState) {
        Configuration configuration = getResources().getConfiguration();

        String sysLang = configuration.getLocales().get(0).getLanguage();
        Log.e("OS_LANGUAGE", sysLang);

        String appLang = Utils.Ini(getApplicationContext(), "lang");
        Log.e("APP_LANGUAGE", appLang);

        // An empty stored value falls back to the system language, e.g. "" with a system locale of
        // "uk" gives "uk".
        if (appLang.isEmpty()) {
            appLang = sysLang;
        }

        List<String> localesRU = Arrays.asList("ru", "uk", "be", "kk");
        // Only these four codes map to "ru" and everything else maps to "en", e.g. "kk" becomes
        // "ru" and "de" becomes "en".
        String lang = localesRU.contains(appLang) ? "ru" : "en";
        Utils.setLanguage(getBaseContext(), lang);

        // Window features must be requested before setContentView runs, so this stays ahead of it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startLoadingTask();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again each time the window regains focus, which hides
        // the status and navigation bars once more.
        if (hasFocus) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }


    private void startLoadingTask()
    {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Only the wait runs on the executor thread; the handler carries the activity start back
        // to the main thread.
        executor.execute(() -> waitThenOpenWeb(handler));
    }

    private void openWebActivity()
    {
        Intent webIntent = new Intent(getApplicationContext(), WebActivity.class);
        startActivity(webIntent);
    }

    private void waitThenOpenWeb(Handler handler)
    {
        try {
            //запуск ожидания, с возобновлением после его окончания
            Thread.sleep(splashDelay);
        } catch (InterruptedException interruptedException) {
            // An interrupted sleep is only logged, and the web activity is still opened, just
            // sooner.
            Log.e("Loading", interruptedException.toString());
        }
        handler.post(this::openWebActivity);
    }
}
