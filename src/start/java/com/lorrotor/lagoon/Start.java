/*
 * Runs with native graphics so that drawing the decor view into a bitmap yields real pixels. play
 * launches the activity and lets 4 seconds of play pass. It then prints every shown text
 * depth-first and writes the drawn window as a lossless PNG.
 */
package com.lorrotor.lagoon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity on the Device stand-in, a few seconds of play, the HUD's texts printed
 * and a screenshot of the window saved as target/lagoon.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void play() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.seconds(activity, 4);
        View window = activity.getWindow().getDecorView();
        print(window);
        // The bitmap is sized to the laid-out decor view, and its draw pass renders the scene, the
        // HUD and any overlay.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/lagoon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Buttons are TextViews too, so their labels print alongside the HUD lines; hidden views,
        // such as a gone banner, are skipped.
        if (view instanceof TextView && view.isShown()) System.out.println("HUD: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
