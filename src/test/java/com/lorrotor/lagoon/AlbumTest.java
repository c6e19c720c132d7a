/*
 * Checks the album counter and tiles: 0 of 12 before any catch, then, after one catch and closing
 * its card, 1 of 12 with that fish's name on a tile.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Test
    public void aCatchOpensItsSpeciesInTheAlbum() throws Exception {
        MainActivity activity = Device.launch().get();
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "АЛЬБОМ");
        assertNotNull(Play.find(activity, "Найдено 0 из 12"));
        Play.press(activity, "НАЗАД");
        Play.press(activity, "ПРОДОЛЖИТЬ");
        String name = Play.catchFish(activity);
        Play.press(activity, "ЗАКРЫТЬ");
        // With the card closed the name appears nowhere on screen, so finding it later proves that
        // it comes from the album.
        assertNull(Play.find(activity, name));
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "АЛЬБОМ");
        assertNotNull(Play.find(activity, "Найдено 1 из 12"));
        assertNotNull(Play.find(activity, name));
    }
}
