// Stand-in (stubs/), not part of the game: the phone's SoundPool decoder.
package com.lorrotor.lagoon;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the phone's SoundPool decoder, not part of the game: like a device, it reports each
 * loaded sample to the OnLoadCompleteListener once load() has returned its id.
 */
@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {
    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
        return id;
    }
}
