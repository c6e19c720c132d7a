/*
 * Plays two looping background layers, an underwater bed and a surface sea, and cross-fades
 * between them with AmbientMix. It also plays a SoundPool touch effect and a chord chime
 * synthesized into a static AudioTrack. start loads resources lazily and starts both loops.
 * setSurface posts the fade runnable on the main looper to ease the blend, and setNarrating lowers
 * both layers. pause stops the fade and the chime but keeps the players loaded, while release
 * frees them. Every method that changes shared state holds the instance lock, and the main-thread
 * callbacks take the same lock.
 */
package com.lorrotor.lagoon;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

/** Underwater ambience and UI chime. */
final class AmbientAudio {
    private static final int RATE = 44100;
    private final Context context;
    /**
     * A fixed seed makes the series of touch pitch variations repeat identically for each new
     * instance.
     */
    private final Random random = new Random(27022016L);
    private final Handler mixer = new Handler(Looper.getMainLooper());
    private MediaPlayer ambient;
    private MediaPlayer sea;
    private SoundPool pool;
    private int touch;
    /**
     * Written by the SoundPool load listener and read by playFishTouch without the lock. It
     * becomes true only when the current touch sample loads successfully.
     */
    private volatile boolean touchReady;
    private boolean active;
    private float blend;
    private boolean surface;
    private boolean narrating;
    private AudioTrack chime;

    /**
     * Each tick moves blend one AmbientMix.step toward the surface target and reposts after 40 ms.
     * It stops once blend equals exactly 0 or 1, which step's clamping reaches, so a full
     * cross-fade takes about 25 ticks, roughly one second.
     */
    private final Runnable fade = new Runnable() {
        @Override
        public void run() {
            synchronized (AmbientAudio.this) {
                if (active) {
                    blend = AmbientMix.step(blend, surface);
                    applyVolumes();
                    if (blend != (surface ? 1f : 0f)) mixer.postDelayed(this, 40);
                }
            }
        }
    };

    AmbientAudio(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized boolean start() {
        ensureLoaded();
        if (ambient == null || sea == null) return false;
        try {
            // Cancel any pending fade tick before snapping blend, so a stale tick cannot step away
            // from the snapped value.
            mixer.removeCallbacks(fade);
            blend = surface ? 1f : 0f;
            ambient.setLooping(true);
            sea.setLooping(true);
            applyVolumes();
            ambient.start();
            sea.start();
            if (pool != null) pool.autoResume();
            // Both loops must report playing. If not, active stays false, which keeps the fade and
            // playDiscovery idle.
            active = ambient.isPlaying() && sea.isPlaying();
            return active;
        } catch (IllegalStateException e) {
            pause();
            return false;
        }
    }

    synchronized void setSurface(boolean value) {
        surface = value;
        mixer.removeCallbacks(fade);
        // While playing, the change is eased by the fade runnable. Otherwise blend jumps straight
        // to its end value.
        if (active) mixer.post(fade);
        else {
            blend = surface ? 1f : 0f;
            applyVolumes();
        }
    }

    synchronized void setNarrating(boolean value) {
        narrating = value;
        applyVolumes();
    }

    private void applyVolumes() {
        setVolume(ambient, AmbientMix.gain(blend, false, narrating));
        setVolume(sea, AmbientMix.gain(blend, true, narrating));
    }

    private static void setVolume(MediaPlayer player, float volume) {
        if (player == null) return;
        try {
            player.setVolume(volume, volume);
        } catch (IllegalStateException ignored) {
        }
    }

    private static void pausePlayer(MediaPlayer player) {
        try {
            if (player != null && player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * The players and pool stay loaded so a later start can resume them. Only release frees them,
     * and after that start recreates them through ensureLoaded.
     */
    synchronized void pause() {
        active = false;
        mixer.removeCallbacks(fade);
        if (pool != null) pool.autoPause();
        if (chime != null) {
            try { chime.stop(); } catch (IllegalStateException ignored) { }
            chime.release();
            chime = null;
        }
        pausePlayer(ambient);
        pausePlayer(sea);
    }

    synchronized void release() {
        pause();
        if (pool != null) { pool.release(); pool = null; }
        if (ambient != null) { ambient.release(); ambient = null; }
        if (sea != null) { sea.release(); sea = null; }
    }

    void playFishTouch() {
        if (!active || pool == null || !touchReady) return;
        // The playback rate is random in [0.95, 1.05), so repeated touches vary slightly in pitch.
        float rate = 0.95f + random.nextFloat() * 0.10f;
        pool.play(touch, 0.72f, 0.72f, 1, 0, rate);
    }

    synchronized void playDiscovery() {
        if (!active) return;
        playFishTouch();
        if (chime != null) { try { chime.stop(); } catch (IllegalStateException ignored) { } chime.release(); chime = null; }
        // 600 ms at 44100 Hz gives 26460 frames. The array holds two interleaved shorts per frame
        // (left, right), 52920 in all, and the buffer size passed below is in bytes, 105840.
        int frames = RATE * 600 / 1000;
        short[] pcm = new short[frames * 2];
        for (int i = 0; i < frames; i++) {
            double t = i / (double) RATE;
            // A half-sine window over the whole duration makes the tone start and end at zero, and
            // it is multiplied by an exponential decay.
            double envelope = Math.sin(Math.PI * i / frames) * Math.exp(-t * 2.2);
            double value = Math.sin(2 * Math.PI * 523.25 * t)
                    + 0.72 * Math.sin(2 * Math.PI * 659.25 * t)
                    + 0.55 * Math.sin(2 * Math.PI * 783.99 * t);
            // The three partials sum to at most 2.27 in magnitude, so the scaled peak stays near
            // 7945, inside the 16-bit range.
            short sample = sample(value * envelope * 3500);
            pcm[i * 2] = sample;
            pcm[i * 2 + 1] = sample;
        }
        AudioTrack out = new AudioTrack(attributes(AudioAttributes.USAGE_GAME),
                format(), pcm.length * 2, AudioTrack.MODE_STATIC,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        // A static track must be waiting for data and must accept the whole buffer, or it is
        // released unused.
        if (out.getState() != AudioTrack.STATE_NO_STATIC_DATA
                || out.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING) != pcm.length) {
            out.release();
            return;
        }
        chime = out;
        out.setVolume(0.65f);
        out.play();
        // The track is freed 800 ms later, after the 600 ms tone. The identity check skips this if
        // pause or a newer chime has already replaced or freed the track.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (AmbientAudio.this) {
                if (chime == out) {
                    try { out.stop(); } catch (IllegalStateException ignored) { }
                    out.release();
                    chime = null;
                }
            }
        }, 800);
    }

    private void ensureLoaded() {
        // MediaPlayer.create returns null on failure, which makes start return false, and the next
        // start tries again.
        if (ambient == null) ambient = MediaPlayer.create(context, R.raw.underwater_relax_v1);
        if (sea == null) sea = MediaPlayer.create(context, R.raw.surface_sea_v1);
        if (pool == null) {
            touchReady = false;
            pool = new SoundPool.Builder().setMaxStreams(3)
                    .setAudioAttributes(attributes(AudioAttributes.USAGE_GAME)).build();
            pool.setOnLoadCompleteListener((ignored, id, status) -> {
                // Status 0 means the load succeeded. Only the id returned for the touch sample
                // marks it ready.
                if (id == touch && status == 0) touchReady = true;
            });
            touch = pool.load(context, R.raw.fish_touch_v2, 1);
        }
    }

    private static AudioAttributes attributes(int usage) {
        return new AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    private static AudioFormat format() {
        return new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
    }

    private static short sample(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
