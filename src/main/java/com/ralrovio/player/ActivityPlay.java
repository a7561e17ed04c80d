/*
 * Shows the player screen for one saved radio station and drives playback through a RadioManager,
 * whose callbacks update the play button, buffering spinner and notification. On create it reads
 * the saved station JSON, or opens ActivityHome (request code 1) when none is saved, then polls
 * the station's status JSON every 10 seconds to fill the text views, cover image and bitrate
 * spinner. The flags selected, stopped, errorCount and firstloaded gate that polling and the first
 * playback. onResume and orientation changes call reloadData, which rebuilds the view state from
 * the current fields.
 */
package com.ralrovio.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.Player;

import com.ralrovio.library.RadioListener;
import com.ralrovio.library.RadioManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPlay extends AppCompatActivity implements RadioListener {
    
    private JSONObject data;
    private JSONObject status;
    private ImageButton btnPlay;
    private ImageView speaker, btnFavorites;
    private Bitmap bitmapimg;

    /**
     * Flags stored as int 0/1. selected is 1 once a saved station has a non-empty port. stopped is
     * set in onStop. errorCount counts empty status replies. firstloaded is 1 after the first
     * spinner pick has started playback.
     */
    private int selected = 0;
    private int stopped = 0;
    private int errorCount = 0;
    private int firstloaded = 0;
    /**
     * Index into streams of the chosen bitrate; also the spinner position restored by
     * loadBitrates.
     */
    private int stream = 0;
    /**
     * Set by the onRadioStarted and onRadioStopped callbacks; reloadData reads it to restore the
     * pause icon after a layout rebuild.
     */
    private boolean playing = false;
    private static AudioManager audioManager;
    private int volumeStore;
    /**
     * Port of the current station, taken from the saved "data" JSON. It keys the favorites string,
     * the status request and the web page link. Empty means no station is chosen.
     */
    private String port = "";
    /**
     * Stream variants from the status reply. Each entry needs "kbps", "format" and "url". It is
     * replaced with an empty array when a new station is picked.
     */
    private JSONArray streams = new JSONArray();

    /**
     * Created and connected in onCreate, and set to null by removePlayer.
     */
    private RadioManager mRadioManager;

    /**
     * Runs the 10-second status poll; cancelled in onDestroy.
     */
    private final Timer timer = new Timer();
    @SuppressLint("HandlerLeak")
    private final Handler stopHandler = new Handler();

    /**
     * Rebuilds the layout for the new orientation and rebinds every listener. reloadData then
     * refills the fresh views, which would otherwise show only their layout defaults.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("ACTIVITY","onOrientationChanged");
        setSpecificLayout(newConfig.orientation);
        reloadData();
    }

    /**
     * Landscape and portrait each get their own layout, and any other orientation value keeps the
     * current content view. The view lookups and listeners below must run after every
     * setContentView, because references into the old hierarchy no longer point at what is on
     * screen.
     */
    public void setSpecificLayout(int orientation){
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            setContentView(R.layout.activity_player_long);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_player);
        }
        btnPlay = findViewById(R.id.btnPlay);
        ImageView ivPlay = findViewById(R.id.ivPlay);
        // Toggles on the manager's live state rather than the playing field.
        ivPlay.setOnClickListener(v -> {
            if(mRadioManager.isPlaying()) {
                stopStation();
            } else {
                playStation();
            }
        });

        ImageView imageList = findViewById(R.id.btnList);
        // Request code 1 is the one onActivityResult acts on: the home screen returns either a new
        // saved station or a sleep-timer value.
        imageList.setOnClickListener(v -> startActivityForResult(new Intent(getApplicationContext(), ActivityHome.class), 1));

        btnFavorites = findViewById(R.id.btnFavorites);
        btnFavorites.setOnClickListener(v -> {
            // With no station chosen there is nothing to add or remove.
            if(port.length() == 0) {return;}
            String favorites = Utils.Ini(getApplicationContext(), "favorites");
            // Favorites are stored as one string of space-padded ports, so matching " 80 " cannot
            // hit inside " 8080 ". Adding " 8000 " and then " 8010 " gives " 8000  8010 ".
            String stationFav = " " + port + " ";
            String added;
            String string_was = getString(R.string.was_add);
            if (favorites.indexOf(stationFav) == -1) {
                added = "1";
                favorites += stationFav;
                btnFavorites.setImageResource(R.drawable.star_checked);
            } else {
                added = "";
                // Cuts out the first padded occurrence. Removing " 8000 " from " 8000  8010 "
                // leaves " 8010 ".
                favorites = favorites.substring(0,favorites.indexOf(stationFav)) + favorites.substring(favorites.indexOf(stationFav) + stationFav.length());
                string_was = getString(R.string.was_delete);
                btnFavorites.setImageResource(R.drawable.star_unchecked);
            }
            Utils.Ini(getApplicationContext(), "favorites", favorites);
            Toast.makeText(getApplicationContext(), string_was,Toast.LENGTH_SHORT).show();
            // The local store and star icon change first; the server is then told the new state,
            // with added = "1" for add and "" for remove.
            handleFavorites(port, added);
        });

        ImageView imageMake = findViewById(R.id.btnMake);
        imageMake.setOnClickListener(v -> {
            // Opens the station's web page in a browser; with no browser installed, only a toast
            // is shown.
            String url = "https://ralrovio.com/?to=table&port=" + port;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getApplicationContext(), getString(R.string.browser_notfound), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("ACTIVITY","Create ");
        super.onCreate(savedInstanceState);
        // Kept in a static field; nothing shown here reads it afterwards.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setSpecificLayout(this.getResources().getConfiguration().orientation);

        //DISPLAY
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        Log.e("DISPLAY",displayMetrics.widthPixels + " x " + displayMetrics.heightPixels +  " px / " + dpWidth + " x " + dpHeight + " dp");

        // If the saved JSON fails to parse or lacks "port", the exception is logged and selected
        // stays 0.
        String savedData = Utils.Ini(this, "data");
        try {
            data = new JSONObject(savedData);
            port = data.getString("port");
            if(port.length()>0) {
                selected = 1;
            }
            Log.e("JSON", "port="+data.getString("port") +" url=" + data.getString("streamurl"));
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // With no usable saved station, the station list opens at once; its result is handled in
        // onActivityResult.
        if(selected == 0) {Log.e("OPEN", "ActivityHome"); startActivityForResult(new Intent(ActivityPlay.this, ActivityHome.class), 1);}

        //FETCH
        final Handler uiHandler = new Handler();
        // The task runs on the Timer's own thread, so it posts to uiHandler and fetchRadio then
        // runs on the main thread, where it may touch views.
        TimerTask fetchTask = new TimerTask() {
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {fetchRadio();} catch (Exception e) {Log.e("ASYNC Radios", "unexpected exception", e);}
                    }
                });
            }
        };
        // First poll after 10 s, then every 10 s until onDestroy cancels the timer.
        timer.schedule(fetchTask, 10000, 10000);
        // The listener is registered before connect, so every player callback below reaches this
        // activity.
        mRadioManager = RadioManager.with(getApplicationContext());
        mRadioManager.registerListener(this);
        mRadioManager.setLogging(true);
        mRadioManager.setFore(true);
        mRadioManager.connect();
    }

    /**
     * Schedules or cancels an automatic stop; called from onActivityResult when the home screen
     * returns a "timer" extra.
     */
    public void sleepTimer(int minutesSleep) {
        Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                stopStation();
            }
        };
        stopHandler.removeCallbacksAndMessages(null);
        // Any pending stop is cleared first, so a new value replaces the old one. A value of 0 or
        // less only cancels. The delay is minutesSleep × 60000 ms.
        if (minutesSleep > 0) stopHandler.postDelayed(stopRunnable, minutesSleep * 60000L);
    }

    /**
     * Rebuilds the quality spinner from streams, one "kbps format" label per entry. With an empty
     * streams array the spinner is just emptied.
     */
    @SuppressWarnings("ConstantConditions")
    public void loadBitrates() {
        try {
            final ArrayList<String> list = new ArrayList<>();
            for(int i=0;i<streams.length();i++) {
                list.add(streams.getJSONObject(i).getString("kbps") + " " + streams.getJSONObject(i).getString("format"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner, list);
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
            Spinner spinner = findViewById(R.id.spinner);
            spinner.getBackground().setColorFilter(Color.parseColor("#AA7744"), PorterDuff.Mode.SRC_ATOP);
            spinner.setAdapter(adapter);
            spinner.setPrompt(getString(R.string.quality));
            // Restores the earlier choice after a layout rebuild; position 0 is already the
            // default.
            if(stream > 0) {spinner.setSelection(stream);}
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("BITRATES","onSelect => PlayStation");
                    // Starts playback on the first selection event after a station load
                    // (firstloaded 0), even if it matches stream. After that, only a real change
                    // of position restarts playback.
                    if(stream != position || firstloaded == 0) {
                        stream = position;
                        playStation();
                        firstloaded = 1;
                        // Estimate from the first three label characters. For "128 mp3", 128 / 8 =
                        // 16, then 16 × 3600 / 1000 = 57 (integer math). For "64 aac", "64 " trims
                        // to 64, giving 8 × 3600 / 1000 = 28.
                        int megabytesPerHour = (Integer.parseInt(list.get(position).substring(0,3).trim())/8) * 3600 / 1000;
                        Toast.makeText(getApplicationContext(), getString(R.string.quality_play) + ":\n"+list.get(position)  + " - " + megabytesPerHour + " МБ за час",Toast.LENGTH_SHORT).show();
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the favorite change on a throwaway single-thread executor, tagged with the device's
     * ANDROID_ID. The reply is ignored. shutdown lets the one queued task finish and then lets the
     * thread end.
     */
    public void handleFavorites(String port, String added) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String body = "port=" + port + "&added=" + added + "&androidID=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Utils.getJsonPOST("https://ralrovio.com/?to=api&act=setfavorites", body);
        });
        executor.shutdown();
    }


    /**
     * One poll cycle. The network read runs off the main thread, and the result is applied on the
     * main looper. Every view and field below is therefore touched on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private void fetchRadio() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // No polling until a station is chosen, or after an empty reply. reloadData and
        // playStation clear errorCount and resume it.
        if (selected == 0 || errorCount > 0) {
            return;
        }
        // After onStop, polling goes on only while audio is still playing, so the notification
        // keeps getting updates in the background.
        if (stopped == 1 && !mRadioManager.isPlaying()) {
            return;
        }

        executor.execute(() -> {
            String stationPort = "";
            try {
                // The port is read from data at request time, so a station picked in between is
                // what gets queried.
                stationPort = data.getString("port");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String json = Utils.getJsonString("https://ralrovio.com/users/" + stationPort + "/status.json");

            handler.post(() -> {
                try {
                    // One empty reply makes errorCount positive, which halts the guard above until
                    // reloadData or playStation clears it.
                    if (json == null || json.length() == 0) {
                        errorCount++;
                        errorToast(getString(R.string.error));
                        return;
                    }
                    status = new JSONObject(json);
                    Log.e("INTERVAL","Get JSON status port: " + status.getString("port"));
                    // Streams and the spinner come only from the first reply after a station load;
                    // later replies leave the bitrate list alone.
                    if(firstloaded == 0) {
                        streams = status.getJSONArray("streams");
                        loadBitrates();
                    }
                  
                    TextView tv;
                    tv = findViewById(R.id.text_favorites);
                    tv.setText(status.getString("favorites"));

                    ImageView img = findViewById(R.id.image_listeners);
                    tv = findViewById(R.id.text_listeners);
                    int listenerCount = 0;
                    try {listenerCount = Integer.parseInt(status.getString("listeners"));} catch (Exception ignored) {}
                    // The listener count is hidden when it is below 1 or unparseable (listenerCount
                    // stays 0), and always in mp3 mode.
                    if (listenerCount < 1 || data.getString("mp3").equals("1")) {
                        img.setVisibility(View.INVISIBLE);
                        tv.setText("");
                    } else {
                        img.setVisibility(View.VISIBLE);
                        tv.setText(status.getString("listeners"));
                    }
                    tv = findViewById(R.id.text_djname);
                    tv.setText(status.getString("streamname"));
                    // In mp3 mode the saved station data replaces the server's name, song, title
                    // and image.
                    if (data.getString("mp3").equals("1")) {
                        tv.setText("internet");
                    }

                    String title = status.getString("song");
                    if (data.getString("mp3").equals("1")) {
                        title = data.getString("title") + " - " + data.getString("song");
                    }
                    tv = findViewById(R.id.text_song);
                    // Nothing after this point is redone when the song text is unchanged. Title,
                    // logo and cover therefore refresh only when the song changes, and a repeated
                    // poll costs no image reloads.
                    if(tv.getText().equals(title)) {
                        return;
                    }
                    tv.setText(title);

                    tv = findViewById(R.id.text_title);
                    ImageView im = findViewById(R.id.logo_image);
                    String logo = status.getString("logo");
                    // With no logo the text title is shown and the logo view cleared. Otherwise
                    // the logo image is loaded and the text title left empty.
                    if (logo.equals("")) {
                        title = status.getString("title");
                        if (data.getString("mp3").equals("1")) {
                            tv.setText(data.getString("title"));
                        } else {
                            tv.setText(title);
                        }
                        im.setImageResource(0);
                    } else {
                        title = "";
                        tv.setText(title);
                        String logoUrl = "https://ralrovio.com/" + logo;
                        Picasso.get().load(logoUrl).into(im);
                    }
                    String imageUrl = "https://ralrovio.com/" + status.getString("img");
                    if (data.getString("mp3").equals("1")) {
                        imageUrl = data.getString("icon");
                    }

                    ImageView fullimageView = findViewById(R.id.full_image);
                    // Both caches are skipped, so a cover that changes behind the same URL is
                    // fetched again.
                    Picasso.get().load(imageUrl)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(fullimageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        Log.e("NOTIFYCATION","GET BITMAP");
                                        ImageView bitmapImage = findViewById(R.id.full_image);
                                        if (bitmapImage == null) {
                                            return;
                                        }
                                        BitmapDrawable drawable = (BitmapDrawable) bitmapImage.getDrawable();
                                        if (drawable == null) {
                                            return;
                                        }
                                        bitmapimg = drawable.getBitmap();
                                        if (mRadioManager != null) {
                                            if (mRadioManager.isPlaying()) {
                                                if (data.getString("mp3").equals("1")) {
                                                    mRadioManager.updateNotification(data.getString("title"), data.getString("song"), R.mipmap.ic_launcher, bitmapimg);
                                                } else {
                                                    mRadioManager.updateNotification(status.getString("song"), status.getString("streamname"), R.mipmap.ic_launcher, bitmapimg);
                                                }
                                            }
                                        } else {
                                            Log.e("NOTIFYCATION","NO update RADIOMANAGER null");
                                        }
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onError(Exception e) {
                                    Log.d("GETIMAGE",String.valueOf(e.getMessage()));
                                }
                            });

                } catch(JSONException e) {
                    e.printStackTrace();
                }
            });

        });
        executor.shutdown();
    }

    private void errorToast(String msg) {
        Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
    }

    /**
     * Called from onResume and onConfigurationChanged. It clears the stopped and error gates so
     * polling resumes, runs one poll at once, and restores the play icon, favorite star and
     * spinner from the current fields.
     */
    protected void reloadData() {
        stopped = 0;
        errorCount = 0;
        fetchRadio();
        if(playing) {
            btnPlay.setImageResource(R.drawable.ic_pause);
        }
        String favorites = Utils.Ini(getApplicationContext(), "favorites");
        String stationFav = " " + port + " ";
        if (favorites.contains(stationFav)) {
            btnFavorites.setImageResource(R.drawable.star_checked);
        } else {
            btnFavorites.setImageResource(R.drawable.star_unchecked);
        }
        loadBitrates();
    }

    @SuppressLint("CommitPrefEdits")
    protected void removePlayer() {
        if(mRadioManager !=null) {
            Log.e("PLAYER","Remove Player and Cancel notification");
            mRadioManager.setClosed();
            mRadioManager.stopRadio();
            mRadioManager.unregisterListener(this);
            mRadioManager.disconnect();
            mRadioManager = null;
        }
        System.exit(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("ACTIVITY","Start " + port);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ACTIVITY","Resume " + port);
        reloadData();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("ACTIVITY","onActivityResult " + requestCode + " " + resultCode);
        String minutesStr = "";
        if(intent != null) {
            minutesStr = intent.getStringExtra("timer");
        }
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                if(minutesStr != null && !minutesStr.equals("")) {
                    // Integer.parseInt throws on a non-numeric extra.
                    sleepTimer(Integer.parseInt(minutesStr));
                } else {
                    Log.e("JSON to Play", "1");
                    String savedData = Utils.Ini(this, "data");
                    try {
                        data = new JSONObject(savedData);
                        port = data.getString("port");
                        if (port.length() > 0) {
                            selected = 1;
                        }
                        Log.e("JSON to Play", "port=" + data.getString("port") + " url=" + data.getString("streamurl"));
                        firstloaded = 0;
                        stream = 0;
                        streams = new JSONArray();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        Log.e("ACTIVITY","Stop");
        super.onStop();
        stopped = 1;
    }

    @Override
    public void onDestroy() {
        Log.e("ACTIVITY","Destroy");
        super.onDestroy();
        // The timer is cancelled before teardown, so no poll runs against the released manager.
        if(timer!=null) timer.cancel();
        removePlayer();
    }
    
    @Override
    public void onBackPressed() {
        Log.e("ACTIVITY","BackPressed -> Destroy");
        super.onBackPressed();
    }

    @Override
    public void onRadioConnected() {
        Log.e("PLAYER","Connected " + this.port);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {}
        });
    }

    @Override
    public void onRadioLoading() {
        Log.e("PLAYER","Loading " + this.port);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {}
        });
    }

    @Override
    public void onRadioStarted() {
        Log.e("PLAYER","Started " + this.port);
        playing = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            try {
                btnPlay.setImageResource(R.drawable.ic_pause);
                TextView tv = findViewById(R.id.text_song);
                String title = status.getString("song");
                if (data.getString("mp3").equals("1")) {
                    title =  data.getString("title") + " - " + data.getString("song");
                }
                tv.setText(title);
                mRadioManager.updateNotification(status.getString("song"), status.getString("streamname"), R.mipmap.ic_launcher, bitmapimg);
                
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRadioStopped() {
        Log.e("PLAYER","Stopped " + this.port);
        playing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPlay.setImageResource(R.drawable.ic_play);
            }
        });
    }

    @Override
    public void onRadioClosed() {
        Log.e("NOTIFICATION","Click Close");
        this.finish();
    }

    @Override
    public void onError() {
        Log.e("PLAYER","Error port=" + this.port);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv =  findViewById(R.id.text_song);
                    tv.setText(R.string.error_notav);
            }
        });
    }

    @Override
    public void onExoplayerStateChange(int state) {
        if (state == Player.STATE_BUFFERING) {
            runOnUiThread(this::showBuffering);
        } else {
            runOnUiThread(this::hideBuffering);
        }
    }

    /**
     * Hides the play button and button row and spins the loader icon around its center, one turn
     * per 2.5 s, without end until hideBuffering clears it.
     */
    private void showBuffering() {
        ImageButton pb = findViewById(R.id.btnPlay);
        ConstraintLayout buttons = findViewById(R.id.containerBtns);
        ImageView rotatingIcon = findViewById(R.id.imgLoader);
        runOnUiThread(() -> {
            pb.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            rotatingIcon.setVisibility(View.VISIBLE);
            RotateAnimation rotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            rotate.setDuration(2500);
            rotate.setRepeatCount(RotateAnimation.INFINITE);
            rotatingIcon.setAnimation(rotate);
            rotate.start();
        });

    }

    /**
     * Reverses showBuffering. GONE frees the loader's space, and clearAnimation stops the endless
     * rotation.
     */
    private void hideBuffering() {
        ImageButton pb = findViewById(R.id.btnPlay);
        ConstraintLayout buttons = findViewById(R.id.containerBtns);
        ImageView rotatingIcon = findViewById(R.id.imgLoader);
        runOnUiThread(() -> {
            pb.setVisibility(View.VISIBLE);
            buttons.setVisibility(View.VISIBLE);
            rotatingIcon.setVisibility(View.GONE);
            rotatingIcon.clearAnimation();
            rotatingIcon.clearFocus();
        });
    }

    /**
     * In mp3 mode the saved "streamurl" is played; otherwise the "url" of streams[stream].
     * Resetting errorCount lets polling resume after an earlier empty reply.
     */
    public void playStation() {
        try {
            String selectedStream = "";
            try {
                if(data.getString("mp3").equals("1")) {
                    selectedStream = data.getString("streamurl");
                } else {
                    selectedStream = streams.getJSONObject(stream).getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("PLAYER", "Start " + selectedStream);
            if (mRadioManager != null) {
                errorCount = 0;
                mRadioManager.startRadio(selectedStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only when actually playing, so a stop from the sleep timer or the play button while
     * idle does nothing.
     */
    public void stopStation() {
        try {
            Log.e("PLAYER", "Stop");
            if (mRadioManager.isPlaying()) {
                mRadioManager.stopRadio();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onMetaDataReceived(String s, String s1) {}
}
