// Stand-in (stubs/), not part of the game: the phone under Robolectric.
package com.lorrotor.lagoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone under Robolectric, not part of the game: a 640x360 screen, OpenGL ES 2.0,
 * a gravity sensor, a media decoder that gives MediaPlayer the real length of each raw WAV
 * (DeviceSoundPool and DeviceAudioTrack do the rest of the sound), and the GPU and display: it
 * drives the LagoonView's own Renderer on the view's GL thread, onSurfaceCreated and
 * onSurfaceChanged once, then onDrawFrame at a steady 30 frames a second in real time, idling the
 * main looper between frames.
 */
public final class Device {
    static final long FRAME_NANOS = 1_000_000_000L / 30;

    private Device() { }

    /** The phone's screen, its OpenGL ES version and its media decoder. */
    public static void install() throws Exception {
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-mdpi");
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x00020000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(wavMillis(app, id), 0));
        }
    }

    /** Length of a PCM WAV file from its header: data bytes over bytes per second. */
    static int wavMillis(Context context, int id) throws Exception {
        try (InputStream in = context.getResources().openRawResource(id)) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[44];
            data.readFully(header);
            long byteRate = (header[28] & 255) | (header[29] & 255) << 8 | (header[30] & 255) << 16 | (long) (header[31] & 255) << 24;
            long bytes = (header[40] & 255) | (header[41] & 255) << 8 | (header[42] & 255) << 16 | (long) (header[43] & 255) << 24;
            return (int) (bytes * 1000 / byteRate);
        }
    }

    /** Starts MainActivity the way the launcher does and brings up its GL surface. */
    public static ActivityController<MainActivity> launch() throws Exception {
        install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LagoonView view = lagoon(controller.get());
        GLSurfaceView.Renderer renderer = renderer(view);
        onGlThread(view, () -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
        return controller;
    }

    /** Draws count frames in real time, running what they post to the main thread after each. */
    public static void frames(MainActivity activity, int count) throws Exception {
        LagoonView view = lagoon(activity);
        GLSurfaceView.Renderer renderer = renderer(view);
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            onGlThread(view, () -> renderer.onDrawFrame(null));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(FRAME_NANOS));
            long rest = FRAME_NANOS - (System.nanoTime() - start);
            if (rest > 0) TimeUnit.NANOSECONDS.sleep(rest);
        }
    }

    public static void seconds(MainActivity activity, double seconds) throws Exception {
        frames(activity, (int) Math.ceil(seconds * 1_000_000_000L / FRAME_NANOS));
    }

    static LagoonView lagoon(MainActivity activity) {
        View found = find(activity.getWindow().getDecorView());
        if (found == null) throw new IllegalStateException("No LagoonView on screen");
        return (LagoonView) found;
    }

    private static View find(View view) {
        if (view instanceof LagoonView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static GLSurfaceView.Renderer renderer(GLSurfaceView view) throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    /** Runs work on the view's GL thread and waits for it; what it throws is thrown here. */
    private static void onGlThread(GLSurfaceView view, Runnable work) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        view.queueEvent(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread did not answer");
        if (failure[0] != null) throw new IllegalStateException("GL thread failed", failure[0]);
    }
}
