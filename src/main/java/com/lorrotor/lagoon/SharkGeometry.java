/*
 * Builds a triangle mesh for one of three shark variants as a flat float array with six floats per
 * vertex: position, then unit normal. create sweeps elliptical rings along x into a smoothly
 * shaded body, adds six flat-shaded prism fins and, for variant 2, an ellipsoid head. ring and
 * smooth share the same per-variant y and z scales, so body positions and normals agree.
 */
package com.lorrotor.lagoon;

import java.util.ArrayList;

final class SharkGeometry {
    static final String[] NAMES = {
            "Чернопёрая рифовая акула",
            "Китовая акула",
            "Акула-молот"
    };
    static final String[] FACTS = {
            "У этой акулы тёмные кончики плавников. Она живёт возле коралловых рифов. В игре она мирная; в природе за акулами наблюдают с расстояния.",
            "Китовая акула — самая большая рыба. Светлые пятна помогают узнавать отдельных акул. Она фильтрует из воды планктон.",
            "У акулы-молота глаза расположены по краям широкой головы. Такая форма головы помогает ей исследовать окружающую воду. Наблюдаем, не трогаем."
    };

    // Interleaved position + normal triangles for the given shark variant.
    static float[] create(int v) {
        ArrayList<Float> o = new ArrayList<>();
        // Ten stations run from tail (-1.55) to snout (1.48), with r the matching radii, so the
        // body tapers to near points at both ends; both arrays need at least ten entries because
        // the loop reads index i+1 up to 9.
        float[] x = {-1.55f,-1.28f,-.95f,-.55f,0,.45f,.85f,1.12f,1.36f,1.48f};
        float[] r = {.035f,.10f,.20f,.31f,.37f,.38f,.32f,.25f,.13f,.015f};
        // 9 segments by 24 slices, two triangles each, gives 432 body triangles, or 7776 floats
        // before the fins.
        for (int i = 0; i < 9; i++) for (int k = 0; k < 24; k++) {
            float a = (float)(Math.PI*2*k/24), b = (float)(Math.PI*2*(k+1)/24);
            float[] a0 = ring(x[i],r[i],a,v), a1 = ring(x[i+1],r[i+1],a,v),
                    b1 = ring(x[i+1],r[i+1],b,v), b0 = ring(x[i],r[i],b,v);
            smooth(o,a0,b1,a1,v); smooth(o,a0,b0,b1,v);
        }
        // Fins go through tri and so get flat face normals, unlike the body; every variant gets
        // all six, and the two with z offsets form a mirrored pair at +z and -z.
        fin(o,new float[]{-.45f,.23f,0},new float[]{.2f,.32f,0},new float[]{-.32f,1.02f,0},.045f);
        fin(o,new float[]{-.9f,.12f,0},new float[]{-.65f,.18f,0},new float[]{-.85f,.46f,0},.025f);
        fin(o,new float[]{.3f,-.12f,.22f},new float[]{-.4f,-.2f,.25f},new float[]{-.72f,-.62f,.95f},.035f);
        fin(o,new float[]{.3f,-.12f,-.22f},new float[]{-.4f,-.2f,-.25f},new float[]{-.72f,-.62f,-.95f},.035f);
        fin(o,new float[]{-1.45f,0,0},new float[]{-1.98f,.92f,0},new float[]{-1.72f,.12f,0},.03f);
        fin(o,new float[]{-1.45f,0,0},new float[]{-1.72f,-.08f,0},new float[]{-1.88f,-.65f,0},.03f);
        // Hammerhead: extra flattened ellipsoid for the head.
        if (v == 2) for (int i = 0; i < 12; i++) for (int k = 0; k < 24; k++) {
            // i runs 0..11 and reads i+1, so latitude covers -90° to +90° in 12 steps; k+1 reaches
            // 24, which wraps longitude back to 0 and closes the surface.
            float[] a = head(i,k), b = head(i+1,k), c = head(i+1,k+1), d = head(i,k+1);
            headTri(o,a,b,c); headTri(o,a,c,d);
        }
        float[] mesh = new float[o.size()];
        for (int i = 0; i < mesh.length; i++) mesh[i] = o.get(i);
        return mesh;
    }

