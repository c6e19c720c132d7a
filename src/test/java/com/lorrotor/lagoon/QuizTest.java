/*
 * Plays the quiz twice through the menu under Robolectric and finds the asked species by which
 * species' fact is on screen. A correct answer raises the score from 0 to 100 without counting a
 * species. A wrong answer names the right species and leaves the score at 100.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    @Test
    public void theRightNameAddsOneHundredAWrongOneNothing() throws Exception {
        MainActivity activity = Device.launch().get();
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "ВИКТОРИНА");
        // Pressing the button with the asked species' Russian name is the correct answer.
        Play.press(activity, species(activity).russian);
        Device.seconds(activity, .2);
        assertEquals("Очки: 100 · Виды: 0/12", Play.text(activity, "Очки: "));

        Play.press(activity, "ВИКТОРИНА");
        FishSpecies right = species(activity);
        for (FishSpecies other : FishSpecies.ALL) {
            // Takes the first other species that has a visible answer button, so this press is
            // known to be wrong.
            if (other != right && Play.find(activity, other.russian) != null) {
                Play.press(activity, other.russian);
                break;
            }
        }
        Device.seconds(activity, .2);
        assertNotNull(Play.find(activity, "Неверно. Правильный ответ: " + right.russian));
        assertEquals("Очки: 100 · Виды: 0/12", Play.text(activity, "Очки: "));
    }

    /** The species whose fact the quiz shows. */
    private static FishSpecies species(MainActivity activity) {
        // Fails the test outright when no species' fact is visible, instead of returning null.
        for (FishSpecies species : FishSpecies.ALL) if (Play.find(activity, species.fact) != null) return species;
        throw new AssertionError("No fact on screen");
    }
}
