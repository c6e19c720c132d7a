/*
 * Draws the map panel into a bitmap and checks that the diver marker sits where the scene's
 * snapshot puts it.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    @Test
    public void theLagoonMapShowsTheDiverWhereTheSnapshotHasHim() throws Exception {
        MainActivity activity = Device.launch().get();
        LagoonView view = Device.lagoon(activity);
        Play.drag(view, -150, -100, false);
        Device.seconds(activity, 1);
        Play.release(view);
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "КАРТА");
        Device.seconds(activity, .1);
        View map = Play.find(activity, "Карта лагуны");
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        float[] diver = view.mapSnapshot();
        // Maps x from -32..32 onto 16..width-16 and y from 6 down to -6 onto 42..height-20; for
        // example, x 0 on a 332 px wide map gives pixel 166.
        int x = Math.round(16 + (diver[0] + 32) / 64f * (map.getWidth() - 32));
        int y = Math.round(42 + (6 - diver[1]) / 12f * (map.getHeight() - 62));
        // White at the marker's centre, and the background colour 10 px to its right.
        assertEquals(0xFFFFFFFF, drawn.getPixel(x, y));
        assertEquals(0xFF092942, drawn.getPixel(x + 10, y));
    }
}
