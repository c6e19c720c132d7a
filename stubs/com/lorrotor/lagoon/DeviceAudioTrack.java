// Stand-in (stubs/), not part of the game: the phone's audio output.
package com.lorrotor.lagoon;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output, not part of the game: it takes 16-bit PCM written as
 * shorts, as a device does, and hands it on as little-endian bytes to Robolectric's AudioTrack.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return written < 0 ? written : written / 2;
    }
}
