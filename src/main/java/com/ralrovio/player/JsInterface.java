/*
 * Exposes commands that page script can call on the activity. JavascriptInterface methods run on a
 * WebView background thread. So each method only hands the work to the activity's UI thread with
 * runOnUiThread, and returns before the work runs. Values from the page are passed through
 * unchecked, and where the activity needs fields set first, they are set inside the same UI-thread
 * task.
 */
package com.ralrovio.player;

import android.webkit.JavascriptInterface;

/**
 * The bridge the page calls as "Android". Each command runs the WebActivity action of the same
 * name on the UI thread.
 */
public class JsInterface {

    /**
     * Held for the bridge's lifetime; every call uses it.
     */
    private final WebActivity activity;

    public JsInterface(WebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void sendNativeData() {
        activity.runOnUiThread(activity::sendNativeData);
    }

    @JavascriptInterface
    public void setPlaylist(String playlist) {
        activity.runOnUiThread(() -> activity.setPlaylist(playlist));
    }

    @JavascriptInterface
    public void playTrack(int track) {
        activity.runOnUiThread(() -> {
            // The index is stored before playTrack runs, in the same task. So the activity's
            // trackIndex already matches when playback starts.
            activity.trackIndex = track;
            activity.playTrack(track);
        });
    }

    @JavascriptInterface
    public void playNext() {
        activity.runOnUiThread(activity::playNext);
    }

    @JavascriptInterface
    public void playPrevious() {
        activity.runOnUiThread(activity::playPrevious);
    }

    @JavascriptInterface
    public void startPlayback(String port, String streamUrl) {
        activity.runOnUiThread(() -> {
            // Both fields are written before startPlayback in one UI-thread task, so no other UI
            // work can run between them.
            activity.stationPort = port;
            activity.streamUrl = streamUrl;
            activity.startPlayback();
        });
    }

    @JavascriptInterface
    public void stopPlayer() {
        activity.runOnUiThread(activity::stopPlayer);
    }

    @JavascriptInterface
    public void scheduleStop(int sec) {
        activity.runOnUiThread(() -> activity.scheduleStop(sec));
    }

    @JavascriptInterface
    public void showToast(String toast) {
        activity.runOnUiThread(() -> activity.showToast(toast));
    }

    @JavascriptInterface
    public void saveDevMode(String mode) {
        activity.runOnUiThread(() -> activity.saveDevMode(mode));
    }

    @JavascriptInterface
    public void setLanguage(String lang) {
        activity.runOnUiThread(() -> activity.setLanguage(lang));
    }

    @JavascriptInterface
    public void openUrl(String url) {
        activity.runOnUiThread(() -> activity.openUrl(url));
    }

    @JavascriptInterface
    public void rateApp() {
        activity.runOnUiThread(activity::rateApp);
    }

    @JavascriptInterface
    public void shareText(String text) {
        activity.runOnUiThread(() -> activity.shareText(text));
    }

    @JavascriptInterface
    public void openBatterySettings() {
        activity.runOnUiThread(activity::openBatterySettings);
    }

    @JavascriptInterface
    public void moveToBackground() {
        activity.runOnUiThread(activity::moveToBackground);
    }
}
