/*
 * Builds a triangle mesh for one species index as a flat float array of interleaved vertices, six
 * floats each: position x, y, z, then a unit normal. create lays down a latitude-longitude body
 * through vertex and profile, which gives smooth normals, and then adds fins. fin, curvedFin and
 * wing all end in tri, which gives each triangle a flat face normal. Every helper appends to one
 * shared list, which create unboxes at the end.
 */
package com.lorrotor.lagoon;

import java.util.ArrayList;

final class FishGeometry {
    /**
     * Vertical scale of the body for each species index; the array's length sets which indices
     * create accepts.
     */
    static final float[] HEIGHT = {0.38f, 0.47f, 0.63f, 0.65f, 0.52f, 0.58f, 0.40f, 0.19f, 0.42f, 0.45f, 0.18f, 0.43f};

    private static final float TWO_PI = 6.2831855f;

    static float[] create(int species) {
        if (species < 0 || species >= HEIGHT.length) throw new IllegalArgumentException("species");
        ArrayList<Float> v = new ArrayList<>();
        float height = HEIGHT[species];
        float width = species == 10 ? 0.18f : (species == 7 ? 0.14f : 0.23f);
        final int lon = 24;
        final int lat = 20;
        // Each grid cell emits two triangles, 20 × 24 × 6 = 2880 body vertices in all; the cells
        // at the poles have a collapsed edge but are still kept.
        for (int i = 0; i < lat; i++) for (int j = 0; j < lon; j++) {
            float a0 = (float) Math.PI * i / lat, a1 = (float) Math.PI * (i + 1) / lat;
            float o0 = TWO_PI * j / lon, o1 = TWO_PI * (j + 1) / lon;
            vertex(v, a0, o0, height, width); vertex(v, a1, o0, height, width); vertex(v, a1, o1, height, width);
            vertex(v, a0, o0, height, width); vertex(v, a1, o1, height, width); vertex(v, a0, o1, height, width);
        }
        if (species == 10) {
            for (int s : new int[] {-1, 1}) {
                wing(v, s);
                // The thickness takes the sign of -s, so the fin mirrored to +y also faces out.
                fin(v, new float[]{0.65f, 0.10f * s, 0.04f}, new float[]{0.84f, 0.20f * s, 0.02f},
                        new float[]{1.03f, 0.23f * s, 0.04f}, -0.045f * s);
            }
            // A long flat spike running from x = -0.75 to -1.80, past the body's rear end at
            // -0.82.
            fin(v, new float[]{-0.75f, -0.05f, 0f}, new float[]{-0.75f, 0.05f, 0f}, new float[]{-1.80f, 0f, 0f}, 0.025f);
        } else {
            float finSpan = species == 9 ? 0.72f : (species == 7 ? 0.23f : 0.42f);
            fin(v, new float[]{-0.66f, 0f, 0f}, new float[]{-1.18f, finSpan, 0f}, new float[]{-1.01f, 0f, 0f}, 0.024f);
            // The lower lobe lists its vertices in mirrored order, so the +t faces of both lobes
            // wind toward +z.
            fin(v, new float[]{-0.66f, 0f, 0f}, new float[]{-1.01f, 0f, 0f}, new float[]{-1.18f, -finSpan, 0f}, 0.024f);
            float tailTip = species == 3 ? 1.18f : (species == 9 ? 0.92f : 0.17f + height);
            // Species 3 and 9 get a straight triangular dorsal fin peaking at tailTip at x =
            // -0.38; all other species get an arched one.
            if (species == 3 || species == 9) {
                fin(v, new float[]{0.35f, 0.62f * height, 0f}, new float[]{-0.38f, tailTip, 0f}, new float[]{-0.66f, 0.43f * height, 0f}, 0.027f);
            } else curvedFin(v, height, 1, species == 7 ? 0.08f : 0.17f);
            curvedFin(v, height, -1, 0.13f);
            for (int s : new int[] {-1, 1}) fin(v, new float[]{0.26f, -0.03f, 0.12f * s}, new float[]{-0.05f, -0.08f, 0.20f * s},
                    new float[]{-0.24f, -0.34f, 0.53f * s}, 0.023f);
            // Species 8 adds eight ray pairs, 0.13 apart from x = -0.55 to 0.36; sin(b) moves each
            // upper tip by up to ±0.12.
            if (species == 8) for (int b = 0; b < 8; b++) {
                float x = -0.55f + b * 0.13f;
                fin(v, new float[]{x - 0.06f, 0.21f, 0f}, new float[]{x + 0.06f, 0.25f, 0f}, new float[]{x - 0.25f, 0.91f + 0.12f * (float) Math.sin(b), 0f}, 0.016f);
                fin(v, new float[]{x, 0f, 0.12f}, new float[]{x - 0.22f, -0.76f, 0.55f}, new float[]{x + 0.06f, -0.10f, 0.14f}, 0.014f);
            }
        }
        // The length is always a multiple of 18: six floats per vertex and three vertices per
        // triangle.
        float[] out = new float[v.size()];
        for (int i = 0; i < out.length; i++) out[i] = v.get(i);
        return out;
    }

