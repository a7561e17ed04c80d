/*
 * Declares the controls a radio player exposes: registering listeners, starting and stopping a
 * stream, reading play state, logging, updating the notification, and connecting and closing.
 */
package com.ralrovio.library;

import android.graphics.Bitmap;

public interface IRadioManager
{
    public void registerListener(RadioListener listener);
    public void unregisterListener(RadioListener listener);
    public void startRadio(String streamURL);
    public void stopRadio();
    public boolean isPlaying();

    public void setLogging(boolean logging);

    void updateNotification(String title, String text, int number, Bitmap bmp);
    void setFore(boolean isfore);
    void connect();
    void disconnect();

    public void setClosed();
}
