// The device's audio output: Robolectric's AudioTrack has no 16-bit sample path, so the samples
// the app writes are taken here. A blocking write takes the time its samples play, as a device's
// output does, and a pause or flush from another thread cuts it short. Registered in
// src/test/resources/robolectric.properties.
package cn.valtafen.verify;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack {
    /** Every sample any track played, for a test or the runner to read. */
    public static final AtomicLong SAMPLES = new AtomicLong();
    @RealObject private AudioTrack track;
    private volatile int frames;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Plays in 10 ms steps while the track is playing.
        int step = Math.max(1, track.getSampleRate() * Math.max(1, track.getChannelCount()) / 100), played = 0;
        while (blocking && played < size && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try { Thread.sleep(10); } catch (InterruptedException error) { Thread.currentThread().interrupt(); break; }
            int chunk = Math.min(step, size - played);
            frames += chunk;
            SAMPLES.addAndGet(chunk);
            played += chunk;
        }
        if (blocking) return played;
        frames += size;
        SAMPLES.addAndGet(size);
        return size;
    }

    @Override @Implementation
    protected int getPlaybackHeadPosition() {
        return frames;
    }
}
