/*
 * Pure helpers for smoothing, input scaling, scoring, layout width, direction and zone labels, and
 * distance falloff.
 */
package com.lorrotor.lagoon;

/** Device-independent game rules. */
final class ExpeditionRules {
    static float approach(float current, float target, float speed, float dt) {
        // Frame-rate independent smoothing. With speed 5 and dt 0.1, alpha ≈ 0.393, so going from
        // 0 toward 10 gives 3.93. A negative dt counts as 0 and leaves current unchanged.
        float alpha = 1f - (float) Math.exp(-speed * Math.max(0, dt));
        return current + (target - current) * alpha;
    }

    static float limit(float value, float maximumMagnitude) {
        return Math.max(-maximumMagnitude, Math.min(maximumMagnitude, value));
    }

    static float inputScale(float stickX, float stickY) {
        // Scales a stick vector down to length 1 but never up. For (3, 4), the length is 5 and the
        // scale is 0.2.
        return 1f / Math.max(1f, (float) Math.hypot(stickX, stickY));
    }

    static int reward(boolean newDiscovery, boolean mission, boolean calmApproach,
                      boolean comboScored, int comboMultiplier) {
        // Even a catch outside the mission earns 20, so the total ranges from 20 to 320.
        return (newDiscovery ? 100 : 0)
                + (mission ? 150 : 20)
                + (calmApproach ? 20 : 0)
                + (comboScored ? 10 * Math.max(1, Math.min(5, comboMultiplier)) : 0);
    }

    static int cardWidth(int viewportWidth, int inset) {
        // Narrow viewports get width minus 24 with a 240 floor, so 400 gives 376 but 200 gives
        // 240. Wider ones get 46% capped at 420, so 800 gives 368 and 1000 gives 420.
        return viewportWidth < 600
                ? Math.max(240, viewportWidth - 24)
                : Math.min(420, Math.round(viewportWidth * 0.46f));
    }

    static String direction(float stickX, float stickY) {
        // Outside radius 1.30, at least one word always appears, since |x| ≤ 0.8 and |y| ≤ 1.0
        // together give a length of at most 1.28.
        if (Math.hypot(stickX, stickY) < 1.30) return "РЯДОМ";
        String x = Math.abs(stickX) > 0.80 ? (stickX > 0 ? "вправо" : "влево") : "";
        String y = Math.abs(stickY) > 1.00 ? (stickY > 0 ? "вверх" : "вниз") : "";
        return (x + (x.isEmpty() || y.isEmpty() ? "" : " · ") + y);
    }

    static String zone(float boatZ) {
        // Bands by boatZ, with bounds -20, -6, 7 and 20. Each bound belongs to the band above it.
        if (boatZ < -20) return "Черепашья бухта";
        if (boatZ < -6) return "Солнечный риф";
        if (boatZ < 7) return "Коралловый сад";
        if (boatZ < 20) return "Синяя глубина";
        return "Пещеры мурен";
    }

    /** Smoothstep falloff from 1 at start to 0 at end. */
    static float smoothRange(float value, float start, float end) {
        if (value <= start) return 1f;
        if (value >= end) return 0f;
        // Halfway through the range, x = 0.5 gives 0.5. A quarter of the way in, x = 0.75 gives
        // 0.84375.
        float x = (end - value) / (end - start);
        return x * x * (3f - 2f * x);
    }
}
