/*
 * Plays catches through the Play helpers. One test steers by the guide to a fish, then checks the
 * card, the score and a combo of 2 on the next catch. The other presses the catch button with
 * nothing near and expects the hint with no points.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatchTest {
    @Test
    public void steeringByTheGuideCatchesTheFishTheButtonNames() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.seconds(activity, .3);
        String guide = Play.text(activity, "Цель: ");
        assertTrue(guide, guide.contains(" · Коралловый сад · "));
        String name = Play.catchFish(activity);
        assertNotNull("card of " + name, Play.find(activity, name));
        // Splits on plus or space; for example, "НОВОЕ ОТКРЫТИЕ · +150" gives НОВОЕ, ОТКРЫТИЕ, ·,
        // an empty token and 150, so index 4 is the reward.
        String reward = Play.text(activity, "НОВОЕ ОТКРЫТИЕ · +").split("[+ ]")[4];
        assertEquals("Очки: " + reward + " · Виды: 1/12", Play.text(activity, "Очки: "));

        Play.press(activity, "ЗАКРЫТЬ");
        Play.catchFish(activity);
        Device.seconds(activity, .3);
        // The second catch shows combo 2 at the end of the guide.
        assertTrue(Play.text(activity, "Цель: "), Play.text(activity, "Цель: ").endsWith(" · серия ×2"));
    }

    @Test
    public void aPressWithNothingNearGivesTheHint() throws Exception {
        MainActivity activity = Device.launch().get();
        View view = Device.lagoon(activity);
        Play.drag(view, -200, -200, true);
        // A boosted swim up-left, at most 120 steps of 0.1 s, until the snapshot's first value
        // reaches -29.9 or less.
        for (int i = 0; i < 120 && Device.lagoon(activity).mapSnapshot()[0] > -29.9f; i++) Device.seconds(activity, .1);
        Device.seconds(activity, .3);
        Play.release(view);
        Device.seconds(activity, .3);
        String score = Play.text(activity, "Очки: ");
        // The bare label means no fish is in reach.
        assertEquals("ПОЙМАТЬ", Play.text(activity, "ПОЙМАТЬ"));
        Play.press(activity, "ПОЙМАТЬ");
        Device.seconds(activity, .2);
        assertNotNull(Play.find(activity, "Подплыви ближе к обитателю"));
        // The hinted press must leave the score unchanged.
        assertEquals(score, Play.text(activity, "Очки: "));
    }
}
