/*
 * Draws a fixed card for one of two habitats. A type of 0 selects the turtle bay, and any other
 * value selects the moray caves. Each draw paints a gradient panel, a row of translucent bubbles,
 * a title, a species line and a marker.
 */
package com.lorrotor.lagoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class HabitatMapView extends View {
    private final int type;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    HabitatMapView(Context context, int type) {
        super(context);
        this.type = type;
        setContentDescription(type == 0 ? "Карта Черепашьей бухты" : "Карта Пещер мурен");
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        int[] colors = type == 0 ? new int[]{0xFF27B8BB, 0xFF116F85, 0xFF083D64} : new int[]{0xFF145779, 0xFF092B50, 0xFF071B36};
        p.setShader(new LinearGradient(0, 0, w, h, colors, null, Shader.TileMode.CLAMP));
        // The panel is inset 8 pixels at the top and bottom, with corners of radius 22.
        c.drawRoundRect(0, 8, w, h - 8, 22, 22, p);
        p.setShader(null);

        p.setColor(0x334DE6DA);
        // Eight bubbles are centred in equal slots, the first at w/16. The sine term moves each
        // one up to 12 pixels off the 0.68h baseline, and the radii cycle through 15, 23 and 31.
        for (int i = 0; i < 8; i++) {
            float x = w * (i + 0.5f) / 8f;
            c.drawCircle(x, h * 0.68f + (float) Math.sin(i * 1.8) * 12f, 15 + (i % 3) * 8, p);
        }
        p.setColor(0xFFFFFFFF);
        // The title size is capped at 25 but shrinks on narrow views, so a width of 440 gives 20.
        p.setTextSize(Math.min(25, w / 22));
        c.drawText(type == 0 ? "КАРТА II · ЧЕРЕПАШЬЯ БУХТА" : "КАРТА III · ПЕЩЕРЫ МУРЕН", 18, 38, p);
        p.setColor(0xFFAEEEFF);
        p.setTextSize(Math.min(19, w / 30));
        c.drawText(type == 0 ? "Черепаха  ·  рифовый краб  ·  мелководье" : "Мурена  ·  рифовый краб  ·  глубокие гроты", 18, 68, p);

        p.setColor(0xFFFFD36B);
        // The marker sits left of centre for the bay and right of centre for the caves, at three
        // quarters of the height.
        float ax = w * (type == 0 ? 0.30f : 0.72f), ay = h * 0.76f;
        c.drawCircle(ax, ay, 10, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        c.drawCircle(ax, ay, 20, p);
        // The shared paint goes back to fill, so the next draw's panel and bubbles are not drawn
        // as outlines.
        p.setStyle(Paint.Style.FILL);
    }
}