    private static float[] ring(float x, float r, float a, int v) {
        // Variant 1 widens y by 1.2 and z by 1.28; other variants keep y and squash z to 0.85 of
        // the radius.
        return new float[]{x, r*(float)Math.cos(a)*(v==1?1.2f:1), r*(float)Math.sin(a)*(v==1?1.28f:.85f)};
    }

    private static void smooth(ArrayList<Float> o, float[] a, float[] b, float[] c, int v) {
        float[][] t = {a,b,c};
        // The normal is approximated from position: it tilts forward past x=.85 (at x=1.36,
        // nx=0.714) and slightly back behind x=-.55. y and z are divided by ring's scales squared.
        for (float[] p : t) vertex(o,p,p[0]>.85f?(p[0]-.85f)*1.4f:p[0]<-.55f?-.14f:0,p[1]/(v==1?1.44f:1),p[2]/(v==1?1.6384f:.72f));
    }

    private static float[] head(int i, int k) {
        double lat = -Math.PI/2 + i*Math.PI/12, lon = k*Math.PI*2/24;
        return new float[]{1.23f + 0.26f*(float)(Math.cos(lat)*Math.cos(lon)), 0.67f*(float)Math.sin(lat), 0.22f*(float)(Math.cos(lat)*Math.sin(lon))};
    }

    // Ellipsoid normal: gradient divides by the squared semi-axes.
    private static void headTri(ArrayList<Float> o, float[] a, float[] b, float[] c) {
        float[][] t = {a,b,c};
        // Semi-axes 0.26, 0.67 and 0.22 squared give 0.0676, 0.4489 and 0.0484, centred at x=1.23
        // as in head.
        for (float[] p : t) vertex(o,p,(p[0]-1.23f)/.0676f,p[1]/.4489f,p[2]/.0484f);
    }

    private static void vertex(ArrayList<Float> o, float[] p, float nx, float ny, float nz) {
        float l = (float)Math.sqrt(nx*nx+ny*ny+nz*nz);
        // A zero-length normal falls back to +x instead of dividing by zero.
        if (l < .00001f) { nx = 1; l = 1; }
        for (float v : p) o.add(v);
        o.add(nx/l); o.add(ny/l); o.add(nz/l);
    }

    // Triangle extruded by h on both sides along z into a closed prism.
    private static void fin(ArrayList<Float> o, float[] a, float[] b, float[] c, float h) {
        float[] ta = {a[0],a[1],a[2]+h}, tb = {b[0],b[1],b[2]+h}, tc = {c[0],c[1],c[2]+h};
        float[] ba = {a[0],a[1],a[2]-h}, bb = {b[0],b[1],b[2]-h}, bc = {c[0],c[1],c[2]-h};
        // The caps are listed in opposite orders so their cross-product normals point +z and -z;
        // each side edge then gets two triangles, eight per fin.
        tri(o,ta,tb,tc); tri(o,ba,bc,bb);
        tri(o,ta,ba,bb); tri(o,ta,bb,tb);
        tri(o,tb,bb,bc); tri(o,tb,bc,tc);
        tri(o,tc,bc,ba); tri(o,tc,ba,ta);
    }

    private static void tri(ArrayList<Float> o, float[] a, float[] b, float[] c) {
        float ux=b[0]-a[0], uy=b[1]-a[1], uz=b[2]-a[2];
        float vx=c[0]-a[0], vy=c[1]-a[1], vz=c[2]-a[2];
        float nx=uy*vz-uz*vy, ny=uz*vx-ux*vz, nz=ux*vy-uy*vx;
        float l=(float)Math.sqrt(nx*nx+ny*ny+nz*nz);
        // Near-zero-area triangles are dropped, since their normal cannot be normalised.
        if (l<.000001f) return;
        for (float[] p : new float[][]{a,b,c}){ o.add(p[0]); o.add(p[1]); o.add(p[2]); o.add(nx/l); o.add(ny/l); o.add(nz/l); }
    }

}
