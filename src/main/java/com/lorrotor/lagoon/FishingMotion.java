/*
 * Pure helpers that map touch position and cast progress to aim offsets and rod motion.
 */
package com.lorrotor.lagoon;

final class FishingMotion {
    static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    static float mix(float a, float b, float t) { return a + (b - a) * clamp(t, 0f, 1f); }

    /**
     * The touch is clamped to 0.12–0.88, so the offset spans ±0.76 × range.
     */
    static float aimX(float touchX, float range) {
        float normalized = (clamp(touchX, 0.12f, 0.88f) - 0.5f) * 2f;
        return normalized * range;
    }

    static float aimY(float touchY, float range) {
        // Inverted: a higher touch gives a positive offset, and the clamp limits it to 0.32 down
        // to -0.36 times range.
        float normalized = (0.5f - clamp(touchY, 0.34f, 0.68f)) * 2f;
        return normalized * range;
    }

    // Rod deflection during a forward cast.
    static float castSwing(float p) { return (float) Math.sin(clamp(p, 0f, 1f) * Math.PI * 2.0) * 28f; }
    static float castArc(float p) { return (float) Math.sin(clamp(p, 0f, 1f) * Math.PI) * 1.1f; }
    static float ease(float p) { p = clamp(p, 0f, 1f); return p * p * (3f - 2f * p); }
}
