/*
 * Callbacks a radio player sends to its listeners on loading, connecting, playback changes,
 * metadata, errors, closing and player state.
 */
package com.ralrovio.library;

public interface RadioListener 
{
    public void onRadioLoading();
    public void onRadioConnected();
    public void onRadioStarted();
    public void onRadioStopped();
    public void onMetaDataReceived(String s,String s1);
    public void onError();

    void onRadioClosed();
    void onExoplayerStateChange(int mode);
}
