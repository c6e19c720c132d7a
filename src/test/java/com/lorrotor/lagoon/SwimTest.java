/*
 * Swims the diver by touch and tilts the device under Robolectric. A drag must move the diver more
 * than 2 units in a second, and a second finger must add over 20 percent to that. Gravity readings
 * must shift the renderer's tiltX off zero. Distances come from mapSnapshot, and the tilt is read
 * by reflection.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwimTest {
    @Test
    public void dragSteersASecondFingerBoostsAndTiltShiftsTheView() throws Exception {
        MainActivity activity = Device.launch().get();
        LagoonView view = Device.lagoon(activity);
        // A one-finger drag 200 pixels to the right; passing true in the next call adds the second
        // finger.
        Play.drag(view, 200, 0, false);
        float cruise = swim(activity, view);
        Play.drag(view, 200, 0, true);
        float boosted = swim(activity, view);
        Play.release(view);
        assertTrue("cruise " + cruise, cruise > 2f);
        assertTrue("boosted " + boosted + " against " + cruise, boosted > cruise * 1.2f);

        Object scene = Play.field(view, "renderer");
        assertEquals(0f, (float) Play.field(scene, "tiltX"), 0f);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager device = shadowOf(sensors);
        Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Sends forty identical gravity readings with distinct timestamps to every registered
        // listener.
        for (int i = 0; i < 40; i++) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setValues(new float[]{-4f, 2f, 8f}).setTimestamp(i).build());
        }
        Device.seconds(activity, .5);
        assertTrue(Math.abs((float) Play.field(scene, "tiltX")) > .1f);
    }

    /** How far the diver gets in the second of two seconds of swimming. */
    private static float swim(MainActivity activity, LagoonView view) throws Exception {
        // The first second is not measured, so the speed built up from rest is left out.
        Device.seconds(activity, 1);
        float start = view.mapSnapshot()[0];
        Device.seconds(activity, 1);
        return view.mapSnapshot()[0] - start;
    }
}
