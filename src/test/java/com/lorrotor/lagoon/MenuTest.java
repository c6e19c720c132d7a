/*
 * Checks that the pause menu, an activity pause and ВЫХОД each hold the scene, with the menu and
 * the pause also stopping the ambience, while ПРОДОЛЖИТЬ and resume start both again. Held means a
 * 1 s drag leaves the snapshot unchanged. Moving means its x grows by more than 0.5.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void pauseHoldsTheGameContinueGoesOnExitStops() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        MainActivity activity = controller.get();
        LagoonView view = Device.lagoon(activity);
        Object audio = Play.field(activity, "audio");
        MediaPlayer ambient = (MediaPlayer) Play.field(audio, "ambient");
        Device.seconds(activity, .3);

        Play.press(activity, "МЕНЮ");
        assertFalse(ambient.isPlaying());
        assertHeld(activity, view);
        Play.press(activity, "ПРОДОЛЖИТЬ");
        assertTrue(ambient.isPlaying());
        assertMoves(activity, view);

        // controller.pause() drives onPause, which holds the game the same way the menu does.
        controller.pause();
        assertFalse(ambient.isPlaying());
        assertHeld(activity, view);
        controller.resume();
        assertMoves(activity, view);

        Play.press(activity, "МЕНЮ");
        Play.press(activity, "ВЫХОД");
        assertTrue(activity.isFinishing());
        // After ВЫХОД the audio's ambient player field is null.
        assertNull(Play.field(audio, "ambient"));
        assertHeld(activity, view);
    }

    private static void assertHeld(MainActivity activity, LagoonView view) throws Exception {
        float[] before = view.mapSnapshot();
        Play.drag(view, 200, 0, false);
        Device.seconds(activity, 1);
        Play.release(view);
        // Zero tolerance: any movement while held fails.
        assertArrayEquals(before, view.mapSnapshot(), 0f);
    }

    private static void assertMoves(MainActivity activity, LagoonView view) throws Exception {
        float before = view.mapSnapshot()[0];
        Play.drag(view, 200, 0, false);
        Device.seconds(activity, 1);
        Play.release(view);
        assertTrue(view.mapSnapshot()[0] > before + .5f);
    }
}
