/*
 * Walks the fishing flow: the surface button switches labels, and a tap on the left quarter aims
 * the cast. The bite prompt is then struck and the catch card reports 180 points. Finally the same
 * button returns to the sea, and the catch button is back.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FishingTest {
    @Test
    public void castBiteStrikeReelAndBackToTheSea() throws Exception {
        MainActivity activity = Device.launch().get();
        Play.press(activity, "НА ПЛОТ");
        assertTrue(Play.waitFor(activity, "ЗАКИНУТЬ УДОЧКУ", 1));
        assertNotNull(Play.find(activity, "В МОРЕ"));
        View view = Device.lagoon(activity);
        // A tap at a quarter of the width, at mid-height, aims the cast left, which the castX < 0
        // check below confirms through the renderer's fishing rules.
        Play.touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * .25f, view.getHeight() * .5f);
        Play.touch(view, MotionEvent.ACTION_UP, view.getWidth() * .25f, view.getHeight() * .5f);
        Play.press(activity, "ЗАКИНУТЬ УДОЧКУ");
        assertTrue(Play.waitFor(activity, "ЖДЁМ ПОКЛЁВКУ", 2));
        assertTrue(((FishingRules) Play.field(Play.field(view, "renderer"), "fishing")).castX < 0);
        // Waits up to 6 s of play for the bite.
        assertTrue(Play.waitFor(activity, "ПОДСЕЧЬ РЫБУ!", 6));
        Play.press(activity, "ПОДСЕЧЬ РЫБУ!");
        assertTrue(Play.waitFor(activity, "ЗАКРЫТЬ", 3));
        assertNotNull(Play.find(activity, "РЫБАЛКА · +180 · ОТПУСКАЕМ В МОРЕ"));
        assertEquals("Очки: 180 · Виды: 1/12", Play.text(activity, "Очки: "));
        assertNotNull(Play.find(activity, "ЗАКИНУТЬ ЕЩЁ РАЗ"));

        Play.press(activity, "В МОРЕ");
        assertTrue(Play.waitFor(activity, "Снова в море", 1));
        assertNotNull(Play.find(activity, "НА ПЛОТ"));
        assertNotNull(Play.find(activity, "ПОЙМАТЬ"));
    }
}
