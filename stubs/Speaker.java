/*
 * Stand-in for the device's audio output. Robolectric's AudioTrack reports all it was given as
 * played at once; a device's plays it in real time, and the player relies on that to fill its
 * buffer before it plays. This shadow moves the play position on in real time while playing.
 */
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long position;
    private long lastNanos = System.nanoTime();

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = System.nanoTime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            position += (now - lastNanos) * track.getSampleRate() / 1_000_000_000L;
        }
        lastNanos = now;
        position = Math.min(position, super.getPlaybackHeadPosition());
        return (int) position;
    }
}
