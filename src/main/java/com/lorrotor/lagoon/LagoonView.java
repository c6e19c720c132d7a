/*
 * Runs an underwater exploration game, plus a surface fishing mini-game, on OpenGL ES 2 inside a
 * GLSurfaceView. The nested renderer holds the game state, steps it once per frame and draws it.
 * The view turns touches into swim and aim input and tilt-sensor readings into camera parallax.
 * Touch and sensor callbacks on the UI thread write volatile renderer fields or post work with
 * queueEvent. The GL thread applies it in onDrawFrame, then reports back to the activity through
 * runOnUiThread. Score, discoveries and mission count persist in the "lagoon" preferences, and
 * onSurfaceCreated must build programs, buffers and textures before anything is drawn.
 */
package com.lorrotor.lagoon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES2-вид лагуны: рендер сцены, управление касанием и наклоном устройства.
 */
final class LagoonView extends GLSurfaceView implements SensorEventListener {
    /**
     * Rising bubble particle. Positions are world units, and the swimmer moves in x -30..30 and y
     * -5.4..5.2.
     */
    private static final class Bubble {
        float x, y, z, speed, wobble, phase;

        /**
         * Spawning through reset puts every bubble at the bottom edge, so y is then re-rolled over
         * -3..3 to spread the first batch over the whole height instead of a single row.
         */
        Bubble(Random r) { reset(r, 0, 0); y = r.nextFloat() * 6f - 3f; }

        /**
         * Respawns just below the visible band (centerY - 3.45), because update recycles a bubble
         * once it rises past camY + 3.5. x spans center ±6.2, z falls between -6.25 and -0.45
         * (behind the swimmer), and speed is 0.2..0.86 units per second.
         */
        void reset(Random r, float centerX, float centerY) {
            x = centerX + r.nextFloat() * 12.4f - 6.2f;
            y = centerY - 3.45f;
            z = -0.45f - r.nextFloat() * 5.8f;
            speed = 0.2f + r.nextFloat() * 0.66f;
            wobble = 0.55f + r.nextFloat() * 1.75f;
            phase = r.nextFloat() * 6.28f;
        }
    }

    /**
     * Slow floating speck drawn with the same point shader as bubbles, kept in a box around the
     * camera that update refills.
     */
    private static final class Mote {
        float x, y, z, speed, wobble, phase;

        Mote(Random r) { reset(r, 0, 0); }

        /**
         * z runs from 0.55 to 7.25, so motes sit between the swimmer's plane and the camera at z
         * 8.2. They pass in front of the scene and show the strongest parallax.
         */
        void reset(Random r, float centerX, float centerY) {
            x = centerX + r.nextFloat() * 14.8f - 7.4f;
            y = centerY + r.nextFloat() * 8.6f - 4.3f;
            z = 0.55f + r.nextFloat() * 6.7f;
            speed = 0.018f + r.nextFloat() * 0.075f;
            wobble = 0.25f + r.nextFloat() * 1.05f;
            phase = r.nextFloat() * 6.28f;
        }
    }

    /**
     * Dust particle drawn by the dust shader with its own per-point size. Its z range of
     * -0.85..7.55 is the range DUST_V maps to the cold-to-sand colour blend.
     */
    private static final class Sediment {
        float x, y, z, size, rise, wobble, phase, drift;

        Sediment(Random r) { reset(r, 0, 0); }

        void reset(Random r, float centerX, float centerY) {
            x = centerX + r.nextFloat() * 14.4f - 7.2f;
            y = centerY + r.nextFloat() * 8.4f - 4.2f;
            z = -0.85f + r.nextFloat() * 8.4f;
            // Ближние к камере частицы крупнее и сильнее дрейфуют.
            float nearness = Math.max(0f, (z - 3.1f) / 4.45f);
            // Worked example: at the far end, z = 7.55 gives nearness (7.55 - 3.1) / 4.45 = 1.0,
            // so size reaches up to 0.75 + 2.9 + 2.2 = 5.85. Any z at or below 3.1 clamps nearness
            // to 0.
            size = 0.75f + r.nextFloat() * 2.9f + nearness * 2.2f;
            rise = 0.006f + r.nextFloat() * 0.052f;
            wobble = 0.16f + r.nextFloat() * 0.88f;
            phase = r.nextFloat() * 6.28f;
            // drift is the sideways sway amplitude that update multiplies into the sine wobble.
            // rise is the steady upward speed.
            drift = 0.024f + r.nextFloat() * 0.12f + nearness * 0.055f;
        }
    }

    /**
     * Renderer that owns every gameplay object and GL handle. Everything here runs on the GL
     * thread except the small setters called from the view, which only write volatile fields.
     * onSurfaceCreated builds resources, onSurfaceChanged sets the projection, and onDrawFrame
     * advances the simulation with update(dt) and then draws either the lagoon or the fishing
     * scene.
     */
    private static final class Scene implements Renderer {
        /**
         * Bubble point shader. Point size is 44/w clamped to 4.8..25 pixels and alpha is 2.6/w
         * clamped to 0.30..0.88, so nearer points (smaller clip w) look larger and more opaque.
         */
        private static final String POINT_V = "uniform mat4 uVp;attribute vec3 aPos;varying float vA;void main(){vec4 p=uVp*vec4(aPos,1.0);gl_Position=p;gl_PointSize=clamp(44.0/p.w,4.8,25.0);vA=clamp(2.6/p.w,.30,.88);}";
        /**
         * Draws each point as a disc: fragments beyond radius 0.5 are discarded, the edge fades
         * in, and a small highlight offset toward the upper left fakes a reflection.
         */
        private static final String POINT_F = "precision mediump float;varying float vA;void main(){vec2 d=gl_PointCoord-vec2(.5);float r=length(d);if(r>.5)discard;float edge=smoothstep(.5,.36,r);float shine=smoothstep(.18,.03,length(d-vec2(-.16,-.16)));gl_FragColor=vec4(.78,.96,1.0,(edge*.55+shine*.8)*vA);}";

        /**
         * uSpecies selects the vertex animation. 0..12 are fish, whose tail (x < -0.05) sways on z
         * with a frequency taken from fract(uSpecies*1000), the packed motion value; species 10
         * also flaps along y. 12..15 are sharks (12 + type). 30, 31 and 32 are the three creature
         * types. Normals are divided by the squared scale of each model axis before mat3(uModel),
         * which undoes non-uniform scaling for lighting. vP keeps the unanimated object-space
         * position for the fragment patterns.
         */
        private static final String COLOR_V = "uniform mat4 uMvp,uModel;uniform float uTime,uSpecies;attribute vec3 aPos,aNormal;varying vec3 vN,vP;varying float vZ;void main(){vec3 p=aPos;if(uSpecies>=12.0&&uSpecies<15.0){float t=max(0.0,-p.x-.10);p.z+=sin(uTime*2.8+p.x*2.5)*t*t*.09;}if(uSpecies>=0.0&&uSpecies<12.0){float t=max(0.0,-p.x-.05);float motion=fract(uSpecies*1000.0);p.z+=sin(uTime*(4.2+motion*4.0)+p.x*4.0)*t*t*(.085+.07*motion);if(uSpecies>9.5&&uSpecies<10.5)p.z+=sin(uTime*2.1+abs(p.y)*1.7)*abs(p.y)*.22;}if(uSpecies>29.5&&uSpecies<30.5&&abs(p.y)>.36){p.z+=sin(uTime*2.3+p.x*1.7)*abs(p.y)*.24;p.y+=sin(uTime*2.3+p.x)*.025;}if(uSpecies>30.5&&uSpecies<31.5){float bend=max(0.0,-p.x);p.y+=sin(uTime*1.8+p.x*2.6)*bend*.095;}if(uSpecies>31.5&&abs(p.y)>.25){p.x+=sin(uTime*4.1+abs(p.y)*9.0)*.035;p.z+=cos(uTime*4.1+p.x*6.0)*.025;}vec4 world=uModel*vec4(p,1.0);vec3 sc=vec3(dot(uModel[0].xyz,uModel[0].xyz),dot(uModel[1].xyz,uModel[1].xyz),dot(uModel[2].xyz,uModel[2].xyz));vN=normalize(mat3(uModel)*(aNormal/max(sc,vec3(.0001))));vP=aPos;vZ=-world.z;gl_Position=uMvp*vec4(p,1.0);}";
        /**
         * uSpecies ≥ 30 paints creature patterns and eyes, 12..30 paints shark belly, spots,
         * gills, mouth and eye, and -0.5..12 paints one of twelve fish liveries by integer bands.
         * Anything lower keeps the flat uColor. All paths then share lambert lighting (floor
         * 0.34), specular shine, rim light, up to 22% fog by view depth, and darkening by uDark.
         * uSpecies below -1.5 (the -2 that drawSeabedShadows passes) replaces the output with a
         * dark shadow whose alpha follows normal.z.
         */
        private static final String COLOR_F = "precision mediump float;uniform vec4 uColor;uniform vec3 uAccent;uniform float uTime,uSpecies,uDark;varying vec3 vN,vP;varying float vZ;void main(){vec3 normal=normalize(vN);vec3 lightDir=normalize(vec3(-.3,.8,.6));float d=max(.34,dot(normal,lightDir));vec3 base=uColor.rgb;if(uSpecies>=30.0){float pattern=0.0;if(uSpecies<30.5){vec2 cell=fract(vP.xy*vec2(4.0,3.0))-.5;pattern=smoothstep(.36,.46,max(abs(cell.x),abs(cell.y)));base=mix(base,uAccent,pattern*.70);base*=.90+.10*sin(vP.x*65.0+vP.y*45.0);}else if(uSpecies<31.5){float spots=1.0-smoothstep(.14,.26,length(fract(vP.xy*vec2(6.0,8.0))-.5));base=mix(base,uAccent,spots*.55);base*=.95+.05*sin(vP.x*58.0+vP.y*47.0);}else{base=mix(base,uAccent,smoothstep(.35,.82,abs(vP.y))*.70);base*=.94+.06*sin(vP.x*40.0)*sin(vP.y*35.0);}float eyeX=uSpecies<30.5?1.12:(uSpecies<31.5?.68:.23);float eyeY=uSpecies<30.5?.095:(uSpecies<31.5?.105:.14);float eye=length(vec2(vP.x-eyeX,abs(vP.y)-eyeY));base=mix(base,vec3(.98,.82,.46),1.0-smoothstep(.032,.052,eye));base=mix(base,vec3(.006,.025,.014),1.0-smoothstep(.018,.029,eye));base=mix(base,vec3(1.0),1.0-smoothstep(.005,.012,length(vec2(vP.x-eyeX+.008,abs(vP.y)-eyeY-.010))));if(uSpecies>30.5&&uSpecies<31.5){float mouth=step(.55,vP.x)*(1.0-smoothstep(.007,.027,abs(vP.y+.055+sin(uTime*1.2)*.012)));base=mix(base,vec3(.025,.015,.009),mouth*.90);}}else if(uSpecies>=12.0){float belly=1.0-smoothstep(-.25,.02,vP.y);base=mix(base,uAccent,belly*.92);if(uSpecies>12.5&&uSpecies<13.5){vec2 cell=fract(vP.xy*vec2(9.0,13.0))-.5;float spots=1.0-smoothstep(.12,.22,length(cell));base=mix(base,vec3(.85,.97,.93),spots*.82*(1.0-belly));}if(uSpecies<12.5&&vP.y>.68)base*=.22;float gills=step(.73,sin(vP.x*92.0))*step(.40,vP.x)*(1.0-step(.77,vP.x))*step(-.15,vP.y)*(1.0-step(.23,vP.y));base=mix(base,vec3(.025,.12,.16),gills*.80);float mouth=(1.0-smoothstep(.018,.035,abs(vP.y+.12)))*step(1.02,vP.x);base=mix(base,vec3(.015,.06,.08),mouth*.85);float ey=uSpecies>13.5?abs(vP.y)-.49:vP.y-.12;float ex=vP.x-(uSpecies>13.5?1.28:1.13);float er=length(vec2(ex,ey));base=mix(base,vec3(.78,.93,.93),1.0-smoothstep(.045,.062,er));base=mix(base,vec3(.008,.025,.035),1.0-smoothstep(.022,.038,er));}else if(uSpecies>-0.5){float x=vP.x,y=vP.y;float band=0.0;if(uSpecies<.5){float stripe=min(abs(x-.40),min(abs(x+.06),abs(x+.48)));base=mix(base,vec3(.035,.045,.05),1.0-smoothstep(.073,.090,stripe));band=1.0-smoothstep(.046,.059,stripe);}else if(uSpecies<1.5){base=mix(base,vec3(.015,.035,.12),(1.0-smoothstep(.080,.130,abs(y-.12*sin(x*4.0))))*step(-.55,x));band=1.0-step(-.62,x);}else if(uSpecies<2.5){band=.16*(1.0-smoothstep(.010,.035,abs(y)));}else if(uSpecies<3.5){base=vec3(.95,.93,.75);band=max(1.0-smoothstep(.10,.15,abs(x-.42)),1.0-smoothstep(.12,.18,abs(x+.23)));base=mix(base,vec3(.95,.76,.10),step(-.28,x)*(1.0-step(.15,x)));}else if(uSpecies<4.5){band=smoothstep(.15,.50,sin(y*48.0+x*1.8));base=mix(base,vec3(.015,.04,.10),step(.48,x));}else if(uSpecies<5.5){base=mix(vec3(.96,.95,.81),base,1.0-step(-.10,x));band=max((1.0-smoothstep(.04,.08,abs(x-.43))),.5*step(.78,sin((x+y)*36.0)));band=max(band,1.0-smoothstep(.07,.11,length(vec2(x+.40,y-.30))));}else if(uSpecies<6.5){band=.45*step(.75,sin(x*29.0)*sin(y*38.0));}else if(uSpecies<7.5){base=mix(base,vec3(.020,.035,.060),1.0-smoothstep(.045,.075,abs(y)));band=step(.08,y);}else if(uSpecies<8.5){band=step(.25,sin((x+y*.32)*39.0));}else if(uSpecies<9.5){band=max(1.0-smoothstep(.065,.090,abs(x-.40)),max(1.0-smoothstep(.065,.090,abs(x+.03)),1.0-smoothstep(.065,.090,abs(x+.48))));base=mix(base,vec3(1.0),step(.80,sin(x*67.0)*sin(y*63.0))*.65);}else if(uSpecies<10.5){band=(1.0-smoothstep(.040,.180,abs(y)))*.35;base=mix(base,vec3(.80,.90,.90),step(.90,abs(y))*.20);}else{base=mix(base,vec3(.94,.92,.80),1.0-smoothstep(-.20,.18,y));band=max(1.0-smoothstep(.040,.075,abs(y+x*.55-.15)),1.0-smoothstep(.025,.050,abs(y-x*.7-.25)));}base=mix(base,uAccent,clamp(band,0.0,1.0));float scales=sin(x*110.0+sin(y*90.0))*sin(y*90.0);base*=.98+.02*scales;float gill=(1.0-smoothstep(.012,.024,abs(x-.26+y*.16)))*(1.0-smoothstep(.050,.250,abs(y)));base=mix(base,vec3(.05,.08,.10),gill*.60);float eye=length(vec2((x-.56)*1.05,y-.09));base=mix(base,vec3(.83,.88,.65),1.0-smoothstep(.047,.064,eye));base=mix(base,vec3(.007,.014,.021),1.0-smoothstep(.030,.043,eye));base=mix(base,vec3(1.0),1.0-smoothstep(.008,.015,length(vec2(x-.547,y-.107))));float mouth=(1.0-smoothstep(.007,.017,abs(y+.025)))*step(.71,x);base=mix(base,vec3(.04,.07,.09),mouth*.7);}float ca=.92+.08*sin(vZ*3.0+uTime+vN.y*8.0);float shine=pow(max(0.0,dot(normal,normalize(vec3(-.25,.55,1.0)))),28.0);float rim=pow(1.0-max(0.0,normal.z),3.0);float selfShade=mix(.72,1.06,smoothstep(-.72,.72,normal.y));vec3 col=base*(.54+.62*d)*ca*selfShade+vec3(.14,.20,.22)*shine+vec3(.02,.14,.20)*rim;float fog=clamp(vZ/12.0,0.0,.22);col=mix(col,vec3(.005,.07,.17),uDark*.34);gl_FragColor=vec4(mix(col,vec3(.02,.45,.66),fog),uColor.a);if(uSpecies< -1.5)gl_FragColor=vec4(.015,.06,.09,uColor.a*pow(max(0.0,normal.z),1.6));}";

