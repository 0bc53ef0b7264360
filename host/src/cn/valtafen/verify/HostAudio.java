// The device's audio output: Robolectric's AudioTrack has no 16-bit sample path, so the samples
// the app writes are taken here and count as played at once. Registered in
// src/test/resources/robolectric.properties.
package cn.valtafen.verify;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class HostAudio extends ShadowAudioTrack {
    /** Every sample any track was given, for a test or the runner to read. */
    public static final AtomicLong SAMPLES = new AtomicLong();
    private int frames;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        frames += size;
        SAMPLES.addAndGet(size);
        return size;
    }

    @Override @Implementation
    protected int getPlaybackHeadPosition() {
        return frames;
    }
}
