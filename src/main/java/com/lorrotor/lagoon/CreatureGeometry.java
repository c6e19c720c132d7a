/*
 * Builds flat triangle lists for three creature shapes as float arrays of six values per vertex:
 * position, then a unit normal. The turtle and the crab are assembled entirely from ellipsoids
 * turned about the z axis. The moray is a tube swept along x, plus an ellipsoid head and a thin
 * fin strip. Vertices accumulate in a boxed list and are copied into a primitive array at the end,
 * so the array length is always a multiple of six.
 */
package com.lorrotor.lagoon;

import java.util.ArrayList;

/** Procedural low-poly animal bodies with interleaved position + normal vertices. */
final class CreatureGeometry {
    static final int TURTLE = 0;
    static final int MORAY = 1;
    static final int CRAB = 2;

    static float[] create(int type) {
        // Only the three type constants are accepted.
        if (type < TURTLE || type > CRAB) throw new IllegalArgumentException("type");
        ArrayList<Float> out = new ArrayList<>();
        if (type == TURTLE) {
            // Turtle: shell, neck, head, mirrored flippers rotated by yaw and the tail.
            ellipsoid(out, -0.15f, 0f, 0f, 0.94f, 0.40f, 0.53f, 0f);
            ellipsoid(out, 0.73f, 0.02f, 0f, 0.34f, 0.20f, 0.25f, 0f);
            ellipsoid(out, 1.02f, 0.02f, 0f, 0.29f, 0.22f, 0.23f, 0f);
            // side mirrors each limb across the y axis, and the yaw sign flips with it, so both
            // sides splay symmetrically.
            for (int side : new int[] { -1, 1 }) {
                ellipsoid(out, 0.28f, side * 0.43f, -0.02f, 0.48f, 0.095f, 0.18f, side * 30f);
                ellipsoid(out, -0.61f, side * 0.30f, -0.02f, 0.34f, 0.075f, 0.14f, -side * 24f);
            }
            ellipsoid(out, -1.00f, -0.03f, 0f, 0.22f, 0.045f, 0.05f, 0f);
        } else if (type == MORAY) {
            // 48 segments by 24 sides gives 1152 quads, drawn as two triangles each. triangle
            // drops any with near-zero area.
            int lengthSegments = 48;
            int sides = 24;
            for (int i = 0; i < lengthSegments; i++) {
                for (int j = 0; j < sides; j++) {
                    float u0 = i / (float) lengthSegments;
                    float v0 = j / (float) sides;
                    float[] a = moray(u0, v0);
                    float[] b = moray((i + 1) / (float) lengthSegments, v0);
                    float[] c = moray((i + 1) / (float) lengthSegments, (j + 1) / (float) sides);
                    float[] d = moray(u0, (j + 1) / (float) sides);
                    triangle(out, a, b, c);
                    triangle(out, a, c, d);
                }
            }
            // An ellipsoid placed over the wide front end of the tube (x = 0.65) to close it off.
            ellipsoid(out, 0.53f, 0.015f, 0f, 0.43f, 0.24f, 0.27f, 0f);
            int finSegments = 28;
            for (int i = 0; i < finSegments; i++) {
                float u = i / (float) finSegments;
                float uu = (i + 1) / (float) finSegments;
                // The fin strip runs along x from -2.9 to 0.2 while rising in y. Its edge height
                // follows a sine that is zero at both ends and 0.15 at the middle, offset 0.02 in
                // z.
                float x = -2.9f + u * 3.1f;
                float xx = -2.9f + uu * 3.1f;
                float y = 0.020f + u * 0.28f;
                float yy = 0.020f + uu * 0.28f;
                float[] a = { x, y, 0f };
                float[] b = { xx, yy, 0f };
                float[] c = { xx, yy + (float) Math.sin(uu * Math.PI) * 0.15f, 0.02f };
                float[] d = { x, y + (float) Math.sin(u * Math.PI) * 0.15f, 0.02f };
                triangle(out, a, b, c);
                triangle(out, a, c, d);
            }
        } else {
            ellipsoid(out, 0f, 0f, 0f, 0.52f, 0.23f, 0.33f, 0f);
            for (int side : new int[] { -1, 1 }) {
                // Each side has four legs, each further out and swept steeper (22° to 61°), plus
                // tip segments at 50° to 77°.
                for (int i = 0; i < 4; i++) {
                    float y = side * (0.30f + i * 0.035f);
                    float x = -0.35f + i * 0.19f;
                    ellipsoid(out, x, y, 0f, 0.27f, 0.038f, 0.045f, side * (22f + i * 13f));
                    ellipsoid(out, x - 0.13f, y + side * 0.19f, 0f, 0.22f, 0.027f, 0.033f, side * (50f + i * 9f));
                }
                // Each side also gets two larger forward ellipsoids and a small raised one at z
                // 0.31.
                ellipsoid(out, 0.49f, side * 0.30f, 0.06f, 0.28f, 0.085f, 0.11f, side * 24f);
                ellipsoid(out, 0.70f, side * 0.37f, 0.07f, 0.21f, 0.15f, 0.11f, side * 12f);
                ellipsoid(out, 0.23f, side * 0.14f, 0.31f, 0.042f, 0.045f, 0.10f, 0f);
            }
        }
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    private static float[] moray(float u, float v) {
        float x = -3.00f + u * 3.65f;
        // The radius grows from 0.015 at the tail (u = 0) to about 0.254 at u = 1, since
        // sin(0.63π) ≈ 0.918. The cross-section is an ellipse flattened to 82% in z.
        float radius = 0.015f + 0.26f * (float) Math.sin(Math.PI * u * 0.63f);
        double angle = v * Math.PI * 2.0;
        return new float[] { x, radius * (float) Math.cos(angle), 0.82f * radius * (float) Math.sin(angle) };
    }

    /**
     * 12 latitude rings by 20 longitudes, two triangles per cell: 1440 vertices per ellipsoid.
     */
    private static void ellipsoid(ArrayList<Float> out, float cx, float cy, float cz,
                                  float rx, float ry, float rz, float yaw) {
        int rings = 12;
        int segments = 20;
        float cos = (float) Math.cos(Math.toRadians(yaw));
        float sin = (float) Math.sin(Math.toRadians(yaw));
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segments; j++) {
                point(out, i, j, cx, cy, cz, rx, ry, rz, cos, sin);
                point(out, i + 1, j, cx, cy, cz, rx, ry, rz, cos, sin);
                point(out, i + 1, j + 1, cx, cy, cz, rx, ry, rz, cos, sin);
                point(out, i, j, cx, cy, cz, rx, ry, rz, cos, sin);
                point(out, i + 1, j + 1, cx, cy, cz, rx, ry, rz, cos, sin);
                point(out, i, j + 1, cx, cy, cz, rx, ry, rz, cos, sin);
            }
        }
    }

    private static void point(ArrayList<Float> out, int ring, int segment,
                              float cx, float cy, float cz, float rx, float ry, float rz,
                              float yawCos, float yawSin) {
        // Ring 0 is the south pole and ring 12 the north pole. Segment 20 lands on the same
        // longitude as segment 0, closing the seam.
        double latitude = -Math.PI / 2 + Math.PI * ring / 12;
        double longitude = Math.PI * 2 * segment / 20;
        float ux = (float) (Math.cos(latitude) * Math.cos(longitude));
        float uy = (float) Math.sin(latitude);
        float uz = (float) (Math.cos(latitude) * Math.sin(longitude));
        float x = ux * rx, y = uy * ry, z = uz * rz;
        // The surface normal is the gradient of (x/rx)²+(y/ry)²+(z/rz)², which is proportional to
        // (ux/rx, uy/ry, uz/rz). Since (ux, uy, uz) is a unit vector and the radii are positive,
        // it is never zero.
        float normalX = ux / rx, normalY = uy / ry, normalZ = uz / rz;
        add(out, cx + x * yawCos - y * yawSin, cy + x * yawSin + y * yawCos, cz + z,
                normalX * yawCos - normalY * yawSin, normalX * yawSin + normalY * yawCos, normalZ);
    }

    private static void triangle(ArrayList<Float> out, float[] a, float[] b, float[] c) {
        float abx = b[0] - a[0], aby = b[1] - a[1], abz = b[2] - a[2];
        float acx = c[0] - a[0], acy = c[1] - a[1], acz = c[2] - a[2];
        float nx = aby * acz - abz * acy;
        float ny = abz * acx - abx * acz;
        float nz = abx * acy - aby * acx;
        float n2 = nx * nx + ny * ny + nz * nz;
        // Slivers with a squared normal length below 1e-12 are skipped, which also keeps add from
        // dividing by zero.
        if (n2 < 1.0e-12f) return;
        add(out, a[0], a[1], a[2], nx, ny, nz);
        add(out, b[0], b[1], b[2], nx, ny, nz);
        add(out, c[0], c[1], c[2], nx, ny, nz);
    }

    private static void add(ArrayList<Float> out, float x, float y, float z,
                            float nx, float ny, float nz) {
        // Normals are normalized here, so callers may pass any non-zero length.
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        out.add(x); out.add(y); out.add(z);
        out.add(nx / length); out.add(ny / length); out.add(nz / length);
    }
}