        /**
         * A negative uEffect marks the swimmer: stroke = clamp(-uEffect - 1) recovers swimStroke
         * from the -1 - swimStroke that drawSwimmer passes. Only vertices with x < -0.12 (the
         * trailing side) are kicked, with quadratic falloff.
         */
        private static final String TEX_V = "uniform mat4 uMvp;uniform float uTime,uEffect;attribute vec3 aPos;attribute vec2 aUv;varying vec2 vUv;void main(){vUv=aUv;vec3 p=aPos;if(uEffect<0.0){float stroke=clamp(-uEffect-1.0,0.0,1.0);float kick=max(0.0,-p.x-.12);p.y+=sin(uTime*(4.4+stroke*4.8)+p.x*3.4)*kick*kick*(.035+.065*stroke);p.x+=sin(uTime*(2.1+stroke*1.6)+p.y*2.2)*kick*.018;}gl_Position=uMvp*vec4(p,1.0);}";
        /**
         * uEffect ≥ 2 is an overlay layer: ripple strength is fixed at 1.18 and alpha is uEffect -
         * 2, so 2.5 draws at half opacity. Otherwise uEffect (floored at 0) is the ripple
         * strength, so the swimmer's negative value gets no ripple. uDark blends the colour toward
         * deep blue.
         */
        private static final String TEX_F = "precision mediump float;uniform sampler2D uTex;uniform float uTime,uEffect,uDark;varying vec2 vUv;void main(){vec2 uv=vUv;float effect=uEffect>=2.0?1.18:max(0.0,uEffect);uv.x+=sin(uv.y*28.0+uTime*.7)*.0018*effect;vec4 c=texture2D(uTex,uv);float light=1.0+effect*.08*sin((uv.x+uv.y)*38.0+uTime*.9);vec3 deep=mix(c.rgb,vec3(.005,.055,.16),uDark);gl_FragColor=vec4(deep*light,c.a*(uEffect>=2.0?clamp(uEffect-2.0,0.0,1.0):1.0));}";
        /**
         * Scales aSize by a nearness factor clamp(9.4/w, 0.75, 4.7) and then by 3.15, within 2..21
         * pixels. vWarm maps the sediment z range -0.85..7.55 onto 0..1.
         */
        private static final String DUST_V = "uniform mat4 uVp;attribute vec3 aPos;attribute float aSize;varying float vA,vWarm;void main(){vec4 p=uVp*vec4(aPos,1.0);gl_Position=p;float near=clamp(9.4/max(.35,p.w),.75,4.7);gl_PointSize=clamp(aSize*near*3.15,2.0,21.0);vA=clamp(1.85/max(.7,p.w),.18,.76);vWarm=clamp((aPos.z+.85)/8.4,0.0,1.0);}";
        /**
         * Soft disc mixing a cold blue toward sand by up to 72% of vWarm, so particles nearer the
         * camera look warmer.
         */
        private static final String DUST_F = "precision mediump float;varying float vA,vWarm;void main(){vec2 d=gl_PointCoord-vec2(.5);float r=length(d);if(r>.5)discard;float soft=1.0-smoothstep(.12,.5,r);vec3 cold=vec3(.58,.92,1.0),sand=vec3(1.0,.90,.62);vec3 color=mix(cold,sand,vWarm*.72);gl_FragColor=vec4(color,soft*vA);}";

        /**
         * Species indices of the four decorative fish that drawSurfaceFish shows in the fishing
         * scene, one per row.
         */
        private static final int[] SURFACE_FISH = {0, 1, 4, 7};

        /**
         * Count of fish landed by fishing. It is reloaded from preferences each time fishing mode
         * starts and saved with every landed catch.
         */
        private int fishingScore;

        /**
         * Receives every UI callback, and all of them are posted with runOnUiThread because this
         * renderer runs on the GL thread.
         */
        private final MainActivity activity;
        private final SharedPreferences prefs;
        /**
         * A fixed seed makes the starting fish, shark and particle layout identical on every
         * launch.
         */
        private final Random random = new Random(27022016L);
        /**
         * One flag per species, indexed like FishSpecies.ALL and persisted as "fish_<index>".
         */
        private final boolean[] discovered = new boolean[FishSpecies.ALL.length];
        private final ArrayList<Fish> fish = new ArrayList<>();
        private final ArrayList<Shark> sharks = new ArrayList<>();
        private final ArrayList<Creature> creatures = new ArrayList<>();
        /**
         * Shared scratch matrices. Each draw helper rebuilds model and then calls drawMesh or
         * drawTexture, which overwrite mvp. vp is refreshed by updateView before drawing, so these
         * are only valid within a single draw call.
         */
        private final float[] projection = new float[16], view = new float[16], vp = new float[16], model = new float[16],
                mvp = new float[16];

        private FloatBuffer sphere;
        /**
         * The Count fields hold vertex counts (floats / 6 for position+normal meshes), and the
         * Program fields hold linked program handles.
         */
        private int sphereCount, colorProgram, textureProgram, pointProgram, dustProgram;
        private int surfaceTex, raftTex, rodTex, swimmerTex;
        /**
         * Built per species in onSurfaceCreated. drawFish and drawFishingFish index these with the
         * species number.
         */
        private final FloatBuffer[] fishMeshes = new FloatBuffer[FishSpecies.ALL.length];
        private final int[] fishCounts = new int[FishSpecies.ALL.length];
        /**
         * Holds player x, y and the guided target's x, y. It is always replaced with a new array,
         * never edited in place, so mapSnapshot on the UI thread reads one consistent set.
         */
        private volatile float[] mapState = {-2.2f, 0.15f, 0f, 0f};
        /**
         * Location caches keyed "program:name". Lookups that return -1 are cached too, and both
         * maps are cleared on surface creation because programs get new handles.
         */
        private final HashMap<String, Integer> uniformCache = new HashMap<>();
        private final HashMap<String, Integer> attributeCache = new HashMap<>();
        /**
         * Three entries, matching the three shark types and three creature types built in
         * onSurfaceCreated. The Seen flags persist as "shark_<i>" and "creature_<i>".
         */
        private final FloatBuffer[] sharkMeshes = new FloatBuffer[3];
        private final int[] sharkCounts = new int[3];
        private final FloatBuffer[] creatureMeshes = new FloatBuffer[3];
        private final int[] creatureCounts = new int[3];
        private final boolean[] sharkSeen = new boolean[3];
        private final boolean[] creatureSeen = new boolean[3];
        /**
         * Direct buffers: points, motePoints and dustPoints are refilled every frame from the
         * arrays below, and quad and reefTriangle are static.
         */
        private FloatBuffer points, reefTriangle, quad, swimmerGrid, motePoints, dustPoints;
        private int swimmerVertices;
        /**
         * 240 bubbles × 3 floats. The length must match the bubble count added in the constructor,
         * because drawBubbles writes i*3 for every bubble.
         */
        private final float[] bubbleData = new float[720];
        /**
         * 320 motes × 3 floats, sized to the mote count created in the constructor.
         */
        private final float[] moteData = new float[960];
        /**
         * 820 sediments × 4 floats (x, y, z, size), sized to the sediment count.
         */
        private final float[] dustData = new float[3280];
        private final ArrayList<Bubble> bubbles = new ArrayList<>();
        private final ArrayList<Mote> motes = new ArrayList<>();
        private final ArrayList<Sediment> sediments = new ArrayList<>();
        /**
         * Vertical field of view in degrees, recomputed in onSurfaceChanged and reused to size the
         * backgrounds and convert fishing touches into world units.
         */
        private float fieldOfView = 44f;
        /**
         * combo is the current catch streak (0..5). missionSpecies is the species the guide points
         * to.
         */
        private int bgTex, bayTex, caveTex, width, height, combo, missionSpecies;
        /**
         * Player position and velocity in world units. facing snaps to ±1, while visualFacing
         * eases toward it so the sprite can turn edge-on. swimStroke (0..1) and strokePhase drive
         * the swim animation.
         */
        private float px = -2.2f, py = .15f, pvx, pvy, facing = 1f, visualFacing = 1f, bodyLean, swimStroke;
        /**
         * Fishing animation values: lineCast > 0 means a line is out, and lineBite is 1 during a
         * bite.
         */
        private float boatX = -.6f, fishPull, lineBite, lineCast;
        private int fishingSpecies;
        /**
         * Where the rod points in world coordinates on the water plane. The UI thread writes it
         * through aimFishing, hence volatile.
         */
        private volatile float rodAimX = .98f, rodAimY = -.78f;
        private final FishingRules fishing = new FishingRules();
        /**
         * The fishing phase last pushed to the HUD. Setting it to null forces the next
         * updateFishingHud to send labels again.
         */
        private FishingRules.Phase fishingHudPhase;
        /**
         * True while the fishing scene is active. The UI thread reads it through isFishing to
         * route touches.
         */
        private volatile boolean surfaceMode;
        /**
         * The underwater position saved on entering fishing, restored on leaving.
         */
        private float seaX, seaY;
        private float camX, camY, currentDark, lastHud;
        /**
         * tiltX and tiltY are smoothed copies of the raw sensor tilt. guideAt is the time of the
         * next guide refresh. lastTouch starts at -10 so the first sighting plays its sound right
         * away.
         */
        private float time, strokePhase, guideAt, comboUntil, tiltX, tiltY, lastTouch = -10f;
        /**
         * System.nanoTime of the previous frame, for computing dt.
         */
        private long last;
        /**
         * -2 is a value updateCatchCue never produces, so it forces the next button refresh.
         */
        private int lastCatchTarget = -2;
        /**
         * The species of the previous catch, or -1 if there is none. It feeds the variety bonus
         * and mission choice.
         */
        private int lastCollected = -1;
        private int score;
        private int missionWins;
        /**
         * Written by the UI thread and read by the GL thread. inputX and inputY form a joystick
         * vector whose length is treated as strength capped at 1.
         */
        private volatile float rawTiltX, rawTiltY, inputX, inputY;
        /**
         * catchRequested is set by the button and consumed once by the next update. paused stops
         * simulation but not drawing.
         */
        private volatile boolean boost, catchRequested, paused;

        /**
         * Runs in the view constructor before the GL thread starts, so loading preferences and
         * building lists here cannot race with update.
         */
        Scene(MainActivity activity) {
            this.activity = activity;
            // Missing keys default to 0 or false, which gives a fresh profile.
            prefs = activity.getSharedPreferences("lagoon", Context.MODE_PRIVATE);
            score = prefs.getInt("score", 0);
            missionWins = prefs.getInt("missions", 0);
            for (int i = 0; i < 3; i++) {
                sharkSeen[i] = prefs.getBoolean("shark_" + i, false);
                creatureSeen[i] = prefs.getBoolean("creature_" + i, false);
            }
            for (int i = 0; i < discovered.length; i++) discovered[i] = prefs.getBoolean("fish_" + i, false);
            // 42 fish cycling through the species with i % count, so every species has several
            // fish.
            for (int i = 0; i < 42; i++) fish.add(new Fish(i % discovered.length, random));
            for (int i = 0; i < 3; i++) sharks.add(new Shark(i, random));
            // Creatures have fixed homes: type 0 far west, type 1 far east, and two type 2 at
            // opposite ends near the seabed.
            creatures.add(new Creature(0, -25.5f, 1.2f, -1.1f));
            creatures.add(new Creature(1, 25.8f, -2.4f, -1.4f));
            creatures.add(new Creature(2, -22.8f, -4.4f, -.35f));
            creatures.add(new Creature(2, 24.2f, -4.4f, -.35f));
            for (int i = 0; i < 240; i++) bubbles.add(new Bubble(random));
            for (int i = 0; i < 320; i++) motes.add(new Mote(random));
            for (int i = 0; i < 820; i++) sediments.add(new Sediment(random));
            // Needs the fish list filled first, because it searches fish for the nearest
            // undiscovered species.
            selectMission();
        }

        /**
         * Builds a unit sphere as plain triangles: 14 latitude bands × 22 longitude steps × 2
         * triangles × 3 vertices = 1848 vertices of 6 floats each. Every rock, eye, line and ring
         * reuses it with non-uniform scale.
         */
        private void createSphere() {
            ArrayList<Float> d = new ArrayList<>();
            int lat = 14, lon = 22;
            for (int y = 0; y < lat; y++) {
                float a0 = (float) (-Math.PI / 2 + Math.PI * y / lat), a1 = (float) (-Math.PI / 2 + Math.PI * (y + 1) / lat);
                for (int x = 0; x < lon; x++) {
                    float o0 = (float) (Math.PI * 2 * x / lon), o1 = (float) (Math.PI * 2 * (x + 1) / lon);
                    addSphere(d, a0, o0); addSphere(d, a1, o0); addSphere(d, a1, o1);
                    addSphere(d, a0, o0); addSphere(d, a1, o1); addSphere(d, a0, o1);
                }
            }
            float[] v = new float[d.size()];
            for (int i = 0; i < v.length; i++) v[i] = d.get(i);
            sphere = buffer(v);
            // 11088 floats / 6 = 1848 vertices.
            sphereCount = v.length / 6;
        }

        /**
         * On a unit sphere the normal equals the position, so the same xyz is written twice to
         * fill the position+normal layout that drawMesh expects.
         */
        private void addSphere(ArrayList<Float> d, float lat, float lon) {
            float x = (float) (Math.cos(lat) * Math.cos(lon)), y = (float) Math.sin(lat), z = (float) (Math.cos(lat) * Math.sin(lon));
            Collections.addAll(d, x, y, z, x, y, z);
        }