    private static void vertex(ArrayList<Float> out, float a, float o, float height, float width) {
        // a runs from 0 to π, taking x from 0.82 down to -0.82; the cross-section at each a is an
        // ellipse with semi-axes radius × height in y and radius × width in z.
        float x = (float) Math.cos(a) * 0.82f, radius = profile(a);
        float y = (float) Math.cos(o) * radius * height, z = radius * (float) Math.sin(o) * width;
        // Normal from the numeric profile slope and the scaled ellipse cross-section.
        float nx = (profile(a + 0.001f) - profile(a - 0.001f)) / 0.002f;
        float ny = (float) Math.sin(a) * 0.82f * (float) Math.cos(o) / height;
        float nz = (float) Math.sin(a) * 0.82f * (float) Math.sin(o) / width;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        add(out, x, y, z, nx / len, ny / len, nz / len);
    }

    private static float profile(float a) {
        // Worked values: a = 0 gives radius 0; a = π/2 gives belly 1 and radius 1; a = π gives t =
        // 0 and belly 0.4. belly only drops below 1 once cos a < -0.29, so the body narrows toward
        // negative x.
        float t = Math.max(0f, Math.min(1f, ((float) Math.cos(a) + 1f) * 1.4f));
        float belly = t * t * (3f - t * 2f) * 0.6f + 0.4f;
        return (float) Math.sin(a) * belly;
    }

    private static void curvedFin(ArrayList<Float> out, float height, int side, float amp) {
        int n = 12;
        for (int i = 0; i < n; i++) {
            float t0 = i / (float) n, t1 = (i + 1) / (float) n, x0 = -0.69f + 1.1f * t0, x1 = -0.69f + 1.1f * t1;
            // acos(x / 0.82) inverts the body's x = 0.82 cos a, so ls is the height of the body's
            // top surface at that x; x stays within -0.69 to 0.41, inside the domain of acos.
            float ls0 = profile((float) Math.acos(x0 / 0.82f)) * height, ls1 = profile((float) Math.acos(x1 / 0.82f)) * height;
            float top0 = ls0 + (float) Math.sin(Math.PI * t0) * amp, top1 = ls1 + (float) Math.sin(Math.PI * t1) * amp;
            // The thickness takes the sign of side: mirrored in y and z together, the lower fin is
            // the upper one turned about x and still faces out.
            fin(out, new float[]{x0, side * ls0, 0f}, new float[]{x1, side * ls1, 0f}, new float[]{x1, side * top1, 0f}, 0.012f * side);
            fin(out, new float[]{x0, side * ls0, 0f}, new float[]{x1, side * top1, 0f}, new float[]{x0, side * top0, 0f}, 0.012f * side);
        }
    }

    private static void wing(ArrayList<Float> out, int side) {
        int spans = 16, chords = 10;
        for (int s = 0; s < spans; s++) for (int c = 0; c < chords; c++) for (int flap : new int[] {-1, 1}) {
            float[] p00 = wingPoint(s / (float) spans, c / (float) chords, side, flap), p10 = wingPoint((s + 1) / (float) spans, c / (float) chords, side, flap);
            float[] p11 = wingPoint((s + 1) / (float) spans, (c + 1) / (float) chords, side, flap), p01 = wingPoint(s / (float) spans, (c + 1) / (float) chords, side, flap);
            // The vertex order swaps whenever flap × side is non-negative, which reverses the face
            // normal between the two surfaces and between the mirrored wings.
            if (flap * side < 0) { tri(out, p00, p10, p11); tri(out, p00, p11, p01); }
            else { tri(out, p00, p11, p10); tri(out, p00, p01, p11); }
        }
    }

    private static float[] wingPoint(float s, float c, int side, int flap) {
        // s moves y from 0.12 to 1.45 and sweeps x back. The chord half-width 0.65(1 - s)^0.8 and
        // the z bulge both reach zero at s = 1, so one triangle of each tip cell has zero area and
        // tri drops it.
        return new float[]{-0.05f - 0.55f * s + 0.65f * (float) Math.pow(1f - s, 0.80) * (2f * c - 1f),
                side * (0.12f + 1.33f * s), flap * 0.075f * (float) Math.sin(Math.PI * c) * (1f - s)};
    }

    private static void add(ArrayList<Float> out, float x, float y, float z, float nx, float ny, float nz) {
        out.add(x); out.add(y); out.add(z); out.add(nx); out.add(ny); out.add(nz);
    }

    private static void fin(ArrayList<Float> out, float[] a, float[] b, float[] c, float t) {
        // Copies the triangle to z ± t and joins the copies with three side quads, giving up to
        // eight triangles; the sign of t decides which copy gets the forward winding.
        float[] af = {a[0], a[1], a[2] + t}, bf = {b[0], b[1], b[2] + t}, cf = {c[0], c[1], c[2] + t};
        float[] ab = {a[0], a[1], a[2] - t}, bb = {b[0], b[1], b[2] - t}, cb = {c[0], c[1], c[2] - t};
        tri(out, af, bf, cf); tri(out, ab, cb, bb);
        tri(out, af, ab, bb); tri(out, af, bb, bf);
        tri(out, bf, bb, cb); tri(out, bf, cb, cf);
        tri(out, cf, cb, ab); tri(out, cf, ab, af);
    }

    private static void tri(ArrayList<Float> out, float[] p0, float[] p1, float[] p2) {
        float ax = p1[0] - p0[0], ay = p1[1] - p0[1], az = p1[2] - p0[2];
        float bx = p2[0] - p0[0], by = p2[1] - p0[1], bz = p2[2] - p0[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Triangles with a near-zero cross product are skipped, so no normal is ever divided by
        // zero.
        if (len < 1e-6f) return;
        for (float[] p : new float[][]{p0, p1, p2}) add(out, p[0], p[1], p[2], nx / len, ny / len, nz / len);
    }

}
