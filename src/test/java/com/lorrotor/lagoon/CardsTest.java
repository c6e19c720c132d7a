/*
 * Checks the card narration against the ambient player's left volume, read through Robolectric's
 * MediaPlayer shadow. Also checks that switching automatic cards off gives a message instead of a
 * card.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * The expected volumes come from AmbientMix.gain with the same first two arguments; only the
     * last flag, narration, differs.
     */
    private static final float FULL = AmbientMix.gain(0, false, false), DUCKED = AmbientMix.gain(0, false, true);

    @Test
    public void theNarrationDucksTheAmbienceUntilTheCardCloses() throws Exception {
        MainActivity activity = Device.launch().get();
        MediaPlayer ambient = (MediaPlayer) Play.field(Play.field(activity, "audio"), "ambient");
        assertEquals(FULL, shadowOf(ambient).getLeftVolume(), 1e-6);
        Play.catchFish(activity);
        // The card's private voice player, read by reflection, must be playing right after the
        // catch.
        assertTrue(((MediaPlayer) Play.field(activity, "voice")).isPlaying());
        assertEquals(DUCKED, shadowOf(ambient).getLeftVolume(), 1e-6);
        Play.press(activity, "ЗАКРЫТЬ");
        assertNull(Play.find(activity, "ЗАКРЫТЬ"));
        assertEquals(FULL, shadowOf(ambient).getLeftVolume(), 1e-6);

        Play.catchFish(activity);
        assertEquals(DUCKED, shadowOf(ambient).getLeftVolume(), 1e-6);
        // After 2.2 s of play the narration has ended by itself: the card is still up, but the
        // ambience is back to full.
        Device.seconds(activity, 2.2);
        assertNotNull(Play.find(activity, "ЗАКРЫТЬ"));
        assertEquals(FULL, shadowOf(ambient).getLeftVolume(), 1e-6);
    }

    @Test
    public void withAutomaticCardsOffAMessageShowsInstead() throws Exception {
        MainActivity activity = Device.launch().get();
        Play.press(activity, "МЕНЮ");
        // The switch starts checked, so one press turns automatic cards off.
        Play.press(activity, "Карточки открытий");
        Play.press(activity, "ПРОДОЛЖИТЬ");
        Play.swimToFish(activity);
        Play.press(activity, "ПОЙМАТЬ: ");
        assertTrue(Play.waitFor(activity, "Рыбка поймана +", 1));
        assertNull(Play.find(activity, "ЗАКРЫТЬ"));
    }
}