        /**
         * Called on each new GL context, including after a lost context, so every GL object is
         * recreated here. Because last is reset at the end, the first frame's dt measures only
         * from creation.
         */
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Old locations belong to programs of the previous context, so they must not be
            // reused.
            uniformCache.clear();
            attributeCache.clear();
            GLES20.glClearColor(.01f, .27f, .48f, 1f);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // program() throws IllegalStateException with the GL log if a shader fails to compile
            // or link.
            textureProgram = program(TEX_V, TEX_F);
            colorProgram = program(COLOR_V, COLOR_F);
            pointProgram = program(POINT_V, POINT_F);
            dustProgram = program(DUST_V, DUST_F);
            // Four vertices of xyz + uv (stride 20) forming a triangle strip over -1..1, with v
            // flipped so the bitmap's top appears at the top.
            quad = buffer(new float[]{-1,-1,0,0,1,1,-1,0,1,1,-1,1,0,0,0,1,1,0,1,0});
            createSphere();
            createSwimmerGrid();
            for (int i = 0; i < FishSpecies.ALL.length; i++) {
                float[] m = FishGeometry.create(i);
                fishMeshes[i] = buffer(m);
                fishCounts[i] = m.length / 6;
            }
            for (int i = 0; i < 3; i++) {
                float[] sharkMesh = SharkGeometry.create(i);
                sharkMeshes[i] = buffer(sharkMesh);
                sharkCounts[i] = sharkMesh.length / 6;
            }
            for (int i = 0; i < 3; i++) {
                float[] creatureMesh = CreatureGeometry.create(i);
                creatureMeshes[i] = buffer(creatureMesh);
                creatureCounts[i] = creatureMesh.length / 6;
            }
            points = buffer(bubbleData);
            motePoints = buffer(moteData);
            dustPoints = buffer(dustData);
            // One flat triangle with normals +z, pointing along -x from the origin, laid out like
            // drawMesh's stride-24 format.
            reefTriangle = buffer(new float[]{0,0,0,0,0,1,-1,-.52f,0,0,0,1,-1,.52f,0,0,0,1});
            bgTex = texture(R.drawable.reef_panorama_v3); bayTex = texture(R.drawable.reef_bay_v1);
            caveTex = texture(R.drawable.reef_caves_v1);
            surfaceTex = texture(R.drawable.fishing_surface_v1); raftTex = texture(R.drawable.fishing_raft_deck_v2);
            rodTex = texture(R.drawable.fishing_rod_hands_v2); swimmerTex = texture(R.drawable.miroslav_swimmer_v3);
            // Starts frame timing here, so the first onDrawFrame gets a small dt.
            last = System.nanoTime();
        }

