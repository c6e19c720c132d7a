/*
 * Travels by map under Robolectric. The bay map offers a study of the turtle, whose first study
 * pays 180 points just once. The caves map puts the goal line in the caves' own zone. Studying
 * adds to the score but not to the species count.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TravelTest {
    /**
     * The turtle is the first entry of LagoonCreature.NAMES.
     */
    private static final String TURTLE = LagoonCreature.NAMES[0];

    @Test
    public void theBayHasTheTurtleAndTheCavesTheirOwnZone() throws Exception {
        MainActivity activity = Device.launch().get();
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "КАРТА");
        Play.press(activity, "Карта Черепашьей бухты");
        // Travelling by map leaves no continue button on screen.
        assertNull(Play.find(activity, "ПРОДОЛЖИТЬ"));
        // waitFor gives the study prompt up to one second to appear.
        assertTrue(Play.waitFor(activity, "ИЗУЧИТЬ: " + TURTLE, 1));
        assertTrue(Play.text(activity, "Цель: ").contains(" · Черепашья бухта"));

        Play.press(activity, "ИЗУЧИТЬ: ");
        assertTrue(Play.waitFor(activity, "ЗАКРЫТЬ", 1));
        assertNotNull(Play.find(activity, LagoonCreature.LATIN[0]));
        assertNotNull(Play.find(activity, "НАГРАДА +180"));
        assertEquals("Очки: 180 · Виды: 0/12", Play.text(activity, "Очки: "));
        Play.press(activity, "ЗАКРЫТЬ");
        // A second study of the same creature shows its card with no reward, and the score stays
        // at 180.
        Play.press(activity, "ИЗУЧИТЬ: ");
        assertTrue(Play.waitFor(activity, "ЗАКРЫТЬ", 1));
        assertNull(Play.find(activity, "НАГРАДА"));
        assertEquals("Очки: 180 · Виды: 0/12", Play.text(activity, "Очки: "));

        Play.press(activity, "МЕНЮ");
        Play.press(activity, "КАРТА");
        Play.press(activity, "Карта Пещер мурен");
        assertTrue(Play.waitFor(activity, "Пещеры мурен", 1));
        // A few frames let the goal line pick up the new zone.
        Device.seconds(activity, .3);
        assertTrue(Play.text(activity, "Цель: ").contains(" · Пещеры мурен"));
    }
}
