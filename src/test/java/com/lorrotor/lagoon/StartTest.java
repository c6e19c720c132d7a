/*
 * Checks start-up under Robolectric. A saved score and one caught species show in the status line,
 * along with a goal and a raft button. A device without OpenGL ES 2.0 gets a message instead of
 * the game.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensTheLagoonWithTheSavedScore() throws Exception {
        // commit writes synchronously, so the values are stored before the activity reads them;
        // fish_3 counts as one species of 12.
        RuntimeEnvironment.getApplication().getSharedPreferences("lagoon", Context.MODE_PRIVATE).edit()
                .putInt("score", 1234).putBoolean("fish_3", true).commit();
        MainActivity activity = Device.launch().get();
        Device.seconds(activity, .5);
        assertEquals("Очки: 1234 · Виды: 1/12", Play.text(activity, "Очки"));
        assertNotNull(Play.text(activity, "Цель: "));
        assertNotNull(Play.find(activity, "НА ПЛОТ"));
    }

    @Test
    public void withoutOpenGlEs2SaysSoInstead() {
        // The activity is built without Device.launch, so no OpenGL ES 2.0 configuration is
        // reported.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Play.find(activity, "Для игры нужна поддержка OpenGL ES 2.0"));
        assertNull(Play.find(activity, "Очки"));
    }
}
