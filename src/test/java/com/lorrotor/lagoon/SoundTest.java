/*
 * Launches the game and checks its audio through Robolectric shadows, reading the audio object's
 * private fields by reflection. Both loops start, with the ambient loop at its full under gain and
 * the sea loop silent. Catching a fish plays the touch sample and writes one chime buffer, and
 * going to the raft crossfades the two loops over time.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Test
    public void loopsCrossfadeAndTheTouchAndChimePlay() throws Exception {
        List<Integer> chimes = new ArrayList<>();
        // Records the byte length of every AudioTrack write; the listener is registered
        // statically, so the finally block removes it.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> chimes.add(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            MainActivity activity = Device.launch().get();
            Object audio = Play.field(activity, "audio");
            MediaPlayer ambient = (MediaPlayer) Play.field(audio, "ambient"), sea = (MediaPlayer) Play.field(audio, "sea");
            assertTrue(ambient.isPlaying() && sea.isPlaying());
            assertEquals(AmbientMix.gain(0, false, false), shadowOf(ambient).getLeftVolume(), 1e-6);
            assertEquals(0f, shadowOf(sea).getLeftVolume(), 1e-6);

            Play.catchFish(activity);
            assertTrue(shadowOf((SoundPool) Play.field(audio, "pool")).wasResourcePlayed(R.raw.fish_touch_v2));
            // Expects exactly one write of 44100 * 600 / 1000 * 4 = 105840 bytes: 600 ms at 44100
            // frames per second and four bytes per frame.
            assertEquals(Collections.singletonList(44100 * 600 / 1000 * 4), chimes);

            Play.press(activity, "ЗАКРЫТЬ");
            Play.press(activity, "НА ПЛОТ");
            Device.seconds(activity, .5);
            // Half a second in, the sea is only partly up: above zero and below its full over
            // gain.
            float middle = shadowOf(sea).getLeftVolume();
            assertTrue(middle > 0f && middle < AmbientMix.gain(1, true, false));
            Device.seconds(activity, 1);
            // After one more second the crossfade has finished.
            assertEquals(0f, shadowOf(ambient).getLeftVolume(), 1e-6);
            assertEquals(AmbientMix.gain(1, true, false), shadowOf(sea).getLeftVolume(), 1e-6);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