        /**
         * Subdivides the swimmer sprite into 20 × 8 cells (960 vertices, 5 floats each) so the
         * TEX_V leg kick can bend it. A single quad has too few vertices to deform.
         */
        private void createSwimmerGrid() {
            int columns = 20, rows = 8;
            ArrayList<Float> data = new ArrayList<>();
            for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) {
                int[][] cells = {{x,y},{x+1,y},{x+1,y+1},{x,y},{x+1,y+1},{x,y+1}};
                for (int[] c : cells) {
                    // Grid coordinates are mapped to -1..1 for position. For example, column 10 of
                    // 20 gives x = 0.
                    data.add(c[0] / (float) columns * 2f - 1f); data.add(c[1] / (float) rows * 2f - 1f);
                    // u follows the column and v is 1 - row/rows, which keeps the image upright
                    // like the quad.
                    data.add(0f); data.add(c[0] / (float) columns); data.add(1f - c[1] / (float) rows);
                }
            }
            float[] values = new float[data.size()];
            for (int i = 0; i < values.length; i++) values[i] = data.get(i);
            // 20 × 8 × 6 = 960 vertices, at stride 20 bytes in drawTexture.
            swimmerGrid = buffer(values); swimmerVertices = values.length / 5;
        }

        /**
         * Derives pose from velocity. Speed is normalised by 2.7 and capped at 1. The tilt is 46%
         * of the climb angle, and the +0.42 in the atan2 keeps near-vertical motion from tilting
         * fully. The stroke and breathing terms add a small bob.
         */
        private void drawSwimmer() {
            float speed = Math.min(1f, (float) Math.hypot(pvx, pvy) / 2.7f);
            // Worked example: pvx = 1, pvy = 1 gives atan2(1, 1.42) ≈ 35°, times 0.46 ≈ 16° of
            // tilt.
            float baseTilt = (float) Math.toDegrees(Math.atan2(pvy, Math.abs(pvx) + .42f)) * .46f;
            float verticalStroke = (float) Math.sin(strokePhase) * (.018f + .035f * speed) + (float) Math.sin(time * 2.2f) * .009f;
            float body = 1f + (float) Math.sin(time * 2.7f) * .018f;
            // While turning, visualFacing passes 0, which shrinks the vertical size to 66%. The
            // roll term then adds up to 10° in the new facing direction.
            float scaleX = .66f + .34f * Math.abs(visualFacing);
            float strokeOffset = (float) Math.sin(strokePhase) * .025f * speed;
            // Passed as -1 - swimStroke so drawTexture picks the deformable grid, and TEX_V reads
            // swimStroke back as the kick strength.
            drawTexture(swimmerTex, px + facing * strokeOffset, py + verticalStroke, -.05f, 1.65f, .78f * body * scaleX,
                    (baseTilt + bodyLean * 7f) * visualFacing + (1f - Math.abs(visualFacing)) * facing * 10f,
                    -1f - swimStroke);
        }

        /**
         * Sets up the model matrix in translate, pitch, yaw, scale order, so the fish tilts about
         * the world z axis after turning to face left or right.
         */
        private void drawFish(Fish f) {
            FishSpecies s = FishSpecies.ALL[f.species];
            // Half the climb angle, with +0.30 damping so slow vertical drift barely tilts the
            // fish.
            float pitch = (float) Math.toDegrees(Math.atan2(f.vy, Math.abs(f.vx) + .30f)) * .5f;
            // Species 10 uses a larger base scale. depth (0..1) adds up to 0.09 more.
            float scale = (f.species == 10 ? .88f : .50f) + f.depth * .09f;
            Matrix.setIdentityM(model, 0); Matrix.translateM(model, 0, f.x, f.y, f.z);
            Matrix.rotateM(model, 0, pitch, 0, 0, 1);
            Matrix.rotateM(model, 0, f.yaw, 0, 1, 0); Matrix.scaleM(model, 0, scale, scale, scale);
            // Packs motion into the fraction: species 3 with motion 1.25 gives 3.00125. COLOR_V's
            // fract(uSpecies*1000) then yields 0.25 for tail speed, while the integer part still
            // picks the livery.
            drawMesh(fishMeshes[f.species], fishCounts[f.species], s.body, s.accent, f.species + f.motion * .001f, model, GLES20.GL_TRIANGLES);
        }

        /**
         * Sharks patrol the eastern band x 7..22 and y within about ±4. They steer toward a target
         * velocity and shy away from the swimmer, and ExpeditionRules.approach smooths velocity
         * and yaw toward those targets.
         */
        private void updateShark(Shark s, float dt) {
            s.decision -= dt;
            // Every 4..11 seconds a new vertical wander bias is drawn in ±0.17.
            if (s.decision <= 0) {
                s.decision = 4f + random.nextFloat() * 7f;
                s.wander = (random.nextFloat() - .5f) * .34f;
            }
            float targetX = s.dir * s.speed;
            float targetY = s.wander + (float) Math.sin(time * s.rhythm + s.phase) * .08f;
            // At the patrol edges the target speed flips sign and becomes 1.8× faster, turning the
            // shark back into the band.
            if (s.x > 22f) targetX = -s.speed * 1.8f;
            if (s.x < 7f) targetX = s.speed * 1.8f;
            // Soft vertical limits: add a 0.45 push back inside once |y| exceeds 4.
            if (s.y > 4f) targetY -= .45f;
            else if (s.y < -4f) targetY += .45f;
            // A flee weight from smoothRange over distances 1.4..4.5 pushes along the unit vector
            // from the swimmer to the shark. The 0.20 floor avoids dividing by a near-zero
            // distance.
            float dx = s.x - px, dy = s.y - py, d = (float) Math.hypot(dx, dy);
            float flee = ExpeditionRules.smoothRange(d, 1.4f, 4.5f);
            targetX += dx / Math.max(.20f, d) * flee * .38f;
            targetY += dy / Math.max(.20f, d) * flee * .28f;
            s.vx = ExpeditionRules.approach(s.vx, targetX, .75f, dt);
            s.vy = ExpeditionRules.approach(s.vy, targetY, .65f, dt);
            // dir only changes when |vx| > 0.04, so a shark idling near zero speed does not
            // flicker between headings.
            if (Math.abs(s.vx) > .04f) s.dir = s.vx < 0 ? -1 : 1;
            s.yaw = ExpeditionRules.approach(s.yaw, s.dir < 0 ? 180f : 0f, 1.65f, dt);
            // Integrates position after velocity, so this frame's steering already affects
            // movement.
            s.x += s.vx * dt; s.y += s.vy * dt;
        }

        /**
         * The body mesh and both eyes each rebuild model from scratch, so the eyes do not inherit
         * the pitch or yaw of the body.
         */
        private void drawShark(Shark s) {
            float verticalRock = (float) Math.sin(time * s.rhythm + s.phase) * .08f;
            float pitch = (float) Math.toDegrees(Math.atan2(s.vy, Math.abs(s.vx) + .20f)) * .28f;
            // Body colour by type: 1 and 2 have their own shades, and any other type uses the
            // default.
            int body = s.type == 1 ? 0xff195a83 : (s.type == 2 ? 0xff557f91 : 0xff357f9d);
            Matrix.setIdentityM(model, 0);
            Matrix.translateM(model, 0, s.x, s.y + verticalRock, s.z);
            Matrix.rotateM(model, 0, pitch, 0,0,1);
            Matrix.rotateM(model, 0, s.yaw, 0, 1, 0);
            Matrix.scaleM(model, 0, s.size, s.size, s.size);
            // Species code 12 + type selects the shark tail motion in COLOR_V and the shark
            // shading branch in COLOR_F.
            drawMesh(sharkMeshes[s.type], sharkCounts[s.type], body, 0xffeff5e2, 12f + s.type, model, GLES20.GL_TRIANGLES);
            // The eyes are placed toward the side the shark is heading, using dir rather than the
            // smoothed yaw.
            int lookDirection = s.dir < 0 ? -1 : 1;
            drawSharkEye(s, lookDirection, s.size, verticalRock, .18f);
            drawSharkEye(s, lookDirection, s.size, verticalRock, -.18f);
        }

        /**
         * Creature types behave differently. Type 0 roams an area around its home and faces its
         * direction of travel. Type 2 shuffles sideways with a small hop. Type 1 only advances
         * phase, which drawCreature uses for its rocking.
         */
        private void updateCreature(Creature c, float dt) {
            c.phase += dt;
            if (c.type == 0) {
                // Roams ±2.1 horizontally and ±0.55 vertically at unrelated rates.
                c.x = c.homeX + (float) Math.sin(c.phase * .23f) * 2.1f;
                c.y = c.homeY + (float) Math.sin(c.phase * .41f) * .55f;
                // cos is the sign of the derivative of the sin path, so yaw turns to 180° exactly
                // when x starts decreasing.
                c.yaw = ExpeditionRules.approach(c.yaw, (float) Math.cos(c.phase * .23f) < 0 ? 180f : 0f, 1.5f, dt);
            } else if (c.type == 2) {
                // abs(sin) keeps the hop above homeY, by 0..0.10.
                c.x = c.homeX + (float) Math.sin(c.phase * .37f) * 1.15f;
                c.y = c.homeY + (float) Math.abs(Math.sin(c.phase * 1.15f)) * .10f;
            }
        }

        /**
         * Draws the shared sphere in one flat colour. Species -1 falls through every pattern
         * branch of COLOR_F, leaving only lighting. Rotation is yaw about y, then roll about z,
         * then scale, so roll tilts the already-scaled long axis.
         */
        private void part(float x, float y, float z, float sx, float sy, float sz, float yaw, float roll, int color) {
            Matrix.setIdentityM(model, 0);
            Matrix.translateM(model, 0, x, y, z);
            Matrix.rotateM(model, 0, yaw, 0, 1, 0);
            Matrix.rotateM(model, 0, roll, 0, 0, 1);
            Matrix.scaleM(model, 0, sx, sy, sz);
            drawMesh(sphere, sphereCount, color, color, -1f, model, GLES20.GL_TRIANGLES);
        }

        /**
         * Same transform as part, but passes body, accent and species through, so a sphere can
         * carry a species pattern from the colour shaders.
         */
        private void detailPart(float x, float y, float z, float sx, float sy, float sz, float yaw, float roll,
                                int body, int accent, float species) {
            Matrix.setIdentityM(model, 0);
            Matrix.translateM(model, 0, x, y, z);
            Matrix.rotateM(model, 0, yaw, 0, 1, 0);
            Matrix.rotateM(model, 0, roll, 0, 0, 1);
            Matrix.scaleM(model, 0, sx, sy, sz);
            drawMesh(sphere, sphereCount, body, accent, species, model, GLES20.GL_TRIANGLES);
        }

        /**
         * Colours and species code are indexed by type, so type must be 0..2. Code 30 + type
         * selects the creature animation and patterns in the colour shaders.
         */
        private void drawCreature(Creature c) {
            float verticalRock = (float) Math.sin(c.phase * .9f) * .045f;
            int[] body = {0xff507b48, 0xff856b46, 0xffd94722};
            int[] accent = {0xffcdb775, 0xffe0c78b, 0xffffb347};
            Matrix.setIdentityM(model, 0);
            Matrix.translateM(model, 0, c.x, c.y + verticalRock, c.z);
            Matrix.rotateM(model, 0, c.yaw, 0, 1, 0);
            // Uniform scale per type: 0.82, 0.74 or 0.85.
            float scale = c.type == 0 ? .82f : (c.type == 1 ? .74f : .85f);
            Matrix.scaleM(model, 0, scale, scale, scale);
            drawMesh(creatureMeshes[c.type], creatureCounts[c.type], body[c.type], accent[c.type], 30f + c.type, model, GLES20.GL_TRIANGLES);
        }

        /**
         * Places an eye 1.18 × size ahead along lookDirection and in front of the body in z (0.18
         * or 0.30 × size, depending on type), then draws a white sclera.
         */
        private void drawSharkEye(Shark shark, float lookDirection, float size, float verticalOffset, float eyeHeight) {
            Matrix.setIdentityM(model, 0);
            // eyeHeight is ±0.18 from drawShark, which gives one eye above and one below the
            // centre line.
            Matrix.translateM(model, 0, shark.x + lookDirection * size * 1.18f,
                    shark.y + verticalOffset + eyeHeight * size, shark.z + (shark.type == 2 ? .18f : .30f) * size);
            Matrix.scaleM(model, 0, .085f * size, .085f * size, .055f * size);
            drawMesh(sphere, sphereCount, 0xffeafcff, 0xffeafcff, -1f, model, GLES20.GL_TRIANGLES);
            // This translate happens after the sclera's scale, so 0.65 is in the eye's local
            // units: 0.65 × 0.055 × size in world z. That pushes the dark pupil just in front of
            // the white.
            Matrix.translateM(model, 0, 0f, 0f, .65f);
            Matrix.scaleM(model, 0, .48f, .48f, .70f);
            drawMesh(sphere, sphereCount, 0xff03131f, 0xff03131f, -1f, model, GLES20.GL_TRIANGLES);
        }

        /**
         * Draws a position+normal mesh with the colour program. The buffer is read twice: from
         * float 0 for aPos and from float 3 for aNormal, both with a 24-byte stride. mvp = vp × m,
         * so vp must already be set for this frame. Colours are 0xAARRGGBB ints split by
         * android.graphics.Color, and the accent's alpha is ignored. Every uniform is set again on
         * each call, because other draws in between change the same program state.
         */
        private void drawMesh(FloatBuffer b,int n,int col,int acc,float species,float[] m,int mode){GLES20.glUseProgram(colorProgram); Matrix.multiplyMM(mvp,0,vp,0,m,0); int p=attributeLocation(colorProgram,"aPos"),no=attributeLocation(colorProgram,"aNormal");b.position(0);GLES20.glVertexAttribPointer(p,3,GLES20.GL_FLOAT,false,24,b);GLES20.glEnableVertexAttribArray(p);b.position(3);GLES20.glVertexAttribPointer(no,3,GLES20.GL_FLOAT,false,24,b);GLES20.glEnableVertexAttribArray(no);GLES20.glUniformMatrix4fv(uniformLocation(colorProgram,"uMvp"),1,false,mvp,0); GLES20.glUniformMatrix4fv(uniformLocation(colorProgram,"uModel"),1,false,m,0); GLES20.glUniform4f(uniformLocation(colorProgram,"uColor"),Color.red(col)/255f,Color.green(col)/255f,Color.blue(col)/255f,Color.alpha(col)/255f); GLES20.glUniform3f(uniformLocation(colorProgram,"uAccent"),Color.red(acc)/255f,Color.green(acc)/255f,Color.blue(acc)/255f); GLES20.glUniform1f(uniformLocation(colorProgram,"uSpecies"),species);GLES20.glUniform1f(uniformLocation(colorProgram,"uTime"),time);GLES20.glUniform1f(uniformLocation(colorProgram,"uDark"),currentDark);GLES20.glDrawArrays(mode,0,n); GLES20.glDisableVertexAttribArray(p);GLES20.glDisableVertexAttribArray(no);}

        /**
         * A string key per program and name avoids one glGetAttribLocation query per draw call.
         */
        private int attributeLocation(int program, String name) {
            String key = program + ":" + name; Integer c = attributeCache.get(key);
            if (c == null) { c = GLES20.glGetAttribLocation(program, name); attributeCache.put(key, c); }
            return c;
        }

        /**
         * Same caching scheme as attributeLocation, using a separate map for uniforms.
         */
        private int uniformLocation(int program, String name) {
            String key = program + ":" + name; Integer c = uniformCache.get(key);
            if (c == null) { c = GLES20.glGetUniformLocation(program, name); uniformCache.put(key, c); }
            return c;
        }

        /**
         * A negative effect selects the 20x8 swimmer grid drawn as triangles, plus a Y rotation of
         * acos(visualFacing) degrees. So facing 1 gives 0 degrees, facing -1 gives 180 degrees
         * (mirrored), and values in between show the sprite turning edge-on. Any other effect
         * draws the 4-vertex quad as a strip. Both buffers use the stride of 20 bytes: xyz then
         * uv.
         */
        private void drawTexture(int tex,float x,float y,float z,float sx,float sy,float roll,float effect){GLES20.glUseProgram(textureProgram);Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x,y,z);Matrix.rotateM(model,0,roll,0,0,1);if(effect<0)Matrix.rotateM(model,0,(float)Math.toDegrees(Math.acos(Math.max(-1f,Math.min(1f,visualFacing)))),0,1,0);Matrix.scaleM(model,0,sx,sy,1);Matrix.multiplyMM(mvp,0,vp,0,model,0);FloatBuffer g=effect<0?swimmerGrid:quad;int p=attributeLocation(textureProgram,"aPos"),t=attributeLocation(textureProgram,"aUv");g.position(0);GLES20.glVertexAttribPointer(p,3,GLES20.GL_FLOAT,false,20,g);GLES20.glEnableVertexAttribArray(p);g.position(3);GLES20.glVertexAttribPointer(t,2,GLES20.GL_FLOAT,false,20,g);GLES20.glEnableVertexAttribArray(t);GLES20.glUniformMatrix4fv(uniformLocation(textureProgram,"uMvp"),1,false,mvp,0);GLES20.glUniform1f(uniformLocation(textureProgram,"uTime"),time);GLES20.glUniform1f(uniformLocation(textureProgram,"uEffect"),effect);GLES20.glUniform1f(uniformLocation(textureProgram,"uDark"),currentDark);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,tex);GLES20.glUniform1i(uniformLocation(textureProgram,"uTex"),0);GLES20.glDrawArrays(effect<0?GLES20.GL_TRIANGLES:GLES20.GL_TRIANGLE_STRIP,0,effect<0?swimmerVertices:4);}

        /**
         * Copies every bubble's xyz into bubbleData and then into the direct buffer, and draws
         * them as GL points. The uploaded count is bubbles.size(), so the array must hold at least
         * three floats per bubble.
         */
        private void drawBubbles(){for(int i=0;i<bubbles.size();i++){Bubble b=bubbles.get(i);int o=i*3;bubbleData[o]=b.x;bubbleData[o+1]=b.y;bubbleData[o+2]=b.z;}points.position(0);points.put(bubbleData).position(0);GLES20.glUseProgram(pointProgram);int a=attributeLocation(pointProgram,"aPos");points.position(0);GLES20.glVertexAttribPointer(a,3,GLES20.GL_FLOAT,false,12,points);GLES20.glEnableVertexAttribArray(a);GLES20.glUniformMatrix4fv(uniformLocation(pointProgram,"uVp"),1,false,vp,0);GLES20.glDrawArrays(GLES20.GL_POINTS,0,bubbles.size());GLES20.glDisableVertexAttribArray(a);}

        /**
         * Uploads mote positions shifted by tilt for parallax. Only the uploaded copy is shifted,
         * so the Mote objects keep their untilted positions.
         */
        private void drawMotes() {
            for (int i = 0; i < motes.size(); i++) {
                Mote m = motes.get(i);
                // nearness is 0 at z 0.8 and 1 at z 6.6. So tetherX goes from 2.55 for far motes
                // to 1.80 for the nearest.
                float nearness = (m.z - .8f) / 5.8f;
                // Наклон сдвигает дальние частицы сильнее ближних — так возникает параллакс.
                float tetherX = 2.55f - .75f * nearness, tetherY = 1.72f - .48f * nearness;
                int o = i * 3;
                moteData[o] = m.x - tiltX * tetherX;
                moteData[o + 1] = m.y - tiltY * tetherY;
                moteData[o + 2] = m.z;
            }
            // The put call moves the buffer position, so it is rewound before
            // glVertexAttribPointer reads from the start.
            motePoints.position(0);
            motePoints.put(moteData).position(0);
            GLES20.glUseProgram(pointProgram);
            int a = attributeLocation(pointProgram, "aPos");
            motePoints.position(0);
            GLES20.glVertexAttribPointer(a, 3, GLES20.GL_FLOAT, false, 12, motePoints);
            GLES20.glEnableVertexAttribArray(a);
            GLES20.glUniformMatrix4fv(uniformLocation(pointProgram, "uVp"), 1, false, vp, 0);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, motes.size());
            GLES20.glDisableVertexAttribArray(a);
        }

        /**
         * Same parallax as drawMotes, but each point also uploads its size as a fourth float for
         * DUST_V.
         */
        private void drawSediment() {
            for (int i = 0; i < sediments.size(); i++) {
                Sediment s = sediments.get(i);
                // Worked example: z = -0.5 gives nearness 0 and tetherX 3.05. z = 6.9 gives
                // nearness 1 and tetherX 1.30.
                float nearness = (s.z + .5f) / 7.4f;
                // Тот же параллакс наклона, что и у взвеси, но с другим шагом по глубине.
                float tetherX = 3.05f - 1.75f * nearness, tetherY = 2.02f - 1.08f * nearness;
                // Four floats per sediment: x, y, z and size. That is why dustData is 820 × 4 =
                // 3280.
                int o = i * 4;
                dustData[o] = s.x - tiltX * tetherX;
                dustData[o + 1] = s.y - tiltY * tetherY;
                dustData[o + 2] = s.z;
                dustData[o + 3] = s.size;
            }
            dustPoints.position(0);
            dustPoints.put(dustData).position(0);
            GLES20.glUseProgram(dustProgram);
            int position = attributeLocation(dustProgram, "aPos");
            int size = attributeLocation(dustProgram, "aSize");
            dustPoints.position(0);
            // 16-byte stride over xyz + size. aPos starts at float 0.
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 16, dustPoints);
            GLES20.glEnableVertexAttribArray(position);
            // aSize starts at float 3 of the same interleaved buffer.
            dustPoints.position(3);
            GLES20.glVertexAttribPointer(size, 1, GLES20.GL_FLOAT, false, 16, dustPoints);
            GLES20.glEnableVertexAttribArray(size);
            GLES20.glUniformMatrix4fv(uniformLocation(dustProgram, "uVp"), 1, false, vp, 0);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, sediments.size());
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(size);
        }

        /**
         * glVertexAttribPointer with client arrays needs a direct buffer in native byte order. The
         * position is left at 0, which is where the draw calls expect to start reading.
         */
        private FloatBuffer buffer(float[] v){FloatBuffer b=ByteBuffer.allocateDirect(v.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();b.put(v).position(0);return b;}

        /**
         * Decodes a drawable, uploads it to a new texture with linear filtering and clamped edges,
         * and recycles the bitmap because GL keeps its own copy after texImage2D. No mipmaps are
         * built, so the minification filter is plain linear.
         */
        private int texture(int id){Bitmap b=BitmapFactory.decodeResource(activity.getResources(),id);int[]t=new int[1];GLES20.glGenTextures(1,t,0);GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,t[0]);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);GLUtils.texImage2D(GLES20.GL_TEXTURE_2D,0,b,0);b.recycle();return t[0];}

        /**
         * Shaders are marked for deletion right after linking. GL frees them along with the
         * program. A link failure throws with the program log.
         */
        private int program(String v,String f){int vs=shader(GLES20.GL_VERTEX_SHADER,v),fs=shader(GLES20.GL_FRAGMENT_SHADER,f);int p=GLES20.glCreateProgram();GLES20.glAttachShader(p,vs);GLES20.glAttachShader(p,fs);GLES20.glLinkProgram(p);GLES20.glDeleteShader(vs);GLES20.glDeleteShader(fs);int[]ok=new int[1];GLES20.glGetProgramiv(p,GLES20.GL_LINK_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("OpenGL link: "+GLES20.glGetProgramInfoLog(p));return p;}

        /**
         * Throws with the compile log if compilation fails, so errors in the embedded GLSL strings
         * surface at surface creation.
         */
        private int shader(int type,String source){int s=GLES20.glCreateShader(type);GLES20.glShaderSource(s,source);GLES20.glCompileShader(s);int[]ok=new int[1];GLES20.glGetShaderiv(s,GLES20.GL_COMPILE_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("OpenGL shader: "+GLES20.glGetShaderInfoLog(s));return s;}

        /**
         * Per-fish simulation state. observe is 0..1 progress toward a sighting. scared is seconds
         * of panic left. motion is the speed ratio fed to the tail animation. cool is seconds left
         * before a caught fish can be caught again.
         */
        private static final class Fish {
            final int species; float x,y,z,vx,vy,speed,yaw,phase,rhythm,depth,decision,wander,scared,motion,observe,cool;
            int dir; boolean cooldown,touching;
            /**
             * Spawns at x -23..23, y -5.5..5.5 and z between -2.2 and -0.25, with speed 0.30..0.80
             * in a random direction. motion starts at 1.
             */
            Fish(int s,Random r){species=s;dir=r.nextBoolean()?1:-1;x=r.nextFloat()*46-23;y=r.nextFloat()*11-5.5f;z=-.25f-r.nextFloat()*1.95f;speed=.30f+r.nextFloat()*.50f;vx=dir*speed;yaw=dir<0?180:0;phase=r.nextFloat()*6.28f;rhythm=.7f+r.nextFloat()*1.2f;depth=r.nextFloat();decision=.5f+r.nextFloat()*4f;motion=1f;}
        }

        /**
         * A creature anchored to a fixed home. homeX and homeY stay constant while x and y
         * oscillate around them.
         */
        private static final class Creature {
            final int type;
            final float z, homeX, homeY;
            float x, y, phase, yaw;

            Creature(int type, float homeX, float homeY, float z) {
                this.type = type;
                this.x = this.homeX = homeX;
                this.y = this.homeY = homeY;
                this.z = z;
                // Offsetting phase by type keeps creatures of different types out of step.
                this.phase = type * 2.3f;
            }
        }

        /**
         * Shark state. type indexes the shark meshes and names. dir is ±1 for the intended
         * heading.
         */
        private static final class Shark {
            final int type;
            float x,y,z,vx,vy,size,yaw,phase,rhythm,decision,wander,speed;
            int dir;

            Shark(int type, Random r) {
                this.type = type;
                dir = r.nextBoolean() ? 1 : -1;
                yaw = dir < 0 ? 180f : 0f;
                size = type == 1 ? 1.08f : .72f;
                size += r.nextFloat() * .18f;
                speed = .18f + r.nextFloat() * .18f;
                vx = dir * speed;
                decision = 1f + r.nextFloat() * 4f;
                phase = r.nextFloat() * 6.28f;
                rhythm = .45f + r.nextFloat() * .35f;
                z = -1.5f - r.nextFloat() * 2.2f;
                // Spawns inside the patrol band at x 7..24 and y -4..4, at z -1.5..-3.7, behind
                // the fish layer.
                x = 7f + r.nextFloat() * 17f;
                y = -4f + r.nextFloat() * 8f;
            }
        }

        /**
         * Called on the UI thread. Aim changes only when no cast is under way (READY, MISSED or
         * LANDED). halfHeight is the visible half-height at distance 8.25 from the camera, and w ×
         * halfHeight / h gives the matching half-width. FishingMotion converts the touch fraction
         * into rod aim with these.
         */
        void aimFishing(float x, float y, int w, int h) {
            if (w > 0 && h > 0 && (fishing.phase == FishingRules.Phase.READY
                    || fishing.phase == FishingRules.Phase.MISSED || fishing.phase == FishingRules.Phase.LANDED)) {
                float halfHeight = (float) Math.tan(Math.toRadians(fieldOfView * .5f)) * 8.25f;
                rodAimX = FishingMotion.aimX(x / w, w * halfHeight / h);
                rodAimY = FishingMotion.aimY(y / h, halfHeight);
            }
        }

        void boost(boolean boost){this.boost=boost;}

        /**
         * Screen y grows downward, so it is negated to make up positive in world space.
         */
        void input(float x, float y){inputX=x;inputY=-y;}

        boolean isFishing(){return surfaceMode;}

        void tilt(float x, float y){rawTiltX=x;rawTiltY=y;}

        void requestCatch(){catchRequested=true;}

        /**
         * Number of discovered species, recounted on every call.
         */
        int count(){int c=0;for(boolean b:discovered)if(b)c++;return c;}

        /**
         * Runs on the GL thread through queueEvent. It clears fishing, input and motion, and snaps
         * player and camera to the zone start (zone is clamped to 0..2), so the first frame has no
         * camera slide.
         */
        void travelToZone(int zone) {
            surfaceMode = false;
            fishing.reset();
            fishPull = 0f;
            lineBite = 0f;
            lineCast = 0f;
            inputX = 0f;
            inputY = 0f;
            catchRequested = false;
            // Index 0 is the central lagoon start at x -2.2, 1 the western start at -24.5, and 2
            // the eastern start at 24.5.
            final int index = Math.max(0, Math.min(2, zone));
            float startX = new float[]{-2.2f, -24.5f, 24.5f}[index];
            px = startX;
            float startY = new float[]{.15f, .75f, -1.1f}[index];
            py = startY;
            pvx = 0f;
            pvy = 0f;
            camX = startX;
            camY = startY;
            // Both resets force an immediate refresh: -2 for the catch button, and guideAt 0 for
            // the guide on the next update.
            lastCatchTarget = -2;
            guideAt = 0f;
            mapState = new float[]{startX, startY, startX, startY};
            // UI calls are posted because this method runs on the GL thread.
            activity.runOnUiThread(() -> {
                activity.setSurfaceButtonFishing(false);
                activity.updateGuide("новую цель", ExpeditionRules.zone(px), "осмотрись вокруг", combo);
                activity.showGameMessage(index == 1 ? "Черепашья бухта"
                        : index == 2 ? "Пещеры мурен" : "Морская лагуна");
            });
        }

        /**
         * Projects the fish into the swimmer's depth plane with projectedRelative, so reach
         * matches what is seen on screen, and then applies the hand reach test.
         */
        private float catchDistanceTo(Fish target) {
            float targetX = projectedRelative(target.x, camX, target.z);
            float targetY = projectedRelative(target.y, camY, target.z);
            return handCatchDistance(px, py, facing, targetX, targetY);
        }

        /**
         * Takes the nearest fish that is not cooling down, by projected hand distance. Even the
         * nearest is returned only within catchableDistance (< 1.08), otherwise null.
         */
        private Fish nearestCatchFish() {
            Fish best = null;
            float bestDistance = Float.MAX_VALUE;
            for (Fish f : fish) {
                if (f.cooldown) continue;
                float d = catchDistanceTo(f);
                if (d < bestDistance) {
                    best = f;
                    bestDistance = d;
                }
            }
            // With no eligible fish, best stays null and bestDistance stays MAX_VALUE, so the
            // result is null.
            return best != null && catchableDistance(bestDistance) ? best : null;
        }

        /**
         * Returns the first creature in list order within 1.65, not the nearest one.
         */
        private Creature nearbyCreature() {
            for (Creature c : creatures) {
                float d = handCatchDistance(px, py, facing,
                        projectedRelative(c.x, camX, c.z), projectedRelative(c.y, camY, c.z));
                if (d < 1.65f) return c;
            }
            return null;
        }

        /**
         * Works out which kind of target the catch or study button should offer. Fish take
         * priority over creatures, and creatures over sharks. The button is pushed to the UI only
         * when the target code changes.
         */
        private void updateCatchCue() {
            if (surfaceMode) {
                activity.runOnUiThread(() -> activity.setActionButton(
                        lineCast > 0f
                                ? (lineBite > .82f ? "ПОЙМАТЬ РЫБУ" : "ЖДЁМ ПОКЛЁВКУ")
                                : "ЗАКИНУТЬ УДОЧКУ",
                        lineCast <= 0f || lineBite > .82f));
                return;
            }
            // The creature and shark checks run only when no fish is in reach, so a reachable fish
            // hides a creature or shark.
            final Fish target = nearestCatchFish();
            final Creature creature = target == null ? nearbyCreature() : null;
            Shark shark = null;
            if (target == null && creature == null) {
                for (Shark candidate : sharks) {
                    float d = handCatchDistance(px, py, facing,
                            projectedRelative(candidate.x, camX, candidate.z),
                            projectedRelative(candidate.y, camY, candidate.z));
                    if (d < 1.50f) { shark = candidate; break; }
                }
            }
            // Each kind of target gets its own code range: fish use their species, sharks use 12 +
            // type and creatures use 100 + type. -1 means nothing is in reach. The button is
            // updated only when this code changes. -2 is never produced here, so setting
            // lastCatchTarget to -2 forces the next refresh.
            int current = target != null ? target.species :
                    (creature != null ? creature.type + 100 : (shark != null ? shark.type + 12 : -1));
            // Comparing codes keeps this from posting a UI update every frame.
            if (current == lastCatchTarget) return;
            lastCatchTarget = current;
            // Creatures and sharks get a study label, while fish use the catch button with the
            // species name or a disabled state.
            final String studyName = creature != null ? LagoonCreature.NAMES[creature.type]
                    : (shark != null ? SharkGeometry.NAMES[shark.type] : null);
            activity.runOnUiThread(() -> {
                if (studyName != null) activity.setStudyButton(studyName);
                else activity.setCatchButton(target != null,
                    target == null ? null : FishSpecies.ALL[target.species].russian);
            });
        }

        /**
         * Handles the button press in the same priority order as updateCatchCue: fish first, then
         * a creature, then a shark. Creatures and sharks give a one-time first-find bonus (180 or
         * 200). A later study still shows the card or message, with reward 0.
         */
        private void attemptCatch() {
            if (surfaceMode) {
                castOrPullLine();
                return;
            }

        // Setting observe to 1 before collect has no lasting effect, because collect resets it to
        // 0.
        Fish f = nearestCatchFish();
        if (f != null) {
            f.observe = 1f;
            collect(f);
        } else {
            Creature creature = nearbyCreature();
            if (creature != null) {
                // firstFind is taken before the flag is set, because setting it is what ends the
                // first-find state.
                boolean firstFind = !creatureSeen[creature.type];
                creatureSeen[creature.type] = true;
                // The seen flag is written on every study. Only the score write depends on the
                // first find.
                prefs.edit().putBoolean("creature_" + creature.type, true).apply();
                if (firstFind) {
                    score += 180;
                    prefs.edit().putInt("score", score).apply();
                }
                final int creatureReward = firstFind ? 180 : 0;
                activity.runOnUiThread(() -> {
                    activity.updateScore(score, count());
                    activity.playDiscoverySound();
                    if (activity.autoCardsEnabled()) activity.showCreature(creature.type, creatureReward);
                    else activity.showGameMessage("Изучен обитатель: " + LagoonCreature.NAMES[creature.type]);
                });
                return;
            }
            // The first shark in list order within 1.50 hand distance is studied.
            for (Shark shark : sharks) {
                float sd = handCatchDistance(px, py, facing,
                        projectedRelative(shark.x, camX, shark.z), projectedRelative(shark.y, camY, shark.z));
                if (sd < 1.50f) {
                    boolean firstFind = !sharkSeen[shark.type];
                    sharkSeen[shark.type] = true;
                    prefs.edit().putBoolean("shark_" + shark.type, true).apply();
                    if (firstFind) {
                        score += 200;
                        prefs.edit().putInt("score", score).apply();
                    }
                    final int sharkReward = firstFind ? 200 : 0;
                    activity.runOnUiThread(() -> {
                        activity.updateScore(score, count());
                        activity.playDiscoverySound();
                        if (activity.autoCardsEnabled()) activity.showShark(shark.type, sharkReward);
                        else activity.showGameMessage("Изучена " + SharkGeometry.NAMES[shark.type]
                                + (sharkReward > 0 ? " +" + sharkReward : ""));
                    });
                    return;
                }
            }
            // Reached only when nothing is in range.
            activity.runOnUiThread(() -> activity.showGameMessage("Подплыви ближе к обитателю и нажми ПОЙМАТЬ / ИЗУЧИТЬ"));
            }
        }

        /**
         * Switches to the fishing scene. A second call while active does nothing. It resets
         * fishing state and rod aim, centres the camera at the origin, and reloads fishingScore
         * from preferences.
         */
        private void enterFishingMode() {
            if (surfaceMode) return;
            // Saved so leaveFishingMode can put the swimmer back where fishing started.
            seaX = px;
            seaY = py;
            surfaceMode = true;
            fishing.reset();
            // Null never equals a real phase, so the updateFishingHud call at the end always
            // pushes fresh labels.
            fishingHudPhase = null;
            boatX = 0f;
            fishPull = 0f;
            lineBite = 0f;
            lineCast = 0f;
            rodAimX = .98f;
            rodAimY = -.62f;
            inputX = 0f;
            inputY = 0f;
            pvx = 0f;
            pvy = 0f;
            catchRequested = false;
            camX = 0f;
            camY = 0f;
            // Reloaded on entry so catches counted before are kept.
            fishingScore = prefs.getInt("fishing_score", 0);
            activity.runOnUiThread(() -> {
                activity.setSurfaceButtonFishing(true);
                activity.showGameMessage("Наведи удочку пальцем, закинь и дождись поклёвки. Вернуться — В МОРЕ.");
            });
            updateFishingHud();
        }

        /**
         * Undoes enterFishingMode: restores the saved sea position, snaps the camera there, and
         * forces the catch button and guide to refresh.
         */
        private void leaveFishingMode() {
            if (!surfaceMode) return;
            surfaceMode = false;
            fishing.reset();
            fishPull = 0f;
            lineBite = 0f;
            lineCast = 0f;
            catchRequested = false;
            // Restoring seaX and seaY makes any underwater movement during fishing irrelevant.
            px = seaX;
            py = seaY;
            inputX = 0f;
            inputY = 0f;
            pvx = 0f;
            pvy = 0f;
            camX = px;
            camY = py;
            lastCatchTarget = -2;
            guideAt = 0f;
            activity.runOnUiThread(() -> {
                activity.setSurfaceButtonFishing(false);
                activity.setCatchButton(false, null);
                activity.showGameMessage("Снова в море — продолжим экспедицию.");
            });
        }

        /**
         * Per-frame fishing step. It consumes a pending button press, advances FishingRules,
         * derives the animation values from its phase, eases the boat and camera toward the rod
         * aim, and hands a completed catch to landFishingCatch.
         */
        private void updateFishing(float dt) {
            tiltX = ExpeditionRules.approach(tiltX, rawTiltX, 3.8f, dt);
            tiltY = ExpeditionRules.approach(tiltY, rawTiltY, 3.8f, dt);

            // The flag is cleared before acting, so one press performs exactly one cast or strike.
            if (catchRequested) {
                catchRequested = false;
                castOrPullLine();
            }

            fishing.update(dt);
            // Kept at 0.001 or more while a line is out, so lineCast > 0 works as a line-out flag
            // even at the first instant of a cast.
            lineCast = fishing.lineOut() ? Math.max(.001f, fishing.flight()) : 0f;
            // 1 only in the BITE phase.
            lineBite = fishing.phase == FishingRules.Phase.BITE ? 1f : 0f;
            // The boat follows a third of the horizontal aim. The camera drifts slightly with the
            // aim: (rodAimX - 0.45) × 0.11 horizontally, and 0.16 + rodAimY × 0.04 vertically.
            boatX = ExpeditionRules.approach(boatX, rodAimX * .34f, 2.6f, dt);
            camX = ExpeditionRules.approach(camX, (rodAimX - .45f) * .11f, 1.6f, dt);
            camY = ExpeditionRules.approach(camY, .16f + rodAimY * .04f, 1.6f, dt);
            // Eases toward 1 during a bite or while reeling, and toward 0 otherwise.
            fishPull = ExpeditionRules.approach(fishPull,
                    (lineBite > 0f || fishing.phase == FishingRules.Phase.REELING) ? 1f : 0f, 5f, dt);

            // A successful claimCatch lands the catch on this frame.
            if (fishing.claimCatch()) landFishingCatch();

            updateFishingHud();
        }

        /**
         * Pushes the action label, enabled state and guide text to the UI, but only when the
         * fishing phase changed since the last push. The fallback text covers any phase not
         * listed.
         */
        private void updateFishingHud() {
            // Comparing with the last pushed phase avoids a UI post on every frame.
            if (fishingHudPhase == fishing.phase) return;
            fishingHudPhase = fishing.phase;
            final String action = fishing.action();
            final String guideText = fishing.phase == FishingRules.Phase.CASTING
                    ? "Поплавок летит — дождись приводнения"
                    : fishing.phase == FishingRules.Phase.WAITING
                    ? "Жди: при поклёвке поплавок нырнёт"
                    : fishing.phase == FishingRules.Phase.BITE
                    ? "Клюёт! Нажми ПОДСЕЧЬ РЫБУ!"
                    : fishing.phase == FishingRules.Phase.REELING
                    ? "Тянем рыбку → изучим и отпустим"
                    : fishing.phase == FishingRules.Phase.LANDED
                    ? "Улов изучен! Можно закинуть ещё раз"
                    : fishing.phase == FishingRules.Phase.MISSED
                    ? "Рыба ушла — попробуй ещё раз"
                    : "Коснись воды → нажми ЗАКИНУТЬ";
            // Values are captured into finals before the lambda, because fishing state can change
            // on the GL thread before the UI runs it.
            final boolean fishingActionEnabled = fishing.actionable();
            // The sound plays once per entry into BITE, because this method only posts on phase
            // changes.
            final boolean touched = fishing.phase == FishingRules.Phase.BITE;
            activity.runOnUiThread(() -> {
                activity.setActionButton(action, fishingActionEnabled);
                activity.updateFishingGuide(guideText);
                if (touched) activity.playFishTouch();
            });
        }

        /**
         * One button serves both actions. A strike is tried first, which applies while a fish is
         * biting. Otherwise a new cast starts at the current aim with a random parameter of
         * 1.6..3.2. The hooked species is chosen only when the cast starts.
         */
        private void castOrPullLine() {
            // If strike() succeeds, no new cast is attempted on the same press.
            if (fishing.strike()) {
                activity.runOnUiThread(activity::playFishTouch);
            } else if (fishing.cast(rodAimX, rodAimY, 1.6f + random.nextFloat() * 1.6f)) {
                // The species that fishing can hook. 3, 8 and 10 are not in this list.
                int[] casts = {0, 1, 2, 4, 5, 6, 7, 9, 11};
                fishingSpecies = casts[random.nextInt(casts.length)];
                activity.runOnUiThread(activity::playFishTouch);
            }
            updateFishingHud();
        }

        /**
         * Records a fishing catch: marks the species discovered, adds 180 for a new species or 60
         * for a repeat, and saves score, discovery and fishing count in one preference write. A
         * catch of the mission species picks a new mission, but missionWins is not incremented
         * here.
         */
        private void landFishingCatch() {
            final int species = fishingSpecies;
            boolean newFish = !discovered[species];
            discovered[species] = true;
            // Worked example: an undiscovered species gives +180. Catching it again gives +60.
            int reward = newFish ? 180 : 60;
            score += reward;
            fishingScore++;
            prefs.edit().putBoolean("fish_" + species, true).putInt("score", score)
                    .putInt("fishing_score", fishingScore).apply();
            // Setting lastCollected first makes selectMission, once all species are found, avoid
            // this species.
            if (species == missionSpecies) {
                lastCollected = species;
                selectMission();
            }
            lineBite = 0f;
            lineCast = 0f;
            activity.runOnUiThread(() -> {
                activity.updateScore(score, count());
                activity.playDiscoverySound();
                if (activity.autoCardsEnabled()) activity.showFish(FishSpecies.ALL[species], species,
                        "РЫБАЛКА · +" + reward + " · ОТПУСКАЕМ В МОРЕ");
                else activity.showGameMessage(FishSpecies.ALL[species].russian + " · +" + reward + " · отпускаем в море");
            });
        }

        /**
         * Computes the vertical FOV so the half-width visible at the camera distance 8.2 is 5.5
         * units, clamped to 44..100°. For aspect 2.0: atan(5.5 / 16.4) × 2 ≈ 37°, clamped up to
         * 44°. For aspect 0.5: atan(5.5 / 4.1) × 2 ≈ 107°, clamped down to 100°. Near and far
         * planes are 0.1 and 60.
         */
        @Override public void onSurfaceChanged(GL10 g, int w, int h) {
            // Math.max(1, h) guards against a zero height during layout.
            width=w;height=h;GLES20.glViewport(0,0,w,h);float a=(float)w/Math.max(1,h);fieldOfView=Math.max(44f,Math.min(100f,(float)Math.toDegrees(Math.atan(5.5f/(8.2f*a))*2f)));Matrix.perspectiveM(projection,0,fieldOfView,a,.1f,60f);updateView();
        }

        /**
         * Places the camera at z 8.2 above (camX, camY), offset by tilt, looking at z -2 with a
         * smaller share of the same offset. Tilt therefore both shifts and slightly turns the
         * view, which adds to the parallax.
         */
        private void updateView() {
            // Horizontal tilt moves the eye 1.18 units per unit of tilt and vertical tilt 0.82.
            // The target point moves only 45% and 42% of that.
            float offsetX = tiltX * 1.18f, offsetY = tiltY * .82f;
            Matrix.setLookAtM(view, 0, camX + offsetX, camY + offsetY, 8.2f,
                    camX + offsetX * .45f, camY + offsetY * .42f, -2f, 0f, 1f, 0f);
            // vp is what drawMesh, drawTexture and the point draws multiply with, so it must be
            // refreshed before any of them run.
            Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
        }

        /**
         * Per-frame entry on the GL thread: steps the simulation unless paused, updates the
         * camera, then draws.
         */
        @Override public void onDrawFrame(GL10 g) {
            // dt is capped at 0.034 s, so a stall or a resume after pause cannot make objects jump
            // a long way in one step.
            long n=System.nanoTime();float dt=Math.min(.034f,(n-last)/1_000_000_000f);last=n;
            // Paused frames still redraw the current scene. Darkness follows depthDarkness(camX):
            // 0 at camX -2, rising to the 0.58 cap at camX 21.
            if(!paused)update(dt);updateView();currentDark=depthDarkness(camX);
            // The fishing scene draws its own layers and returns early. In the lagoon, depth
            // testing is off for the background so it never hides anything drawn later.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);if(surfaceMode){drawFishingScene();return;}GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // The background plane sits 16.2 units from the camera, and its half-height gets a 1.2
            // margin. The half-width is at least 2.72× the half-height, so tilt shifts never
            // expose its edges.
            float visibleHeight=(float)Math.tan(Math.toRadians(fieldOfView*.5f))*16.2f*1.20f,visibleWidth=Math.max(width*visibleHeight/Math.max(1,height)*1.46f,visibleHeight*2.72f);
            // Drawn back to front: background, distant reef, near reef, seabed shadows, sharks,
            // fish, creatures, swimmer. Objects more than 12 (creatures 13) units from camX along
            // x are skipped.
            drawHabitatBackground(visibleWidth,visibleHeight);GLES20.glEnable(GLES20.GL_DEPTH_TEST);drawDistantReef();drawReef();drawSeabedShadows();for(Shark s:sharks)if(Math.abs(s.x-camX)<12)drawShark(s);for(Fish f:fish)if(Math.abs(f.x-camX)<12)drawFish(f);for(Creature c:creatures)if(Math.abs(c.x-camX)<13)drawCreature(c);drawSwimmer();
            // Depth writes are off for the translucent particles, so points still hide behind
            // solid geometry but do not block each other.
            GLES20.glDepthMask(false);drawMotes();drawBubbles();drawSediment();GLES20.glDepthMask(true);
        }

        /**
         * Draws the fishing view: a water backdrop, decorative fish, the hooked fish, line, float
         * and rings, then the raft and rod over everything. Rod, line and hook positions are
         * worked out first, because the hook depends on the rod tip.
         */
        private void drawFishingScene() {
            // The surface scene is never darkened by the lagoon's depth.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);currentDark=0f;
            // Backdrop sizing mirrors the lagoon background: a 16.2-unit distance with a 1.18
            // margin, and a width of at least 1.78× the height.
            float sceneHalfHeight=(float)Math.tan(Math.toRadians(fieldOfView*.5f))*16.2f*1.18f,sceneHalfWidth=Math.max(width*sceneHalfHeight/Math.max(1,height)*1.15f,sceneHalfHeight*1.78f);
            // The backdrop moves only a tenth of the horizontal tilt, so the water shifts gently.
            drawTexture(surfaceTex,camX-tiltX*.10f,camY-tiltY*.04f,-8f,sceneHalfWidth,sceneHalfHeight,0f,1f);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // The visible half-size at the near plane of play (distance 8.25), which positions the
            // raft at the screen bottom.
            float visibleHeight=(float)Math.tan(Math.toRadians(fieldOfView*.5f))*8.25f,visibleWidth=width*visibleHeight/Math.max(1,height);
            // The raft is as wide as the view but at most 4.2 units, with a 16:9 height (4.2 /
            // 1.778 ≈ 2.36). It bobs ±0.045.
            float raftW=Math.min(visibleWidth*.98f,4.2f),raftH=raftW/1.778f,bob=(float)Math.sin(time*1.35f)*.045f;
            // The raft's bottom edge sits at the bottom of the visible area. boatX here is a local
            // value built from the eased field.
            float boatPitch=(float)Math.sin(time*.9f)*.65f,boatX=this.boatX*.11f-.25f-tiltX*.06f,boatY=-visibleHeight+raftH*.99f+bob;
            float retrieval=fishing.retrieval();
            // The base arm angle leans opposite to the aim's x, scaled by view width, plus a slow
            // ±0.6° idle sway.
            float armAngle=-rodAimX/Math.max(1f,visibleWidth)*12f+(float)Math.sin(time*1.4f)*.6f;
            // Each phase adds its own motion: the cast swing, a fast twitch while biting, and a
            // pull-back of up to -14° while reeling.
            if(fishing.phase==FishingRules.Phase.CASTING)armAngle+=FishingMotion.castSwing(fishing.flight());
            if(fishing.phase==FishingRules.Phase.BITE)armAngle+=(float)Math.sin(time*11f)*2.4f;
            if(fishing.phase==FishingRules.Phase.REELING)armAngle+=FishingMotion.ease(retrieval)*-14f+(float)Math.sin(time*13f)*1.7f;
            float radians=(float)Math.toRadians(armAngle),cosine=(float)Math.cos(radians),sine=(float)Math.sin(radians);
            // Rod geometry rotated by armAngle around a pivot one raft-height below the raft. tip
            // and grip are the points the hook returns to while reeling.
            float pivotY=boatY-raftH,pivotX=boatX-raftH*sine,tipY=pivotY+raftH*cosine,tipX=pivotX+raftW*.06f,gripY=tipY-raftH*.25f;
            // The far end of the rod is where the line leaves it: the pivot rotated by armAngle
            // from an offset of 0.63 raft-widths and 1.93 raft-heights.
            float farEndX=boatX+raftW*.63f*cosine-raftH*1.93f*sine;
            float farEndY=pivotY+raftW*.63f*sine+raftH*1.93f*cosine;
            // With a line out, the hook aims at the stored cast point. Otherwise it follows the
            // live aim.
            float targetX=fishing.lineOut()?fishing.castX:rodAimX,targetY=fishing.lineOut()?fishing.castY:rodAimY;
            float flight=fishing.flight();
            float hookX,hookY;
            // While casting, the hook flies from the rod end to the target, with an arc added by
            // castArc.
            if(fishing.phase==FishingRules.Phase.CASTING){
                hookX=FishingMotion.mix(farEndX,targetX,flight);
                hookY=FishingMotion.mix(farEndY,targetY,flight)+FishingMotion.castArc(flight);
            }else if(fishing.phase==FishingRules.Phase.REELING){
                float eased=FishingMotion.ease(retrieval);
                hookX=FishingMotion.mix(targetX,tipX+.90f,eased);
                hookY=FishingMotion.mix(targetY,gripY+.80f,eased);
            }else if(fishing.lineOut()){
                hookX=targetX+(float)Math.sin(time*1.8f)*.025f;
                hookY=targetY+(float)Math.sin(time*2.1f)*.025f;
                if(fishing.phase==FishingRules.Phase.BITE)hookY-=.12f+(float)Math.sin(time*13f)*.08f;
            }else{hookX=targetX;hookY=targetY;}
            // The decorative fish are drawn before the hook and line so those appear in front.
            drawSurfaceFish();
            // The hooked fish shows only from WAITING through REELING, hanging 0.28 below the
            // hook, larger while reeled in.
            if(fishing.phase==FishingRules.Phase.WAITING||fishing.phase==FishingRules.Phase.BITE||fishing.phase==FishingRules.Phase.REELING){
                float fishZ=-.18f,fishX=hookX,fishY=hookY-.28f,fishSize=fishing.phase==FishingRules.Phase.REELING?.30f:.22f;
                drawFishingFish(fishingSpecies,fishX,fishY,fishZ,fishSize,(float)Math.sin(time*7f)*6f+22f*retrieval);
            }
            if(fishing.lineOut()){
                // The line is a stretched sphere centred between rod end and hook, with
                // half-length equal to half the gap (at least 0.04). It is rolled by the line
                // angle minus 90°, because the sphere's long axis is y.
                part((farEndX+hookX)*.5f,(farEndY+hookY)*.5f,-.08f,.008f,Math.max(.04f,(float)Math.hypot(farEndX-hookX,farEndY-hookY)*.5f),.008f,0f,(float)Math.toDegrees(Math.atan2(hookY-farEndY,hookX-farEndX))-90f,0xccedfaff);
                boolean hardBite=fishing.phase==FishingRules.Phase.BITE;
                // The float body turns yellow during a bite and red otherwise, with a cap drawn
                // just below.
                part(hookX,hookY,-.06f,.065f,.13f,.065f,0f,(float)Math.sin(time*3f)*7f,hardBite?0xffffcf35:0xffff443a);
                part(hookX,hookY-.085f,-.05f,.071f,.052f,.071f,0f,0f,0xfff9f8dc);
                if(fishing.phase!=FishingRules.Phase.CASTING&&fishing.phase!=FishingRules.Phase.REELING){
                    // During a bite, biteRemaining sets how much of the ring is drawn, so the ring
                    // shrinks as the bite window runs out.
                    drawWaterRing(hookX,hookY-.13f,.22f+(float)Math.sin(time*2f)*.025f,hardBite?0xffffcf35:0x88d8f9ff,hardBite?fishing.biteRemaining():1f);
                }
                // Near the end of a cast (flight > 0.72) a splash ring grows at the landing point.
                if(fishing.phase==FishingRules.Phase.CASTING&&flight>.72f)drawWaterRing(targetX,targetY-.12f,.12f+(flight-.72f)*1.7f,0xccd8f9ff,1f);
            }else{
                // With no line out, a ring marks where the cast would land.
                drawWaterRing(targetX,targetY,.25f,0xcc6fffea,1f);
            }
            // Raft and rod are drawn with depth testing off, so they always cover the water
            // objects behind them.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);drawTexture(raftTex,boatX,boatY,-.03f,raftW,raftH,boatPitch,0f);drawTexture(rodTex,pivotX,tipY,.01f,raftW,raftH,armAngle,0f);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        /**
         * Four fish each swim ±2.6 units on their own sine phase. Rows are spaced 0.28 apart in y,
         * starting at 0.28.
         */
        private void drawSurfaceFish(){
            for(int i=0;i<4;i++){float phase=time*.23f+i*2.1f,x=(float)Math.sin(phase)*2.6f,y=.28f-i*.28f+(float)Math.sin(time*.45f+i)*.12f;drawFishingFish(SURFACE_FISH[i],x,y,-.55f,.18f,(float)Math.sin(time*1.8f+i)*7f);}
        }

        /**
         * Draws a fish with only a roll, no yaw or pitch. The species is passed without a packed
         * motion fraction, so fract(uSpecies*1000) is 0 in COLOR_V.
         */
        private void drawFishingFish(int species,float x,float y,float z,float size,float roll){
            FishSpecies s=FishSpecies.ALL[species];Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x,y,z);Matrix.rotateM(model,0,roll,0,0,1);Matrix.scaleM(model,0,size,size,size);drawMesh(fishMeshes[species],fishCounts[species],s.body,s.accent,species,model,GLES20.GL_TRIANGLES);
        }

        /**
         * Approximates a ring with small sphere beads, at 24 segments for a full circle. Angles
         * always step by 1/24 of a turn, so amount 0.5 gives 12 beads and a half ring. At least
         * one bead is drawn. y is squashed by 0.34 so the ring lies flat in perspective.
         */
        private void drawWaterRing(float x,float y,float radius,int color,float amount){
            int segments=Math.max(1,(int)(24f*Math.max(0f,Math.min(1f,amount))));
            for(int i=0;i<segments;i++){double angle=Math.PI*2*i/24.0;part(x+(float)Math.cos(angle)*radius,y+(float)Math.sin(angle)*radius*.34f,-.09f,.021f,.014f,.009f,0f,0f,color);}
        }

        /**
         * Advances the whole underwater simulation by dt: player physics, camera follow, fish,
         * creatures and sharks, catch handling, particles, combo expiry and the mission guide. In
         * fishing mode only time and the fishing step run.
         */
        private void update(float dt){
            // time keeps counting in fishing mode, so shader animations continue.
            time+=dt;if(surfaceMode){updateFishing(dt);return;}
        // Tilt is eased toward the sensor value. The joystick vector splits into a unit direction
        // and a strength capped at 1. Target speed is 3.15 (4.45 when boosting), scaled by a
        // stroke rhythm of 0.76..1.0. Vertical speed is 92% of that.
        tiltX=ExpeditionRules.approach(tiltX,rawTiltX,4.6f,dt);tiltY=ExpeditionRules.approach(tiltY,rawTiltY,4.6f,dt);float len=(float)Math.hypot(inputX,inputY),top=boost?4.45f:3.15f,nx=len>.001f?inputX/len:0,ny=len>.001f?inputY/len:0,strength=Math.min(1f,len),stroke=.88f+.12f*(float)Math.sin(strokePhase),desiredX=nx*top*strength*stroke,desiredY=ny*top*strength*stroke*.92f;
        // Above the 0.035 dead zone, velocity steers toward the target with per-second change
        // limited by ExpeditionRules.limit. Reversing direction gets 1.28× acceleration. Without
        // input it decays exponentially: at dt 0.016 the factor is exp(-0.022) ≈ 0.978 per frame.
        if(len>.035f){float acceleration=boost?8.4f:6.6f;if(pvx*desiredX<0f)acceleration*=1.28f;pvx+=ExpeditionRules.limit(desiredX-pvx,acceleration)*dt;pvy+=ExpeditionRules.limit(desiredY-pvy,acceleration*.86f)*dt;}else{float brake=(float)Math.exp(-1.38f*dt);pvx*=brake;pvy*=brake;}
        // Adds speed-dependent drag and a faint current, then caps speed at top. Facing flips only
        // when |pvx| > 0.13. Position is clamped to x ±30 and y -5.4..5.2, bouncing back at 18% of
        // the speed. The camera chases a point led by velocity: 0.34 s ahead in x and 0.25 s in y.
        float drag=1f/(1f+.055f*(float)Math.hypot(pvx,pvy)*dt);pvx*=drag;pvy*=drag;pvx+=(float)Math.sin(time*.18f)*.028f*dt;pvy+=(float)Math.cos(time*.13f)*.018f*dt;float speed=(float)Math.hypot(pvx,pvy);if(speed>top){float s=top/speed;pvx*=s;pvy*=s;speed=top;}swimStroke=ExpeditionRules.approach(swimStroke,Math.min(1f,speed/2.7f),5.2f,dt);strokePhase+=(3.8f+6.4f*swimStroke)*dt;bodyLean=ExpeditionRules.approach(bodyLean,pvy/(top+.01f),4.5f,dt);if(Math.abs(pvx)>.13f)facing=pvx<0?-1f:1f;visualFacing=ExpeditionRules.approach(visualFacing,facing,7.4f,dt);px+=pvx*dt;py+=pvy*dt;if(px<-30){px=-30;pvx=Math.abs(pvx)*.18f;}if(px>30){px=30;pvx=-Math.abs(pvx)*.18f;}if(py<-5.4f){py=-5.4f;pvy=Math.abs(pvy)*.18f;}if(py>5.2f){py=5.2f;pvy=-Math.abs(pvy)*.18f;}float leadX=px+pvx*.34f,leadY=py+pvy*.25f;camX+=(leadX-camX)*Math.min(1f,1.85f*dt);camY+=(leadY-camY)*Math.min(1f,1.65f*dt);
        // Catch cues are refreshed before a pending catch is handled, so the button state matches
        // the same frame. Bubbles rise and wobble, and respawn below once they pass camY + 3.5.
        for(Fish f:fish)updateFish(f,dt,speed);for(Creature c:creatures)updateCreature(c,dt);updateCatchCue();if(catchRequested){catchRequested=false;attemptCatch();}for(Shark s:sharks)updateShark(s,dt);for(Bubble b:bubbles){b.y+=b.speed*dt;b.x+=(float)Math.sin(time*b.wobble+b.phase)*.065f*dt;if(b.y>camY+3.5f)b.reset(random,camX,camY);}
        // Motes drift against the swimmer's velocity, more for higher z, so motion reads as travel
        // through the water. Any mote leaving the ±6.4 × ±3.8 box around the camera is respawned
        // inside it.
        for(Mote m:motes){m.x+=(float)Math.sin(time*m.wobble+m.phase)*.055f*dt-pvx*.045f*(.35f+m.z/7f)*dt;m.y+=(m.speed+(float)Math.cos(time*m.wobble*.73f+m.phase)*.040f-pvy*.032f)*dt;if(m.x<camX-6.4f||m.x>camX+6.4f||m.y<camY-3.8f||m.y>camY+3.8f)m.reset(random,camX,camY);}
        // Sediment moves the same way, with nearness-scaled counter-drift, and is respawned
        // outside a ±6.5 × ±3.9 box.
        for(Sediment s:sediments){float nearness=(s.z+.5f)/7.4f;s.x+=((float)Math.sin(time*s.wobble+s.phase)*s.drift-pvx*(.045f+.105f*nearness))*dt;s.y+=(s.rise+(float)Math.cos(time*s.wobble*.61f+s.phase)*s.drift*.7f-pvy*(.03f+.07f*nearness))*dt;if(s.x<camX-6.5f||s.x>camX+6.5f||s.y<camY-3.9f||s.y>camY+3.9f)s.reset(random,camX,camY);}
        // Above speed 0.45, the chance per frame of a trail bubble is dt × (8 + 4 × speed): at
        // speed 2 and dt 0.016 that is about 0.26. An existing bubble is moved just behind the
        // swimmer rather than allocating a new one.
        if(speed>.45f&&random.nextFloat()<dt*(8f+speed*4f)){Bubble b=bubbles.get(random.nextInt(bubbles.size()));b.x=px-facing*(1.1f+random.nextFloat()*.32f);b.y=py-.22f+(random.nextFloat()-.5f)*.25f;b.z=.15f+random.nextFloat()*1.1f;b.speed=.55f+random.nextFloat()*.75f;}
        // The combo resets after its 12 s window. Every 0.25 s the nearest fish of the mission
        // species (by raw, unprojected distance, skipping cooldowns) updates the map state and the
        // on-screen guide. With no such fish, neither is updated.
        if(combo>0&&time>comboUntil)combo=0;if(time>guideAt){guideAt=time+.25f;Fish best=null;float bd=Float.MAX_VALUE;for(Fish f:fish)if(f.species==missionSpecies&&!f.cooldown){float d=(float)Math.hypot(f.x-px,f.y-py);if(d<bd){bd=d;best=f;}}if(best!=null){float dx=best.x-px,dy=best.y-py;String name=FishSpecies.ALL[missionSpecies].russian,zone=ExpeditionRules.zone(px),dir=ExpeditionRules.direction(dx,dy);mapState=new float[]{px,py,best.x,best.y};activity.runOnUiThread(()->activity.updateGuide(name,zone,dir,combo));}}
        }

        /**
         * Runs one fish's step: sighting progress, wandering, schooling with its own species,
         * fleeing the swimmer, soft and hard bounds, then integration and animation values.
         */
        private void updateFish(Fish f,float dt,float playerSpeed){
        // Sighting uses the projected screen position, and the threshold grows with depth from
        // 0.88 to 1.0. Observation counts only while the swimmer is slower than 1.32 and not
        // boosting.
        float viewerX=projectedRelative(f.x,camX,f.z),viewerY=projectedRelative(f.y,camY,f.z);float dx=px-viewerX,dy=py-viewerY,d=(float)Math.hypot(dx,dy);float detection=(.88f+f.depth*.12f);boolean visible=canObserve(px,py,f.x,f.y,f.z,camX,camY,detection),quietEnough=playerSpeed<1.32f&&!boost;
        // rate is the seconds needed to fill observe from 0 to 1: 1.15 for a common mission fish,
        // 1.75 for a rare one, 1.9 and 2.8 for others. The touch sound plays on entering sight, at
        // most once per 0.85 s across all fish. Boosting in sight scares the fish and drains
        // observe at 1.8 per second.
        float observationRate=f.species==missionSpecies?(isRare(f.species)?1.75f:1.15f):(isRare(f.species)?2.8f:1.9f);f.observe=observationStep(f.observe,dt,observationRate,visible,quietEnough);if(visible&&!f.touching){f.touching=true;if(time-lastTouch>.85f){lastTouch=time;activity.runOnUiThread(activity::playFishTouch);}}else if(!visible)f.touching=false;if(visible&&boost){f.scared=Math.max(f.scared,1.25f);f.observe=Math.max(0f,f.observe-1.8f*dt);}
        // Every 2.5..8 s a new wander bias is drawn, with a 16% chance to reverse, allowed only
        // within x ±18.
        float dxL=px-f.x,dyL=py-f.y,dL=(float)Math.hypot(dxL,dyL);f.decision-=dt;if(f.decision<=0){f.decision=2.5f+random.nextFloat()*5.5f;f.wander=(random.nextFloat()-.5f)*.65f;if(random.nextFloat()<.16f&&f.x>-18&&f.x<18)f.dir=-f.dir;}
        // Flocks with same-species fish within 3.5 units (3.5² = 12.25). It matches their average
        // velocity (0.32) and drifts to their centre (0.075). Within about 1.16 units (1.35
        // squared) it is pushed apart by offset / squared distance, with the squared distance
        // floored at 0.16.
        float vx=f.dir*f.speed,vy=(float)Math.sin(time*f.rhythm+f.phase)*.16f+f.wander*.32f;int count=0;float cx=0,cy=0,ax=0,ay=0,sx=0,sy=0;Iterator<Fish>it=fish.iterator();while(it.hasNext()){Fish o=it.next();if(o==f||o.species!=f.species)continue;float ox=o.x-f.x,oy=o.y-f.y,dd=ox*ox+oy*oy;if(dd<12.25f){count++;cx+=o.x;cy+=o.y;ax+=o.vx;ay+=o.vy;if(dd<1.35f){sx-=ox/Math.max(.16f,dd);sy-=oy/Math.max(.16f,dd);}}}if(count>0){vx+=(ax/count-f.vx)*.32f+(cx/count-f.x)*.075f+sx*.48f;vy+=(ay/count-f.vy)*.32f+(cy/count-f.y)*.075f+sy*.48f;}
        // Danger ramps over distances 0.8..3.8 from the swimmer, at 1.45 while boosting, or
        // growing with swimmer speed above 1.4. Danger above 0.52 sets scared, and each scared
        // second adds a further push away.
        float danger=ExpeditionRules.smoothRange(dL,.8f,3.8f)*(boost?1.45f:Math.max(0f,playerSpeed-1.4f)*.45f);if(danger>0){vx-=dxL/Math.max(.12f,dL)*danger*2.25f;vy-=dyL/Math.max(.12f,dL)*danger*1.65f;if(danger>.52f)f.scared=Math.max(f.scared,.35f+danger*.7f);}if(f.scared>0){f.scared=Math.max(0,f.scared-dt);vx-=dxL/Math.max(.12f,dL)*1.6f;vy-=dyL/Math.max(.12f,dL)*1.15f;}
        // Soft walls at x ±20 and y ±4.7 push back before the hard clamps below.
        if(f.x>20)vx-=2.2f;if(f.x<-20)vx+=2.2f;if(f.y>4.7f)vy-=1.5f;if(f.y<-4.7f)vy+=1.5f;
        // Velocity change per second is limited (2.4 and 1.8), multiplied by 2.75 instead of 1.05
        // while scared. Speed caps at 1.35× cruise speed, or 2.25× when scared. x is clamped to
        // ±22 with dir turned inward, and y to ±5.35 with a 45% bounce. motion is current speed
        // over cruise speed, capped at 1.8. The cooldown clears when cool reaches 0.
        float agility=1.05f+(f.scared>0?1.7f:0f);f.vx+=ExpeditionRules.limit(vx-f.vx,2.4f)*agility*dt;f.vy+=ExpeditionRules.limit(vy-f.vy,1.8f)*agility*dt;float top=f.speed*(f.scared>0?2.25f:1.35f),current=(float)Math.hypot(f.vx,f.vy);if(current>top){float s=top/current;f.vx*=s;f.vy*=s;}f.x+=f.vx*dt;f.y+=f.vy*dt;if(f.x>22){f.x=22;f.dir=-1;}if(f.x<-22){f.x=-22;f.dir=1;}if(f.y>5.35f){f.y=5.35f;f.vy=-Math.abs(f.vy)*.45f;}if(f.y<-5.35f){f.y=-5.35f;f.vy=Math.abs(f.vy)*.45f;}float target=f.vx<0?180:0;f.yaw=ExpeditionRules.approach(f.yaw,target,3.4f+(f.scared>0?2.2f:0f),dt);f.motion=ExpeditionRules.approach(f.motion,Math.min(1.8f,current/Math.max(.15f,f.speed)),3.5f,dt);if(f.cooldown){f.cool-=dt;if(f.cool<=0){f.cooldown=false;f.cool=0;}}}

        /**
         * Puts the fish on an 18 s cooldown and scares it away. A catch within 12 s of the
         * previous one raises combo up to 5, otherwise combo restarts at 1.
         */
        private void collect(Fish f){f.cooldown=true;f.cool=18f;f.observe=0f;f.scared=1.7f;boolean mission=f.species==missionSpecies,newDiscovery=!discovered[f.species];if(time<comboUntil)combo=Math.min(5,combo+1);else combo=1;comboUntil=time+12f;
        // ExpeditionRules.reward gets four flags: new discovery, mission species, calm approach
        // (speed < 1.5 and no boost), and a species different from the previous catch.
        double speed=Math.hypot(pvx,pvy);int reward=ExpeditionRules.reward(newDiscovery,mission,speed<1.5&&!boost,f.species!=lastCollected,combo);lastCollected=f.species;if(!discovered[f.species])discovered[f.species]=true;
        // Bubbles 0..13 are moved to the fish as a burst, overwriting whatever those bubbles were
        // doing.
        for(int i=0;i<14;i++){Bubble b=bubbles.get(i);b.x=f.x+(random.nextFloat()-.5f)*.7f;b.y=f.y+(random.nextFloat()-.5f)*.5f;b.z=f.z;b.speed=.6f+random.nextFloat()*.6f;}score+=reward;int sp=f.species;prefs.edit().putBoolean("fish_"+sp,true).putInt("score",score).apply();
        // Only underwater catches count toward missionWins, and a new mission is picked right
        // away.
        if(mission){missionWins++;prefs.edit().putInt("missions",missionWins).apply();selectMission();}
        final int comboFinal=combo;activity.runOnUiThread(()->{activity.updateScore(score,count());activity.playDiscoverySound();if(activity.autoCardsEnabled())activity.showFish(FishSpecies.ALL[sp],sp,(newDiscovery?"НОВОЕ ОТКРЫТИЕ":"ВСТРЕЧА С РЫБКОЙ")+" · +"+reward+(mission?" · ЗАДАНИЕ ВЫПОЛНЕНО":""));else activity.showGameMessage("Рыбка поймана +"+reward+" · серия ×"+comboFinal);});}

        /**
         * Rare species take longer to observe in updateFish.
         */
        private boolean isRare(int species) {
            return species == 8 || species == 10 || species == 11;
        }

        /**
         * While species remain undiscovered, picks the nearest available fish of any undiscovered
         * species. Once all are found, it picks the nearest whose species differs from the
         * previous catch. If nothing qualifies (for example all candidates cooling down), the
         * mission advances cyclically to the next species index.
         */
        private void selectMission(){boolean novel=count()<discovered.length;Fish best=null;float distance=Float.MAX_VALUE;for(Fish f:fish)if(!f.cooldown&&(novel?!discovered[f.species]:f.species!=lastCollected)){float d=(float)Math.hypot(f.x-px,f.y-py);if(d<distance){distance=d;best=f;}}missionSpecies=best==null?(missionSpecies+1)%FishSpecies.ALL.length:best.species;}

        /**
         * 14 rocks spaced 3.55 apart from x -23 with small jitter, flattened spheres culled beyond
         * 10 units from the camera. Rotation (i × 23) % 47 varies the yaw between 0 and 46°.
         */
        private void drawReef(){for(int i=0;i<14;i++){float x=-23+i*3.55f+(float)Math.sin(i*4.7f)*.55f;if(Math.abs(x-camX)>10)continue;float y=-5.72f+(float)Math.sin(i*2.3f)*.08f,z=-4.05f+(i%3)*.13f,s=.32f+(float)Math.abs(Math.sin(i*1.7f))*.38f;Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x,y,z);Matrix.rotateM(model,0,i*23%47,0,1,0);Matrix.scaleM(model,0,s,.16f+(i%3)*.10f,.28f+(i%2)*.07f);int c=i%2==0?0xff173f4b:0xff244f58;drawMesh(sphere,sphereCount,c,c,-1,model,GLES20.GL_TRIANGLES);
        // Rocks with i % 4 == 1 (indices 1, 5, 9, 13) get two thin stalks that sway ±2.2° over
        // time.
        if(i%4==1)for(int j=0;j<2;j++){float h=.28f+j*.13f;Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x+(j==0?-.12f:.14f),y+h*.55f,z+.08f);Matrix.rotateM(model,0,(j==0?-18:24)+(float)Math.sin(time*.7f+i)*2.2f,0,0,1);Matrix.scaleM(model,0,.035f,h,.035f);drawMesh(sphere,sphereCount,i%3==0?0xffa75f78:0xff498e87,i%3==0?0xffa75f78:0xff498e87,-1,model,GLES20.GL_TRIANGLES);}}}

        /**
         * For fish below y -2 and within 9 of the camera, draws a flattened dark ellipsoid on the
         * floor at y -5.5. Species -2 makes COLOR_F output a shadow whose alpha follows normal.z.
         * Depth writes are off so shadows overlap without cutting each other.
         */
        private void drawSeabedShadows(){GLES20.glDepthMask(false);for(Fish f:fish){if(Math.abs(f.x-camX)<9&&f.y<-2){Matrix.setIdentityM(model,0);Matrix.translateM(model,0,f.x,-5.5f,f.z-.10f);Matrix.scaleM(model,0,.42f,.050f,.16f);drawMesh(sphere,sphereCount,0x40032236,0x40032236,-2,model,GLES20.GL_TRIANGLES);}}GLES20.glDepthMask(true);}

        /**
         * Draws the lagoon panorama, then blends in the bay panorama west of x -17 and the cave
         * panorama east of x 17. All three share one plane and tilt offset, so they line up.
         */
        private void drawHabitatBackground(float w,float h) {
            float x = camX - tiltX * 1.18f;
            float y = camY - tiltY * .86f;
            float z = -8f;
            drawTexture(bgTex, x, y, z, w, h, 0f, 1.18f);
            // caveStrength reuses the same ramp on -camX, which mirrors it for the eastern side.
            float bayStrength = ExpeditionRules.smoothRange(camX, -22f, -17f);
            float caveStrength = ExpeditionRules.smoothRange(-camX, -22f, -17f);
            // Панорамы бухты и пещер проступают поверх лагуны; uEffect выше 2 задаёт их прозрачность.
            if (camX < -17f) drawTexture(bayTex, x, y, z, w, h, 0f, 2f + bayStrength);
            // uEffect 2 + strength puts TEX_F in overlay mode with alpha = strength.
            if (camX > 17f) drawTexture(caveTex, x, y, z, w, h, 0f, 2f + caveStrength);
        }

        /**
         * Distant silhouettes: 30 flat triangles rotated 90° to point up, 2.08 apart from x -30,
         * with heights 0.75..3.3. After them come 54 small specks. Each index gets a slightly
         * different tilt factor, so layers separate under tilt. Items beyond 15 or 14 units from
         * the camera are skipped.
         */
        private void drawDistantReef(){for(int i=0;i<30;i++){float x=-30+i*2.08f;if(Math.abs(x-camX)>15)continue;float h=.75f+(float)Math.abs(Math.sin(i*2.17f))*2.55f;Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x-tiltX*(.28f+.05f*(i%4)),-5.15f+.34f*h-tiltY*(.16f+.04f*(i%3)),-6.75f+(i%5)*.18f);Matrix.rotateM(model,0,90+(i%3-1)*9,0,0,1);Matrix.scaleM(model,0,h,.42f+(i%4)*.13f,.65f);int c=i%3==0?0x99133f55:(i%3==1?0x881d5262:0x77286a72);drawMesh(reefTriangle,3,c,c,-1,model,GLES20.GL_TRIANGLES);}for(int i=0;i<54;i++){float x=-28+(i*2.11f)%56f,y=-2.8f+(float)Math.sin(i*1.91f)*1.95f;if(Math.abs(x-camX)>14)continue;Matrix.setIdentityM(model,0);Matrix.translateM(model,0,x-tiltX*(.18f+.04f*(i%5)),y-tiltY*(.11f+.025f*(i%4)),-5.55f-(i%4)*.24f);Matrix.scaleM(model,0,.052f+(i%5)*.014f,.020f,.017f);drawMesh(sphere,sphereCount,0x884f91a1,0x884f91a1,-1,model,GLES20.GL_TRIANGLES);}}
    }

    /**
     * The renderer is also touched directly from the UI thread, but only through volatile setters
     * or queueEvent.
     */
    private final Scene renderer;
    private final SensorManager sensors;
    private final Sensor motionSensor;
    /**
     * Low-pass filtered tilt in units of g, each axis within ±0.52.
     */
    private float sensorX, sensorY;
    private boolean sensorActive;
    /**
     * Pointer ids of the joystick finger and the boost finger. -1 means none.
     */
    private int primary = -1, secondary = -1;
    /**
     * Screen position where the joystick finger went down. Drag offsets are measured from here.
     */
    private float originX, originY;

    /**
     * Uses projectedCoordinate, which scales about the world origin rather than the camera, and
     * compares the result with threshold.
     */
    static boolean canCollect(float px, float py, float fx, float fy, float closeness, float threshold) {
        return Math.hypot(px - projectedCoordinate(fx, closeness), py - projectedCoordinate(fy, closeness)) < threshold;
    }

    /**
     * The fish catch radius in hand-distance units.
     */
    static boolean catchableDistance(float distance) { return distance < 1.08f; }

    private float clamp(float value) { return Math.max(-1f, Math.min(1f, value)); }

    /**
     * Returns the vector's length capped at limit, not a clamped vector.
     */
    static float clampMagnitude(float x, float y, float limit) { return Math.min((float) Math.hypot(x, y), limit); }

    /**
     * Worked example: camX 9.5 gives (11.5 / 23) × 0.58 = 0.29. Values at or below -2 give 0, and
     * from 21 on the result stays at 0.58.
     */
    static float depthDarkness(float cameraX) { return Math.max(0f, Math.min(.58f, (cameraX + 2f) / 23f * .58f)); }

    /**
     * Measures reach from a point 1.25 units ahead in the facing direction and 0.05 above the
     * actor. The result is the smaller of that distance and 70% of the direct distance, so targets
     * close behind still count. Example: a target 1.0 behind gives 2.25 from the reach point but
     * 0.70 direct, so 0.70, which is within the 1.08 catch radius.
     */
    static float handCatchDistance(float actorX, float actorY, float pointDirection, float targetX, float targetY) {
        float reachCenterX = actorX + pointDirection * 1.25f;
        float reachCenterY = actorY + .05f;
        float directDistance = (float) Math.hypot(actorX - targetX, actorY - targetY);
        return Math.min((float) Math.hypot(reachCenterX - targetX, reachCenterY - targetY), directDistance * .70f);
    }

    /**
     * Visible and quiet: progress rises by dt / rate, capped at 1. Otherwise it falls by 1.35 per
     * second while seen and 0.42 per second while unseen, floored at 0.
     */
    static float observationStep(float current, float dt, float rate, boolean visible, boolean quietEnough) {
        return visible && quietEnough ? Math.min(1f, current + dt / rate) : Math.max(0f, current - dt * (visible ? 1.35f : .42f));
    }

    /**
     * Example: closeness -1 scales by 8.25 / 9.2 ≈ 0.897. At closeness -0.05 (the swimmer's depth)
     * the factor is exactly 1.
     */
    static float projectedCoordinate(float scenePosition, float closeness) {
        // Перспективный масштаб: чем ближе предмет к камере, тем сильнее он смещается на экране.
        return scenePosition * 8.25f / (8.2f - closeness);
    }

    /**
     * Same scaling as projectedCoordinate, but about the camera position, which maps a point at
     * depth closeness into the swimmer's plane as seen from the camera.
     */
    static float projectedRelative(float scenePosition, float cameraPosition, float closeness) {
        return cameraPosition + (scenePosition - cameraPosition) * 8.25f / (8.2f - closeness);
    }

    /**
     * True when the fish, projected into the swimmer's plane, lies within threshold of the player.
     */
    static boolean canObserve(float playerX, float playerY, float fishX, float fishY,
                              float fishCloseness, float cameraX, float cameraY, float threshold) {
        float screenX = projectedRelative(fishX, cameraX, fishCloseness);
        float screenY = projectedRelative(fishY, cameraY, fishCloseness);
        return Math.hypot(playerX - screenX, playerY - screenY) < threshold;
    }

    /**
     * reqGlEsVersion stores the major version in the high 16 bits, so 0x20000 means OpenGL ES 2.0.
     * A null configuration counts as unsupported.
     */
    static boolean supported(Context c) {
        ConfigurationInfo info = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x00020000;
    }

    /**
     * Sets up an ES 2 context and starts continuous rendering. setRenderer must follow the EGL
     * settings, and the renderer is built before it so its state exists when the GL thread starts.
     */
    LagoonView(MainActivity activity) {
        super(activity);
        setEGLContextClientVersion(2);
        // 8 bits each for RGBA, a 24-bit depth buffer and no stencil.
        setEGLConfigChooser(8,8,8,8,24,0);
        renderer = new Scene(activity);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Asks to keep the GL context across pause, so textures and programs can survive without
        // onSurfaceCreated rebuilding them.
        setPreserveEGLContextOnPause(true);
        setKeepScreenOn(true);
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The gravity sensor is preferred. The accelerometer is the fallback, and motionSensor is
        // null if there is neither or no sensor service.
        Sensor gravity = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        motionSensor = gravity != null ? gravity : (sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        startMotion();
        setContentDescription("Трёхмерная морская лагуна. Проведите пальцем в любом направлении и слегка наклоняйте устройство.");
    }

    /**
     * The change is queued onto the GL thread, so score is modified on the same thread as every
     * other score update.
     */
    void addQuizReward() {
        // The score is saved before the UI refresh is posted.
        queueEvent(() -> {
            renderer.score += 100;
            renderer.prefs.edit().putInt("score", renderer.score).apply();
            renderer.activity.runOnUiThread(() -> renderer.activity.updateScore(renderer.score, renderer.count()));
        });
    }

    /**
     * Checking and switching happen together inside one queued event, so no frame runs between the
     * check and the switch.
     */
    void toggleSurfaceMode() {
        queueEvent(() -> {
            if (renderer.isFishing()) renderer.leaveFishingMode();
            else renderer.enterFishingMode();
        });
    }

    void travelToZone(int zone) { queueEvent(() -> renderer.travelToZone(zone)); }

    /**
     * A copy of the current array. mapState is replaced rather than mutated, so this returns one
     * consistent snapshot.
     */
    float[] mapSnapshot() { return renderer.mapState.clone(); }

    /**
     * Only sets a flag. The next update, or the fishing step, consumes it.
     */
    void catchNearest() { renderer.requestCatch(); }

    /**
     * Stops simulation, the screen-on flag, sensors and GL rendering together.
     */
    void stop() { renderer.paused = true; setKeepScreenOn(false); stopMotion(); onPause(); }

    /**
     * Toggles pause, and clears pointers, joystick, boost and a pending catch, so nothing carries
     * over.
     */
    void setPaused(boolean paused) {
        // Unpausing when already unpaused still tries to re-register the sensor. startMotion does
        // nothing if it is already active.
        if (renderer.paused == paused) { if (!paused) startMotion(); return; }
        // Dropping both pointer ids means a finger held across pause is ignored until it is lifted
        // and pressed again.
        primary = secondary = -1;
        renderer.input(0, 0); renderer.boost(false); renderer.catchRequested = false; renderer.paused = paused;
        if (paused) { stopMotion(); onPause(); } else { startMotion(); onResume(); }
    }

    boolean isDiscovered(int species){return renderer.discovered[species];}
    int discoveredCount(){return renderer.count();}

    /**
     * Two modes. While fishing, the first finger aims the rod (and later fingers are ignored).
     * Underwater, the first finger is a virtual joystick anchored where it touched down and a
     * second finger holds boost. Every event is consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex(), id = e.getPointerId(index);
        // isFishing reads the volatile surfaceMode, so touches switch mode on the next event after
        // the GL thread flips it.
        if (renderer.isFishing()) {
            if (action == MotionEvent.ACTION_CANCEL) {
                primary = secondary = -1; renderer.input(0, 0); return true;
            }
            // primary < 0 means only the first finger down takes control of the rod.
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && primary < 0) {
                primary = id; originX = e.getX(index); originY = e.getY(index);
                renderer.aimFishing(e.getX(index), e.getY(index), getWidth(), getHeight());
            } else if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < e.getPointerCount(); i++) if (e.getPointerId(i) == primary) {
                    float x = e.getX(i), y = e.getY(i);
                    renderer.aimFishing(x, y, getWidth(), getHeight());
                    // The drag range is 24% of the shorter side, at least 100 px. A drag of that
                    // length gives input magnitude 1.
                    float fishingRange = Math.max(100f, Math.min(getWidth(), getHeight()) * .24f);
                    renderer.input((x - originX) / fishingRange, (y - originY) / fishingRange);
                }
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && id == primary) {
                primary = -1; renderer.input(0, 0); return true;
            }
            return true;
        }
        // A cancel resets every finger and boost at once.
        if (action == MotionEvent.ACTION_CANCEL) { primary = secondary = -1; renderer.input(0,0); renderer.boost(false); return true; }
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
            // A new joystick finger starts at zero input, so nothing moves until it drags. A
            // second finger while the first is down turns on boost.
            if (primary < 0) { primary = id; originX = e.getX(index); originY = e.getY(index); renderer.input(0,0); }
            else if (secondary < 0) { secondary = id; renderer.boost(true); }
        } else if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); i++) if (e.getPointerId(i) == primary) {
                // Drag is measured against 22% of the shorter side (at least 90 px). On a 1080
                // px-wide portrait screen that is about 238 px per unit of input.
                float range = Math.max(90f, Math.min(getWidth(), getHeight()) * .22f), rawX = (e.getX(i) - originX) / range, rawY = (e.getY(i) - originY) / range;
                // inputScale shapes the response from the raw drag offsets.
                float curved = ExpeditionRules.inputScale(rawX, rawY);
                // Each axis within ±0.035 is zeroed separately, which makes pure horizontal or
                // vertical swims easy.
                renderer.input(Math.abs(rawX) < .035f ? 0f : rawX * curved, Math.abs(rawY) < .035f ? 0f : rawY * curved);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            if (id == primary) { primary = -1; renderer.input(0, 0); }
            if (id == secondary) { secondary = -1; renderer.boost(false); }
            // Reporting a click on the final lift keeps accessibility click handling working.
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    /**
     * Calls the superclass so accessibility events still fire.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * sensorActive records whether registration succeeded. That keeps the listener from
     * registering twice, and lets stopMotion skip unregistering when it never did.
     */
    private void startMotion() {
        if (!sensorActive && sensors != null && motionSensor != null) {
            sensorActive = sensors.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters only if registration had succeeded.
     */
    private void stopMotion() { if (sensorActive && sensors != null) { sensors.unregisterListener(this); sensorActive = false; } }

    /**
     * Turns a gravity or accelerometer reading into screen-aligned tilt. The readings are divided
     * by standard gravity, clamped to ±0.52 and low-pass filtered before reaching the renderer.
     */
    @Override public void onSensorChanged(SensorEvent event) {
        // At least x and y readings are needed.
        if (event.values.length < 2) return;
        // Division by GRAVITY_EARTH makes the values fractions of g, so a device lying flat reads
        // about 0 on both axes.
        float sx = event.values[0] / SensorManager.GRAVITY_EARTH, sy = event.values[1] / SensorManager.GRAVITY_EARTH;
        // Without a display, natural orientation is assumed.
        int rotation = getDisplay() == null ? Surface.ROTATION_0 : getDisplay().getRotation();
        // Оси датчика приводятся к текущей ориентации экрана.
        float ax = sx, ay = sy;
        // Each rotation swaps or negates the axes so tilt follows the screen's own x and y. In
        // natural orientation only x is inverted.
        if (rotation == Surface.ROTATION_90) { ax = -sy; ay = -sx; }
        else if (rotation == Surface.ROTATION_270) { ax = sy; ay = sx; }
        else if (rotation == Surface.ROTATION_180) { ay = -sy; }
        else { ax = -sx; }
        // Each event moves the filtered value 12% toward the clamped reading. A jump from 0 to
        // 0.52 first gives about 0.062, and the renderer smooths it again.
        sensorX += (Math.max(-.52f, Math.min(.52f, ax)) - sensorX) * .12f;
        sensorY += (Math.max(-.52f, Math.min(.52f, ay)) - sensorY) * .12f;
        // Passed as plain volatile writes. The GL thread eases tiltX and tiltY toward them.
        renderer.tilt(sensorX, sensorY);
    }

    /**
     * Accuracy changes are not used.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
