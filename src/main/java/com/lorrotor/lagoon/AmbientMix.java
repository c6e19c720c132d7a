/*
 * Equal-power cross-fade: the clamped blend becomes a quarter-circle angle, so the underwater gain
 * follows cosine and the surface gain follows sine, scaled to peaks 0.34 and 0.24 and cut to 20%
 * when ducked.
 */
package com.lorrotor.lagoon;

final class AmbientMix {
    static float gain(float blend, boolean surfaceLayer, boolean duck) {
        double angle = Math.max(0, Math.min(1, blend)) * Math.PI / 2;
        float value = surfaceLayer ? (float) Math.sin(angle) : (float) Math.cos(angle);
        return value * (surfaceLayer ? 0.24f : 0.34f) * (duck ? 0.2f : 1f);
    }

    static float step(float blend, boolean surface) {
        return surface
                ? Math.min(1f, blend + 0.04f)
                : Math.max(0f, blend - 0.04f);
    }
}
