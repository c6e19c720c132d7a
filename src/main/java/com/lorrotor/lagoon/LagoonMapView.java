/*
 * Draws a minimap from a shared float array, reading it again on every draw. Indices 0 and 1 hold
 * the swimmer's position and indices 2 and 3 the target's. The view draws a dashed line from the
 * swimmer to the target, then draws the swimmer on top.
 */
package com.lorrotor.lagoon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class LagoonMapView extends View {
    private final float[] state;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    LagoonMapView(Context context, float[] state) {
        super(context);
        this.state = state;
        setContentDescription("Карта лагуны: положение пловца и текущей цели");
    }

    /**
     * Maps world x from −32..32 onto a 16-pixel margin at each side. At a width of 672, wx 0 gives
     * 16 + 0.5 × 640 = 336.
     */
    private float x(float wx) {
        return 16 + (wx + 32) / 64f * (getWidth() - 32);
    }

    /**
     * Maps world y from 6 down to −6 onto 42..height−20, flipped so that larger y is drawn higher.
     */
    private float y(float wy) {
        return 42 + (6 - wy) / 12f * (getHeight() - 62);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Views shorter than 70 pixels draw nothing, because the grid and labels would not fit.
        if (h < 70) return;
        p.setShader(new LinearGradient(0, 0, w, 0, new int[]{0xFF198EAA, 0xFF136583, 0xFF102C51}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, w, h, 20, 20, p);
        p.setShader(null);

        p.setColor(0x334DE6DA);
        p.setStrokeWidth(1);
        // Thirteen vertical grid lines, 5 world units apart, and five horizontal lines from y −4
        // to 4.
        for (int i = -30; i <= 30; i += 5) {
            canvas.drawLine(x(i), 35, x(i), h - 12, p);
        }
        for (int i = -4; i <= 4; i += 2) {
            canvas.drawLine(12, y(i), w - 12, y(i), p);
        }

        p.setTextSize(Math.min(21, w / 34));
        p.setColor(0xFFFFFFFF);
        canvas.drawText("БУХТА", 12, 27, p);
        canvas.drawText("РИФ", w * .25f, 27, p);
        canvas.drawText("САД", w * .45f, 27, p);
        canvas.drawText("ГЛУБИНА", w * .62f, 27, p);
        canvas.drawText("ПЕЩЕРЫ", w * .84f, 27, p);

        p.setColor(0xFFECCC70);
        p.setStrokeWidth(3);
        // The dash is cleared after the route line, so the target dot and swimmer dots are drawn
        // without it.
        p.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
        canvas.drawLine(x(state[0]), y(state[1]), x(state[2]), y(state[3]), p);
        p.setPathEffect(null);
        canvas.drawCircle(x(state[2]), y(state[3]), 9, p);

        p.setColor(0xFF092942);
        // A dark 12-pixel disc under a white 8-pixel one gives the swimmer an outline over the
        // route line.
        canvas.drawCircle(x(state[0]), y(state[1]), 12, p);
        p.setColor(0xFFFFFFFF);
        canvas.drawCircle(x(state[0]), y(state[1]), 8, p);
    }
}
